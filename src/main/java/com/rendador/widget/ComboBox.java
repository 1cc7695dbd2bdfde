package com.rendador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

/**
 * A text field that also offers choices from a drop-down list as the user types. Its value is the
 * typed or chosen text.
 */
public class ComboBox extends LinearLayout {

    private final AutoCompleteTextView text;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        text = new AutoCompleteTextView(context);
        text.setSingleLine();
        addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    }

    /**
     * The text without surrounding spaces.
     */
    public String getText() {
        return text.getText().toString().trim();
    }
}
