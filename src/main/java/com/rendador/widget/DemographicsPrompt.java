/*
 * Collects an optional birth year and gender in a dialog, stores them as preferences, passes them
 * to analytics and uploads them to the server on a low-priority thread. A year of 0 and a null
 * gender both mean "not chosen", and both values survive activity recreation through the
 * saved-instance bundle. The "sendDemo" preference records whether the last upload still needs a
 * resend, so sendIfNeeded can retry later from the stored preferences without showing the dialog.
 */
package com.rendador.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rendador.ads.RendaDorAdInterface.Gender;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DemographicsPrompt extends DialogActivity {
    public static final String INTENT_YEAR = "year";
    public static final String INTENT_GENDER = "gender";
    private IcsSpinner yearView;
    private RadioGroup genderGroup;
    private Button okBtn, cancelBtn;
    private ArrayAdapter<String> yearAdapter;
    private static final int NUM_YEARS = 90; // span of birth years offered in the spinner
    private int year;
    private Gender gender;
    private Activity activity;
    private static final Logger log = Logger.getRootLogger();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        activity = this;
        // Bundle.getInt yields 0 for a key that was never saved, which matches the "no year"
        // value.
        if (state != null) {
            year = state.getInt(INTENT_YEAR);
            String g = state.getString(INTENT_GENDER);
            if (g != null)
                gender = Gender.valueOf(g);
        }
        // The platform rejects requestFeature once content has been set, so this call must come
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.demographics_prompt);

        yearView = (IcsSpinner) findViewById(R.id.year);
        yearView.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> a, View v, int p, long i) {
                // Position 0 is the "select one" placeholder and maps to 0. Any other position
                // holds a year string, which is parsed back to an int.
                year = p == 0 ? 0 : Integer.parseInt((String) yearView.getSelectedItem());
            }

            public void onNothingSelected(IcsAdapterView<?> a) {
                year = 0;
            }
        });

        genderGroup = (RadioGroup) findViewById(R.id.gender);
        genderGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rg, int whichRadio) {
                // Any checked button other than the male one counts as female.
                gender = (whichRadio == R.id.male) ? Gender.MALE : Gender.FEMALE;
            }
        });

        okBtn = (Button) findViewById(R.id.rightButton);
        okBtn.setOnClickListener(btnListener);
        cancelBtn = (Button) findViewById(R.id.leftButton);
        cancelBtn.setOnClickListener(btnListener);        
        
        List<String> years = new ArrayList<String>(NUM_YEARS + 1);
        years.add(getString(R.string.select_one));
        // The newest birth year offered is ten years before the current year Y. The loop adds Y-10
        // down to Y-100, which is 91 entries after the placeholder.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR) - 10;

        for (int i = thisYear, n = thisYear - NUM_YEARS; i >= n; i--) {
            years.add(Integer.toString(i));
        }

        yearAdapter = new ArrayAdapter<String>(activity, RendaDorR.layout.header_spinner_item, years);
        yearAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
        yearView.setAdapter(yearAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only chosen values are saved, so an unset year restores as 0 and an unset gender stays
        // null.
        if (year != 0)
            state.putInt(INTENT_YEAR, year);
        if (gender != null)
            state.putString(INTENT_GENDER, gender.name());
        super.onSaveInstanceState(state);
    }

    View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view == okBtn) {
                // Pressing OK with nothing chosen leaves the dialog open, while cancel always
                // closes it.
                if (year != 0 || gender != null) {
                    // The year is stored even when it is 0, for example when only a gender was
                    // chosen.
                    AndroidUtil.setIntPref(null, "birthyear", year);
                    if (year != 0) {
                        int now = new GregorianCalendar().get(Calendar.YEAR);
                        // Only calendar years are compared, so a birth year of Y-30 gives an age
                        // of 30 whatever the month.
                        int age = now - year;
                        Analytics.setAge(age);
                    }
                    String gstring;
                    if (gender != null) {
                        gstring = gender.name();
                        AndroidUtil.setStringPref(null, "gender", gstring);
                        Analytics.setGender(gender);
                    } else {
                        // The server receives the UNKNOWN name here, but no gender preference is
                        // written.
                        gstring = Gender.UNKNOWN.name();
                    }
                    final String s = gstring;
                    // The upload runs off the UI thread, and its outcome is recorded in "sendDemo"
                    // by sendToServer(int, String).
                    new LowPriThread() {
                        @Override
                        public void run() {
                            sendToServer(year, s);
                        }
                    }.start();
                    activity.setResult(RESULT_OK);
                    finish();
                }
            } else { // cancel
                activity.setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    /**
     * Rebuilds the upload from the stored preferences and substitutes UNKNOWN for a missing
     * gender. It returns true when a resend is still needed, and false when it succeeded or when
     * nothing was stored.
     */
    public static boolean sendToServer() {
        boolean ret = false;
        int year = AndroidUtil.getIntPref(null, "birthyear", 0);
        String g = AndroidUtil.getStringPref(null, "gender", null);
        if (year != 0 || g != null) {
            if (g == null)
                g = Gender.UNKNOWN.name();
            ret = sendToServer(year, g);
        }
        return ret;
    }

    /**
     * Returns true when another attempt is needed: no library id, the server reports failure, or
     * any exception. Only non-IO exceptions are logged. The flag is written on every call, so a
     * later success clears it.
     */
    public static boolean sendToServer(int year, String gender) {
        boolean resend = true;
        if (Server.hasLibId()) {
            try {
                Server server = Server.getInstance();
                resend = !server.setDemographics(year, gender);
            } catch (IOException e) {
                resend = true;
            } catch (Exception e) {
                log.error("DemographicsPrompt.sendToServer: server error:", e);
                resend = true;
            }
        }
        AndroidUtil.setBooleanPref(null, "sendDemo", resend);
        return resend;
    }

    /**
     * The flag defaults to false, so nothing is sent unless an earlier attempt left it true.
     */
    public static boolean sendIfNeeded() {
        boolean ret = false;
        if (AndroidUtil.getBooleanPref(null, "sendDemo", false)) {
            ret = sendToServer();
        }
        return ret;
    }
}
