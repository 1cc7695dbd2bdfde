/*
 * Exposes the platform DialogPreference in this package with only its context-and-attributes
 * constructor.
 */
package com.rendador.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DialogPreference extends android.preference.DialogPreference {

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
