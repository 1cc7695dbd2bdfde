/*
 * Waits for the user to press one of a fixed set of hardware keys, then lets them pick a click
 * count and a media action from two spinners and returns all three to the caller. The choice lives
 * in three int fields: they are seeded from saved state or the launching intent, updated by the
 * spinner listener, and written back on save. While no key is known, the progress view stays
 * visible. A captured or restored key reveals the content and the right button. Both buttons set a
 * result and then finish.
 */
package com.rendador.music;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;

public class MapKeyActionChooser extends DialogActivity {
    private static Logger log = Logger.getRootLogger();

    /**
     * -1 means no key has been captured yet, which keeps the content hidden.
     */
    int keyPressed = -1;
    /**
     * Holds a position in the key_clicks array; -1 until one is restored, passed in or selected.
     */
    int clicks = -1;
    /**
     * Holds a position in the media_actions array, with the same -1 default as clicks.
     */
    int action = -1;

    private Spinner clickSpinner = null;
    private Spinner actionSpinner = null;

    private Resources res = null;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.keymapchooser);

        init(icicle);
    }

    /**
     * Saves the three fields so a recreated dialog can restore the key and both selections.
     */
    public void onSaveInstanceState(Bundle outcicle) {
        outcicle.putInt("key", keyPressed);
        outcicle.putInt("clicks", clicks);
        outcicle.putInt("action", action);

        super.onSaveInstanceState(outcicle);
    }

    private void init(Bundle icicle) {
        res = getResources();
        Intent intent = getIntent();

        // Saved state wins over the intent extras, so a recreated dialog keeps the user's
        // in-dialog choices instead of falling back to the caller's values.
        if (icicle != null) {
            keyPressed = icicle.getInt("key", -1);
            clicks = icicle.getInt("clicks", -1);
            action = icicle.getInt("action", -1);
        } else if (intent != null) {
            keyPressed = intent.getIntExtra("key", -1);
            clicks = intent.getIntExtra("clicks", -1);
            action = intent.getIntExtra("action", -1);
        }

        TextView tv = (TextView)findViewById(R.id.progressText);
        tv.setText(R.string.mapkey_progress);

        String [] array = res.getStringArray(R.array.key_clicks);

        clickSpinner = (Spinner)findViewById(R.id.key_type);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.header_spinner_item, array);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        clickSpinner.setAdapter(spinnerAdapter);
        clickSpinner.setOnItemSelectedListener(spinnerListener);
        clickSpinner.setSelection(clicks);

        array = res.getStringArray(R.array.media_actions);
        actionSpinner = (Spinner)findViewById(R.id.key_action);
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.header_spinner_item, array);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        actionSpinner.setAdapter(spinnerAdapter);
        actionSpinner.setOnItemSelectedListener(spinnerListener);
        actionSpinner.setSelection(action);

        findViewById(R.id.leftButton).setOnClickListener(btnListener);
        findViewById(R.id.rightButton).setOnClickListener(btnListener);

        // A key that was already restored or passed in skips the wait-for-key stage.
        if (keyPressed != -1)
            showContent();
    }

    private void showContent() {
        View view = findViewById(R.id.content);
        view.setVisibility(View.VISIBLE);

        findViewById(R.id.rightButton).setVisibility(View.VISIBLE);

        findViewById(R.id.progress).setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.header);
        // Looks up the key's display name in MapKeys.keyName and fills it into the mapkey_message
        // format string.
        tv.setText(String.format(res.getString(R.string.mapkey_message),
                MapKeys.keyName.get(keyPressed)));
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            // Both spinners share this listener, so which field is updated depends on the parent's
            // identity.
            if (parent == clickSpinner)
                clicks = position;
            else if (parent == actionSpinner)
                action = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            // Cancel returns no data. OK reads the positions straight from the spinners rather
            // than from the fields.
            if (id == R.id.leftButton)
                setResult(RESULT_CANCELED);
            else if (id == R.id.rightButton) {
                Intent intent = new Intent();
                intent.putExtra("key", keyPressed);
                intent.putExtra("clicks", clickSpinner.getSelectedItemPosition());
                intent.putExtra("action", actionSpinner.getSelectedItemPosition());
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // keys that can be mapped to a media action
        switch (keyCode) {
        // Each listed key falls through to the same capture code.
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_STOP:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            keyPressed = keyCode;
            // The headset hook is stored as play/pause, so pressing the headset button returns
            // KEYCODE_MEDIA_PLAY_PAUSE as the key.
            if (keyPressed == KeyEvent.KEYCODE_HEADSETHOOK)
                keyPressed = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

            showContent();
            // Returning true consumes the key, so Back or Menu is captured instead of doing its
            // default action. Unlisted keys go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
