/*
 * Runs a dialog-style activity that shows an optional title or image, a message and one labelled
 * single-line text field per tag, and checks those fields before returning RESULT_OK. The static
 * show methods pack the settings into Intent extras; onCreate reads them back, or reads the Bundle
 * written by onSaveInstanceState after a restart, and builds one row per field. Losing focus or
 * pressing OK marks a field STATE_VALIDATING and calls validate, which a subclass can override to
 * report later through formHandler with MSG_VALIDATED. fieldStates, okPending and the field
 * colours are shared by the listeners and the handler, and in this class they are changed only
 * while holding validateLock.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;

public class Form extends DialogActivity {
    protected static final Logger log = Logger.getRootLogger();

    /**
     * Extra keys used both for the launching Intent and for the saved-instance Bundle, so a
     * recreated activity restores the same settings the show methods supplied.
     */
    public static final String INTENT_MESSAGE = "message";
    public static final String INTENT_MESSAGE_STRING = "messageString";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_HINT = "hint";
    public static final String INTENT_TAGS = "tags";
    public static final String INTENT_LABELS = "labels";
    public static final String INTENT_VALUES = "values";
    public static final String INTENT_FIELD_STATE = "state";
    public static final String INTENT_OK_ONLY = "okOnly";
    public static final String INTENT_CANCEL_ONLY = "cancelOnly";
    public static final String INTENT_ICON = "icon";
    public static final String INTENT_IMAGE = "image";

    /**
     * ICON_* values are drawable resource ids passed straight to ImageView.setImageResource;
     * ICON_NONE leaves the title icon as laid out.
     */
    public static final int ICON_NONE = 0;
    public static final int ICON_ALERT = android.R.drawable.ic_dialog_alert;
    public static final int ICON_INFO = android.R.drawable.ic_dialog_info;

    /**
     * Per-field states kept in fieldStates: BASE means unchecked or edited since a failure,
     * VALIDATING means a check is outstanding, and only VALID lets OK complete.
     */
    public static final int STATE_BASE = 0;
    public static final int STATE_VALIDATING = 1;
    public static final int STATE_VALID = 2;
    public static final int STATE_INVALID = 3;

    /**
     * Codes for formHandler: MSG_VALIDATED carries the field index in arg1, the new state in arg2
     * and an optional error text in obj; MSG_SHOW_MSG carries text to show in obj.
     */
    public static final int MSG_VALIDATED = 1;
    public static final int MSG_SHOW_MSG = 2;
    private static final int MSG_INIT = 3;
    
    protected String hint;
    protected FrameLayout root;
    protected View progress;
    protected TextView progressText;
    protected TextView message;

    protected String[] tags;                 // the form tags
    protected String[] labels;               // the label texts
    protected EditText[] fields;             // the input fields

    protected Resources res;
    protected int labelTextColor;
    protected int fieldTextColor;
    protected int invalidColor;

    protected Button okBtn;
    protected Button cancelBtn;
    
    /**
     * Indexed like fields and tags, one STATE_* value per field.
     */
    protected int[] fieldStates;
    protected int numFields;
    /**
     * Set when OK is pressed while some field is not yet valid, so that a later MSG_VALIDATED
     * reporting STATE_VALID retries the OK click.
     */
    protected boolean okPending;
    protected int iconType;

    protected LinearLayout content;

    /**
     * Reentrant monitor, so validateAll can take it again while the OK click already holds it.
     */
    protected Object validateLock = new Object();

    /**
     * Launch settings kept so onSaveInstanceState can write them back; a zero id means that item
     * is absent.
     */
    protected int titleId;
    protected int hintId;
    protected int msgId;
    protected String msg;
    protected boolean okOnly;
    protected boolean cancelOnly;
    protected int imageId;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent;

        res = getResources();
        labelTextColor = res.getColor(R.drawable.text_color);
        fieldTextColor = res.getColor(R.drawable.edit_text_color);
        invalidColor =  res.getColor(R.drawable.invalid_field_color);

        String [] values;
        // A non-null Bundle means the activity is being recreated; only this path restores
        // fieldStates, so fields keep their saved validation results.
        if (icicle != null) {
            titleId = icicle.getInt(INTENT_TITLE);
            msg = icicle.getString(INTENT_MESSAGE_STRING);
            msgId = icicle.getInt(INTENT_MESSAGE);
            hintId = icicle.getInt(INTENT_HINT);
            tags = icicle.getStringArray(INTENT_TAGS);
            labels = icicle.getStringArray(INTENT_LABELS);
            fieldStates = icicle.getIntArray(INTENT_FIELD_STATE);
            values = icicle.getStringArray(INTENT_VALUES);
            okOnly = icicle.getBoolean(INTENT_OK_ONLY);
            // cancelOnly is forced false when okOnly is set, so at most one button is ever hidden.
            cancelOnly = okOnly ? false : icicle.getBoolean(INTENT_CANCEL_ONLY);
            iconType = icicle.getInt(INTENT_ICON);
            imageId = icicle.getInt(INTENT_IMAGE);
        }
        else {
            intent = getIntent();
            titleId = intent.getIntExtra(INTENT_TITLE, 0);
            msgId = intent.getIntExtra(INTENT_MESSAGE, 0);
            msg = intent.getStringExtra(INTENT_MESSAGE_STRING);
            hintId = intent.getIntExtra(INTENT_HINT, 0);
            tags = intent.getStringArrayExtra(INTENT_TAGS);
            labels = intent.getStringArrayExtra(INTENT_LABELS);
            values = intent.getStringArrayExtra(INTENT_VALUES);
            okOnly = intent.getBooleanExtra(INTENT_OK_ONLY, false);
            cancelOnly = okOnly ? false : intent.getBooleanExtra(INTENT_CANCEL_ONLY, false);
            iconType = intent.getIntExtra(INTENT_ICON, 0);
            imageId = intent.getIntExtra(INTENT_IMAGE, 0);
        }

        // Either array missing yields a form with zero fields, e.g. tags present but labels null
        // still gives an empty form.
        if (tags == null || labels == null) {
            tags = labels = new String[0];
        }
        
        numFields = tags.length;

        // Labels must match tags one for one and values must too when given; with 2 tags and 3
        // values the activity finishes before any layout is set. A null values array is accepted.
        if (numFields != 0 && (labels.length != numFields || 
                               (values != null && values.length != numFields))) {
            log.error("IdentityPrompt.onCreate: called with invalid length tags/labels/values");
            finish();
            return;
        }
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.form);

        root = (FrameLayout)findViewById(R.id.root); // used for progress mask.

        View titleArea = findViewById(R.id.titleArea); 
        // An image replaces the whole title area; otherwise a zero titleId hides it, and the icon
        // is set only when a title is shown.
        if (imageId != 0) {
            titleArea.setVisibility(View.GONE);
            ImageView image = (ImageView)findViewById(R.id.image);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(imageId);
        }
        else if (titleId == 0) {
            titleArea.setVisibility(View.GONE);
        }
        else {
            TextView title = (TextView)findViewById(R.id.title);
            title.setText(getString(titleId));
            if (iconType != ICON_NONE) {
                ImageView icon = (ImageView)findViewById(R.id.icon);
                icon.setImageResource(iconType);
            }
            titleArea.setVisibility(View.VISIBLE);
        }
        // try to stay a little in from the ends of the screen...
        Window w = getWindow();
        WindowManager.LayoutParams wparams = w.getAttributes();
        Display d = getWindowManager().getDefaultDisplay();
        wparams.width = d.getWidth() - 20;
        w.setAttributes(wparams);

        if (hintId != 0) {
            hint = getString(hintId);
        }

        progress = findViewById(R.id.progress);
        // isProgressOpaque decides whether the mask dims the form and, by being clickable, takes
        // taps meant for the controls beneath it.
        boolean opaque = isProgressOpaque();
        progress.setClickable(opaque);
        progress.setBackgroundColor(opaque ? 0x80000000 : 0x00000000); // "50% transparent black" and "100% transparent black"
        progressText = (TextView)findViewById(R.id.progressText);

        content = (LinearLayout)findViewById(R.id.content);

        // A fresh launch starts every field at STATE_BASE (0), so each must be validated before OK
        // can succeed.
        if (fieldStates == null) {
            fieldStates = new int[numFields];
        }
        fields = new EditText[numFields];
        int last = numFields - 1;
        LinearLayout ll;
        // Builds one horizontal row per field: an optional label followed by the input.
        for (int i = 0; i <= last; i++) {
            ll = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
            params.bottomMargin = 4;
            params.topMargin = 4;
            ll.setLayoutParams(params);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            content.addView(ll);
            
            String labelText = labels[i];
            if (labelText != null && labelText.length() != 0) {
                TextView label = new TextView(this);
                label.setText(labelText);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 0.0f);
                params.gravity = Gravity.CENTER_VERTICAL;
                params.rightMargin = 8;
                label.setLayoutParams(params);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setSingleLine(true);
                label.setTextColor(labelTextColor);
                label.setTextSize(16);
                ll.addView(label);
            }

            EditText field = new EditText(this);
            // Zero width with weight 1 lets the field take whatever width the label leaves.
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
            params.gravity = Gravity.CENTER_VERTICAL;
            field.setLayoutParams(params);
            field.setGravity(Gravity.CENTER_VERTICAL);
            field.setSingleLine(true);
            if (hint != null) {
                field.setHint(hint);
            }
            if (values != null) {
                String value = values[i];
                if (value != null) {
                    field.setText(value);
                }
            }
            field.setTextColor(fieldTextColor);
            // With 3 fields the first two get the Next action and the third gets Done.
            field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | 
                                (i == last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT));
            field.setOnFocusChangeListener(focusListener);
            field.setOnKeyListener(keyListener);
            // The index stored as the tag is read back by the key and focus listeners to find the
            // matching fieldStates entry.
            field.setTag(new Integer(i));
            ll.addView(field);
            fields[i] = field;
        }

        message = (TextView)findViewById(R.id.message);
        // Shows the launch message, preferring the string over the resource id.
        setMessage();

        okBtn = (Button)findViewById(R.id.rightButton);
        cancelBtn = (Button)findViewById(R.id.leftButton);

        // okOnly wires only OK, cancelOnly wires only Cancel, otherwise both buttons get the
        // shared click listener.
        if (okOnly) {
            cancelBtn.setVisibility(View.GONE);
            okBtn.setOnClickListener(clickListener);
        }
        else if (cancelOnly) {
            okBtn.setVisibility(View.GONE);
            cancelBtn.setOnClickListener(clickListener);
        }
        else {
            cancelBtn.setOnClickListener(clickListener);
            okBtn.setOnClickListener(clickListener);
        }
        
        // Size the progress mask to the root once the layout is done.
        formHandler.sendEmptyMessage(MSG_INIT);
    }

    // Make the progress mask as tall as the root view.
    private void setProgressSize() {
        View root = findViewById(R.id.root);
        ViewGroup.LayoutParams progParams = progress.getLayoutParams();
        progParams.height = root.getHeight();
        // The new height set on the mask only takes effect after a layout pass.
        root.requestLayout();
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View  btn) {
            // Any button other than okBtn is handled as cancel.
            if (btn == okBtn) {
                // Set the y-size of the mask large enough for the scroll
                ViewGroup.LayoutParams progParams = progress.getLayoutParams();
                View root = findViewById(R.id.root);
                progParams.height = root.getHeight();
                root.requestLayout();
                
                synchronized (validateLock) {
                    // validateAll starts checks for fields in BASE or INVALID; if any result is
                    // still pending, okPending makes each later STATE_VALID report call this
                    // listener again, so OK completes when the last field reports valid.
                    if (validateAll()) {
                        setResult(RESULT_OK);
                        setProgress(false, 0);
                        // RESULT_OK is already set, so an onOK that returns false keeps the form
                        // open while the result stays OK.
                        if (onOK()) {
                            finish();
                        }
                    }
                    else {
                        okPending = true;
                        setProgress(true, R.string.validating_form);
                    }
                }
            }
            else {
                onCancel();
            }
        }
    };

    protected Handler formHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_VALIDATED:
                {
                    synchronized (validateLock) {
                        int id = msg.arg1;
                        int state = msg.arg2;
                        // Records the reported state for the field named by arg1.
                        fieldStates[id] = state;
                        if (state == STATE_VALID) {
                            if (okPending) {
                                // Re-running the OK click re-checks all fields; those already
                                // VALID or still VALIDATING are not validated again.
                                clickListener.onClick(okBtn);
                            }
                        }
                        else {
                            String vmsg = (String)msg.obj;
                            // With no error text the resource template is filled with the field's
                            // label, e.g. label "Name" gives the template with "Name", and a null
                            // label gives an empty string.
                            if (vmsg == null) {
                                String label = labels[id];
                                vmsg = String.format(getString(R.string.invalid_field),
                                                     label == null ? "" : label);
                            }
                            fields[id].setTextColor(invalidColor);
                            setMessage(vmsg);
                            setProgress(false, 0);
                            // A failure clears okPending, so a later valid result does not finish
                            // the form; the user must press OK again.
                            okPending = false;
                        }
                    }
                }
                break;
            case MSG_SHOW_MSG:
                {
                    String vmsg = (String)msg.obj;
                    // A null text is ignored and the progress mask stays as it was.
                    if (vmsg != null) {
                        setMessage(vmsg);
                        setProgress(false, 0);
                    }
                }
                break;
            case MSG_INIT:
                {
                    setProgressSize();
                }
                break;
            }
        }
    };

    protected View.OnKeyListener keyListener = new View.OnKeyListener() {
        // On the first key press in a field marked invalid, the field returns to STATE_BASE and
        // its normal colour and the launch message replaces the error, so the next OK or focus
        // loss checks it again. Returning false lets the field still handle the key.
        public boolean onKey(View fieldView, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int id = (Integer)fieldView.getTag();
                synchronized (validateLock) {
                    int[] states = fieldStates;
                    if (states[id] == STATE_INVALID) {
                        states[id] = STATE_BASE;
                        ((EditText)fieldView).setTextColor(fieldTextColor);
                        setMessage();
                    }
                }
            }
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle state = outState;

        // save state
        state.putInt(INTENT_TITLE, titleId);
        state.putString(INTENT_MESSAGE_STRING, msg);
        state.putInt(INTENT_MESSAGE, msgId);
        state.putInt(INTENT_HINT, hintId);
        state.putStringArray(INTENT_TAGS, tags);
        state.putStringArray(INTENT_LABELS, labels);

        state.putBoolean(INTENT_OK_ONLY, okOnly);
        // Skipped when okOnly is set because onCreate forces cancelOnly false in that case.
        if (!okOnly) {
            state.putBoolean(INTENT_CANCEL_ONLY, cancelOnly);
        }
        state.putInt(INTENT_ICON, iconType);
        state.putInt(INTENT_IMAGE, imageId);

        synchronized (validateLock) {
            // get current values and states
            EditText[] fields = this.fields;
            int[] states = fieldStates;

            int numValues = numFields;
            String[] values = new String[numValues];
            for (int i = 0; i < numValues; i++) {
                // Values are saved trimmed, matching what validate receives.
                values[i] = fields[i].getText().toString().trim();
                // A check still running would be lost across recreation, so VALIDATING is saved as
                // BASE and the field is checked again after restore; this also changes the live
                // fieldStates array.
                if (states[i] == STATE_VALIDATING) {
                    states[i] = STATE_BASE;
                }
            }
            state.putStringArray(INTENT_VALUES, values);
            state.putIntArray(INTENT_FIELD_STATE, states);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Returns true only if every field is VALID after starting the checks. With the default
     * validate, two unchecked fields both become VALID during the loop and the result is true;
     * with an override that reports later, the result is false until the handler records every
     * outcome.
     */
    protected boolean validateAll() {
        int num = numFields;
        EditText[] fields = this.fields;
        int[] states = fieldStates;
        boolean result = true;
        synchronized (validateLock) {
            for (int i = 0; i < num; i++) {
                int state = states[i];
                if (state == STATE_BASE || state == STATE_INVALID) {
                    EditText field = fields[i];
                    String value = field.getText().toString().trim();
                    // Set before calling validate so an override that decides at once can
                    // overwrite it with its result.
                    states[i] = STATE_VALIDATING;
                    // dismissing is true for checks started by OK and false for checks started by
                    // focus loss.
                    validate(field, value, i, true);
                }
                if (states[i] != STATE_VALID) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /**
     * Hook run after RESULT_OK is set; returning true lets the form finish.
     */
    protected boolean onOK() {
        return true;
    }

    /**
     * Also the action for every non-OK button.
     */
    protected void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // Checks a field as soon as it loses focus, so results often arrive before OK is pressed.
        public void onFocusChange(View fieldView, boolean hasFocus) {
            if (!hasFocus && fieldView instanceof EditText) {
                EditText field = (EditText)fieldView;
                String value = field.getText().toString().trim();
                int id = (Integer)fieldView.getTag();
                synchronized (validateLock) {
                    fieldStates[id] = STATE_VALIDATING;
                    validate((EditText)fieldView, value, id, false);
                }
            }
        }
    };
    
    /**
     * Default accepts every value at once. An override may check the value and later send
     * MSG_VALIDATED to formHandler with id and the outcome; until then the field stays VALIDATING
     * and blocks OK.
     */
    protected void validate(final EditText field, final String value, final int id, final boolean dismissing) {
        synchronized (validateLock) {
            fieldStates[id] = STATE_VALID;
        }
    }

    protected void setProgress(boolean on) {
        setProgress(on, 0);
    }

    /**
     * A msgId of 0 shows the mask with empty text; turning it off hides the mask only.
     */
    protected void setProgress(boolean on, int msgId) {
        if (on) {
            progressText.setText(msgId == 0 ? "" : getString(msgId));
            progress.setVisibility(View.VISIBLE);
            root.invalidate();
            root.requestLayout();
        }
        else {
            progress.setVisibility(View.GONE);
        }
    }

    private void setMessage() {
        // Shows msg when present, otherwise the resource msgId when it is positive; any exception
        // from the lookup is caught and the message view is left as it was.
        try {
            if (msg != null) {
                setMessage(msg);
            }
            else if (msgId > 0) {
                setMessage(getString(msgId));
            }
        }
        catch (Exception e) {
        }
    }

    protected void setMessage(String msg) {
        // A null text hides the message view.
        if (msg != null) {
            message.setText(msg);
            message.setVisibility(View.VISIBLE);
        }
        else {
            message.setVisibility(View.GONE);
        }
    }
    
    /**
     * Subclasses return false to show progress over a see-through mask that does not take clicks.
     */
    protected boolean isProgressOpaque() {
        return true;
    }

    /************** start-up show() methods *************/
    public static void show(Activity parent, Class<? extends Form> sub, int titleId, int msgId, int forResultId, boolean okOnly, int iconType, int imageId) {
        // Message-only form: the resource message is resolved here, no field extras are sent and
        // cancelOnly is false.
        show(parent, sub, titleId, parent.getString(msgId), 0, null, null, null, forResultId, okOnly, false, iconType, imageId);
    }    

    public static void show(Activity parent, Class<? extends Form> sub, int titleId, int msgId, int hintId, String[] tags, String[] labels, String[] values, int forResultId, boolean okOnly, int iconType) {
        show(parent, sub, titleId, parent.getString(msgId), hintId, tags, labels, values, forResultId, okOnly, false, iconType);
    }

    public static void show(Activity parent, Class<? extends Form> sub, int titleId, String msg, int hintId, String[] tags, String[] labels, String[] values, int forResultId, boolean okOnly, boolean cancelOnly, int iconType) {
        show(parent, sub, titleId, msg, hintId, tags, labels, values, forResultId, okOnly, cancelOnly, iconType, 0);
    }

    public static void show(Activity parent, Class<? extends Form> sub, int titleId, String msg, int hintId, String[] tags, String[] labels, String[] values, int forResultId, boolean okOnly, boolean cancelOnly, int iconType, int imageId) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(parent, sub);
        intent.putExtra(INTENT_TITLE, titleId);
        intent.putExtra(INTENT_MESSAGE_STRING, msg);
        intent.putExtra(INTENT_HINT, hintId);
        intent.putExtra(INTENT_OK_ONLY, okOnly);
        // Mirrors onCreate: okOnly wins over cancelOnly.
        intent.putExtra(INTENT_CANCEL_ONLY, okOnly ? false : cancelOnly);
        intent.putExtra(INTENT_ICON, iconType);
        intent.putExtra(INTENT_IMAGE, imageId);
        // With null tags no field extras are sent, so the form has zero fields.
        if (tags != null) {
            intent.putExtra(INTENT_TAGS, tags);
            intent.putExtra(INTENT_LABELS, labels);
            intent.putExtra(INTENT_VALUES, values);
        }
        // A forResultId of -1 starts the form without asking for a result.
        if (forResultId != -1) {
            parent.startActivityForResult(intent, forResultId);
        }
        else {
            parent.startActivity(intent);
        }
    }

}
