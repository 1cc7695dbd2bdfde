package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.servicelayer.RendadorMarshaller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Marshals message objects to JSON text (UTF-8) and back, keeping each object's class so the
 * result unmarshals to the same types:
 * <ul>
 * <li>An object becomes a JSON object with "class" = its Java class name plus one key per
 * non-static, non-transient field (superclass fields included).</li>
 * <li>Maps become JSON objects keyed by String.valueOf(key); the declared key type (Long,
 * Integer, String, an enum...) turns them back.</li>
 * <li>Collections and arrays become arrays; byte[] becomes base64 text; enums their name; numbers,
 * booleans and strings stay as they are; null is null.</li>
 * </ul>
 * Reading uses the declared field types (with their type arguments); where a field is declared
 * Object or a type variable, the "class" key decides. Failures give null (unmarshall) or
 * false/null (marshall), never an exception.
 */
public class JSONMarshaller implements RendadorMarshaller {
    private static Logger lgr = Logger.getRootLogger();

    public static final String CLASS_KEY = "class";

    public JSONMarshaller() {
    }

    public byte[] marshall(Object o) {
        ByteArrayOutputStream out = marshallToStream(o);
        return out != null ? out.toByteArray() : null;
    }

    public ByteArrayOutputStream marshallToStream(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        return marshallToStream(o, out) ? out : null;
    }

    public boolean marshallToStream(Object o, OutputStream out) {
        try {
            String text = String.valueOf(toJson(o));
            out.write(text.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (Exception e) {
            lgr.error("JSONMarshaller.marshallToStream", e);
            return false;
        }
    }

    public Object unmarshall(byte[] data) {
        if (data == null) {
            return null;
        }
        return unmarshall(new ByteArrayInputStream(data));
    }

    public Object unmarshall(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            Object json = new JSONTokener(new String(bos.toByteArray(), "UTF-8")).nextValue();
            return fromJson(json, Object.class);
        } catch (Exception e) {
            lgr.error("JSONMarshaller.unmarshall", e);
            return null;
        }
    }

    // ------------------------------------------------------------------ writing

    protected Object toJson(Object o) throws JSONException, IllegalAccessException {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Number) {
            Number num = (Number) o;
            // org.json refuses NaN and infinities; they go as null.
            if ((o instanceof Float || o instanceof Double)
                    && (Double.isNaN(num.doubleValue()) || Double.isInfinite(num.doubleValue()))) {
                return JSONObject.NULL;
            }
            return (o instanceof Float) ? Double.valueOf(Float.toString((Float) o)) : o;
        }
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof byte[]) {
            return android.util.Base64.encodeToString((byte[]) o, android.util.Base64.NO_WRAP);
        }
        if (o instanceof Map) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                jo.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return jo;
        }
        if (o instanceof Collection) {
            JSONArray ja = new JSONArray();
            for (Object item : (Collection<?>) o) {
                ja.put(toJson(item));
            }
            return ja;
        }
        if (o.getClass().isArray()) {
            JSONArray ja = new JSONArray();
            int len = Array.getLength(o);
            for (int i = 0; i < len; i++) {
                ja.put(toJson(Array.get(o, i)));
            }
            return ja;
        }
        JSONObject jo = new JSONObject();
        jo.put(CLASS_KEY, o.getClass().getName());
        for (Field f : fieldsOf(o.getClass())) {
            jo.put(f.getName(), toJson(f.get(o)));
        }
        return jo;
    }

    private static List<Field> fieldsOf(Class<?> c) {
        ArrayList<Field> fields = new ArrayList<Field>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    // ------------------------------------------------------------------ reading

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        return Object.class; // type variables and wildcards
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            return ((ParameterizedType) t).getActualTypeArguments()[i];
        }
        return Object.class;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object fromJson(Object json, Type type) throws Exception {
        Class<?> c = rawClass(type);
        if (json == null || json == JSONObject.NULL) {
            return c.isPrimitive() ? primitiveDefault(c) : null;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class
                || c == Character.class) {
            return convertScalar(json, c);
        }
        if (c == String.class) {
            return json.toString();
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class<Enum>) c, json.toString());
        }
        if (c == byte[].class) {
            return android.util.Base64.decode(json.toString(), android.util.Base64.NO_WRAP);
        }
        if (json instanceof JSONObject) {
            JSONObject jo = (JSONObject) json;
            if (jo.has(CLASS_KEY) && !Map.class.isAssignableFrom(c)) {
                // Only the program's own message classes are built from a reply.
                String name = jo.getString(CLASS_KEY);
                if (!name.startsWith("com.rendador.")) {
                    throw new JSONException(name + " is not a message class");
                }
                Class<?> actual = Class.forName(name);
                if (!c.isAssignableFrom(actual)) {
                    throw new JSONException(actual + " is not a " + c);
                }
                return readObject(jo, actual);
            }
            if (Map.class.isAssignableFrom(c) || c == Object.class) {
                Map map = newMap(c);
                Type keyType = typeArg(type, 0);
                Type valueType = typeArg(type, 1);
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(fromJson(key, keyType), fromJson(jo.get(key), valueType));
                }
                return map;
            }
            return readObject(jo, c);
        }
        if (json instanceof JSONArray) {
            JSONArray ja = (JSONArray) json;
            if (c.isArray()) {
                Object arr = Array.newInstance(c.getComponentType(), ja.length());
                for (int i = 0; i < ja.length(); i++) {
                    Array.set(arr, i, fromJson(ja.get(i), c.getComponentType()));
                }
                return arr;
            }
            Collection coll = Set.class.isAssignableFrom(c) ? new HashSet() : new ArrayList();
            Type elemType = typeArg(type, 0);
            for (int i = 0; i < ja.length(); i++) {
                coll.add(fromJson(ja.get(i), elemType));
            }
            return coll;
        }
        // A scalar where an Object is declared stays as org.json read it.
        return json;
    }

    @SuppressWarnings("rawtypes")
    private static Map newMap(Class<?> c) throws Exception {
        if (!c.isInterface() && Map.class.isAssignableFrom(c)
                && !Modifier.isAbstract(c.getModifiers())) {
            return (Map) c.newInstance();
        }
        return new HashMap();
    }

    private Object readObject(JSONObject jo, Class<?> c) throws Exception {
        Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object o = ctor.newInstance();
        for (Field f : fieldsOf(c)) {
            if (jo.has(f.getName())) {
                f.set(o, fromJson(jo.get(f.getName()), f.getGenericType()));
            }
        }
        return o;
    }

    private static Object primitiveDefault(Class<?> c) {
        if (c == boolean.class) {
            return Boolean.FALSE;
        }
        if (c == char.class) {
            return Character.valueOf((char) 0);
        }
        return convertScalar(Integer.valueOf(0), c);
    }

    private static Object convertScalar(Object json, Class<?> c) {
        if (c == boolean.class || c == Boolean.class) {
            return (json instanceof Boolean) ? json : Boolean.valueOf(json.toString());
        }
        if (c == char.class || c == Character.class) {
            String s = json.toString();
            return s.length() > 0 ? s.charAt(0) : (char) 0;
        }
        Number n = (json instanceof Number) ? (Number) json : Double.valueOf(json.toString());
        if (c == long.class || c == Long.class) {
            return (json instanceof Number) ? n.longValue() : Long.valueOf(json.toString());
        }
        if (c == int.class || c == Integer.class) {
            return n.intValue();
        }
        if (c == short.class || c == Short.class) {
            return n.shortValue();
        }
        if (c == byte.class || c == Byte.class) {
            return n.byteValue();
        }
        if (c == float.class || c == Float.class) {
            return n.floatValue();
        }
        if (c == double.class || c == Double.class) {
            return n.doubleValue();
        }
        return n; // Number itself
    }
}
