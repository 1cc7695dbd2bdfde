package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.servicelayer.RendadorMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Marshals with Java serialization (the object must be Serializable). Failures give null or
 * false, never an exception.
 */
public class SerializingMarshaller implements RendadorMarshaller {
    private static Logger lgr = Logger.getRootLogger();

    public SerializingMarshaller() {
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
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(o);
            // Flushed, not closed: an outer stream (gzip) finishes its own trailer.
            oos.flush();
            return true;
        } catch (Exception e) {
            lgr.error("SerializingMarshaller.marshallToStream", e);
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
            ObjectInputStream ois = new ObjectInputStream(is);
            return ois.readObject();
        } catch (Exception e) {
            lgr.error("SerializingMarshaller.unmarshall", e);
            return null;
        }
    }
}
