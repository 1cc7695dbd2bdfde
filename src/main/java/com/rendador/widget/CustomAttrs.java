/*
 * Reads attributes in one fixed custom XML namespace from a view's AttributeSet, resolving
 * resource references through the context's Resources. Booleans and ints are read directly from
 * the set. The drawable, color and dimension getters first look up a resource id, using -1 to mark
 * a missing attribute, and return the given default when no id is found.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class CustomAttrs {
    
    private AttributeSet attrs;
    private Resources res;
    
    private static final String NAMESPACE = "http://com.rendador/schema";
    
    public CustomAttrs(Context context, AttributeSet attrs) {
        this.attrs  = attrs;
        this.res = context.getResources();
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return attrs.getAttributeBooleanValue(NAMESPACE, name, defaultValue);
    }
    public int getInt(String name, int defaultValue) {
        return attrs.getAttributeIntValue(NAMESPACE, name, defaultValue);
    }
    
    public Drawable getDrawable(String name) {
        return getDrawable(name, null);
    }
    public Drawable getDrawable(String name, Drawable defaultValue) {
        Drawable result = defaultValue;
        // The -1 default marks an absent attribute; any non-negative id is resolved through res.
        int resourceId = attrs.getAttributeResourceValue(NAMESPACE, name, -1);
        if (resourceId >= 0) {
            result = res.getDrawable(resourceId);
        }
        return result;
    }
    
    public int getColor(String name, int defaultValue) {
        int result = defaultValue;
        int resourceId = attrs.getAttributeResourceValue(NAMESPACE, name, -1);
        if (resourceId >= 0) {
            result = res.getColor(resourceId);
        }
        return result;
    }

    /**
     * getDimensionPixelSize rounds the converted value and keeps a nonzero size from becoming 0
     * pixels.
     */
    public int getDimensionPixelSize(String name, int defaultValue) {
        int result = defaultValue;
        int resourceId = attrs.getAttributeResourceValue(NAMESPACE, name, -1);
        if (resourceId >= 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
     * getDimensionPixelOffset truncates the converted value toward zero instead of rounding.
     */
    public int getDimensionPixelOffset(String name, int defaultValue) {
        int result = defaultValue;
        int resourceId = attrs.getAttributeResourceValue(NAMESPACE, name, -1);
        if (resourceId >= 0) {
            result = res.getDimensionPixelOffset(resourceId);
        }
        return result;
    }

}
