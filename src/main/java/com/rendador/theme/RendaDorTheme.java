package com.rendador.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Themes resources by overwriting the static fields of the RendaDorR classes via reflection. Each
 * field gets the id of the most specific themed variant of its resource.
 */
public final class RendaDorTheme {
    private final static Logger log = Logger.getRootLogger();

    /** A list of themes */
    public enum Theme {
        /**
         * Each non-root theme adds its suffix along the parent chain. THEME_DARK gives the chain
         * "_rhap" then "_mzdark". The root's empty suffix is never used.
         */
        THEME_CLASSIC(R.style.Theme_Classic, null, "", R.drawable.theme_screen_classic, R.string.theme_classic),
        THEME_RHAP(R.style.Theme_Rhap, THEME_CLASSIC, "_rhap", 0, R.string.radio_account_type_radio),
        THEME_DARK(R.style.Theme_Dark, THEME_RHAP, "_mzdark", R.drawable.theme_screen_classic, R.string.theme_dark),
        THEME_RADIO(R.style.Theme_Radio, THEME_RHAP, "_mzradio", 0, R.string.radio_title),
        THEME_RED(R.style.Theme_Red, THEME_RHAP, "_red", 0, R.string.theme_red);

        private int styleId;
        private Theme parent;
        private String suffix;
        private int screenShotId;
        private int name;

        Theme (int styleId, Theme parent, String suffix, int screenShotId, int name) {
            this.styleId = styleId;
            this.parent = parent;
            this.suffix = suffix;
            this.screenShotId = screenShotId; 
            this.name = name;
        }

        /**
         *  Get android resource id for screenshot
         */
        public int getScreenShot() {
            return this.screenShotId;
        }

        /**
         *  Get android string resource id for the theme name
         */
        public int getName() {
            return this.name;
        }

    }

    /** The current theme */
    private static Theme curTheme = null;

    /** Ids that have been overridden by the current theme
     *  Map of base id -> overriding id
     */    
    private static HashMap<Integer, Integer> overriddenFields;
    
    @SuppressLint("UseSparseArrays")
    public static void setTheme() {
        // Get the default theme from the app config
        Theme defaultTheme = RendaDorApp.getConfig().getDefaultTheme();
        Theme newTheme;

        try {
            // If we have a saved preference (the ordinal ThemeGalleryActivity stores), use it,
            // otherwise the default
            newTheme = Theme.values()[AndroidUtil.getIntPref(null, "current_theme",
                defaultTheme.ordinal())];
        }
        catch (Exception exp) {
            // If we get an exception for some reason, the numbering of themes must have changed.  Reset to default
            newTheme = defaultTheme;
            AndroidUtil.removePref(null, "current_theme");
        }

        // The field table is rebuilt when the theme changes or has not been built yet.
        if (curTheme == null || curTheme != newTheme || overriddenFields == null) {
            curTheme = newTheme;

            String packageName = AndroidUtil.getPackageName();
            // An empty package name clears overriddenFields and returns, so a later call rebuilds it.
            if (packageName.length() == 0) {
                overriddenFields = null;
                return;
            }

            // Build a list of themed resources
            overriddenFields = new HashMap<Integer, Integer>(64);

            HashSet<String> found = new HashSet<String>(512);
            HashSet<String> missing = new HashSet<String>();
            try {
                String prefix = packageName + ".R$";
                String[] prefixes = new String[] { "com.rendador.basic" };
                for (String fromPrefix : prefixes) {
                    for (String resType : new String[] { "layout", "drawable" }) {
                        // Both the app's R class and RendaDorR must have layout and drawable
                        // classes, otherwise this throws.
                        Class<?> from = Class.forName(prefix + resType);
                        Class<?> to = Class.forName(fromPrefix + ".RendaDorR$" + resType);
                        setResources(from, to, found, missing);
                    }
                }
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }

            // A field counts as missing only if no pass found it, since setResource may add it
            // before a later pass finds it.
            if (missing.size() != 0) {
                StringBuilder missingMessage = null;
                for (String fromField : missing) {
                    if (!found.contains(fromField)) {
                        if (missingMessage == null) {
                            missingMessage = new StringBuilder("Fields are missing from RendaDorR classes:\n");
                        }
                        missingMessage.append(fromField);
                        missingMessage.append("\n");
                    }
                }
                if (missingMessage != null) {
                    throw new RuntimeException(missingMessage.toString());
                }
            }

        }
    }
    
    /**
     * Suffixes are stored root side first. For THEME_DARK, suffixes = {"_rhap", "_mzdark"}. So
     * foo_mzdark (priority 1) beats foo_rhap (priority 0) for base field foo.
     */
    private static void setResources(Class<?> from, Class<?> to, HashSet<String> found, HashSet<String> missing) {
        Theme theme = curTheme;

        int numSuffixes = 0;
        while (theme.parent != null) {
            numSuffixes++;
            theme = theme.parent;
        }
        int suffixIndex = numSuffixes-1;
        String[] suffixes = new String[numSuffixes];
        int[] suffixLength = new int[numSuffixes];
        boolean useSuffixes = false;
        if (numSuffixes != 0) {
            useSuffixes = true;
            theme = curTheme;
            while (theme.parent != null) {
                suffixes[suffixIndex] = theme.suffix;
                suffixLength[suffixIndex] = theme.suffix.length();
                suffixIndex--;
                theme = theme.parent;
            }
        }
        HashMap<String, Override> overrides = new HashMap<String, Override>();

        final String fromName = from.getSimpleName();
        for (Field field : from.getFields()) {
            String name = field.getName();
            try {
                int value = field.getInt(null);
                String setField = null;
                if (useSuffixes) {
                    for (int suffix = 0; suffix < numSuffixes; suffix++) {
                        // Only the first matching suffix is tried. A variant that loses on
                        // priority leaves setField null and is copied under its own name.
                        if (name.endsWith(suffixes[suffix])) {
                            String replacement = name.substring(0, name.length() - suffixLength[suffix]);
                            // Check priority. Higher index suffixes (more specific themes) take precedence
                            Override override = overrides.get(replacement);
                            if (override == null || suffix > override.priority) {
                                overrides.put(replacement, new Override(suffix, value));
                                setField = replacement;
                            }
                            break;
                        }
                    }
                }
                if (setField == null) {
                    setResource(fromName, to, name, value, found, missing);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (useSuffixes) {
            Iterator<Map.Entry<String, Override>> all = overrides.entrySet().iterator();
            while (all.hasNext()) {
                Map.Entry<String, Override> entry = all.next();
                String name = entry.getKey();
                int value = entry.getValue().value;
                // baseId is the field's value before it is overwritten, i.e. the id that layouts
                // still reference. That value maps to the themed id. A missing field records key
                // 0.
                int baseId = setResource(fromName, to, name, value, found, missing);
                overriddenFields.put(baseId, value);
            }
        }
    }
    /**
     * Copies value into the same-named field of to and returns the field's previous value, or 0 if
     * there is no such field.
     */
    private static int setResource(String fromName, Class<?> to, String name, int value, HashSet<String> found,
            HashSet<String> missing) {
        int index = 0;
        String featureName = fromName + "." + name; 
        try {
            Field toField = to.getField(name);
            index = toField.getInt(null);
            toField.setInt(null, value);
            found.add(featureName);
        }
        catch (NoSuchFieldException e) {
            if (!found.contains(featureName)) {
                missing.add(featureName);
            }
        }
        catch (IllegalAccessException e) {
            // Shouldn't happen
            log.error("RendaDorTheme.setResource", e);
        }
        return index;
    }
    
    /**
     * Returns the resource id that overrides the given base id in the current theme,
     * or -1 if it is not overridden.
     */
    public static int getOverride(int id) {
        if (overriddenFields == null) {
            return -1;
        }
        Integer val = overriddenFields.get(id);
        if (val == null) {
            return -1;
        }
        else {
            return val;
        }
    }

    public static Theme getTheme() {
        return curTheme;
    }
    
    public static void onActivityCreateSetTheme(Activity activity) {
        activity.setTheme(curTheme.styleId);
    }
 
    /** 
     * Determines if a view stub is an include
     * @return true if is a layout include
     */
    public static boolean isInclude(ViewStub viewStub) {
        return viewStub.getInflatedId() == View.NO_ID;
    }

    /**
     * Looks for view stubs and perform any overrides needed 
     */
    public static void checkIncludes(ViewGroup group) {
        // Inflating a stub replaces it at the same index, so the child count read up front stays
        // valid.
        int numChildren = group.getChildCount();
        for (int i = 0; i  < numChildren; i++) {
            View view = group.getChildAt(i);
            if (view instanceof ViewGroup) {
                checkIncludes((ViewGroup) view);
            }
            else if (view instanceof ViewStub) {
                ViewStub stub = (ViewStub) view;
                int layout = stub.getLayoutResource();
                // The override applies to every stub, so a later inflate of a non-include stub
                // also uses the themed layout.
                int override = RendaDorTheme.getOverride(layout);
                if (override != -1) {
                    stub.setLayoutResource(override);
                }
                if (isInclude(stub)) {
                    int includeId = stub.getId();
                    View included = stub.inflate();
                    // Moves the stub's id onto the inflated root so lookups by the include's id
                    // still work.
                    if (includeId != View.NO_ID) {
                        included.setId(includeId);
                    }
                    // Recurse inflate tree
                    if (included instanceof ViewGroup) {
                        checkIncludes((ViewGroup) included);
                    }
                }
            }
        }
    }

    /** Simple struct class to store overridden id and priority */
    private static class Override {
        private int priority;
        private int value;
        private Override(int priority, int value) {
            this.priority = priority;
            this.value = value;
        }
    }

}
