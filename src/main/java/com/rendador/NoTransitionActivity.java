package com.rendador;

import android.app.Activity;
import android.content.Intent;

import com.rendador.log.Logger;

import java.lang.reflect.Method;

public class NoTransitionActivity extends Activity {
    private static final Logger log = Logger.getRootLogger();
    private static Method overridePendingTransition = null;

    static {
        // Looked up by reflection so this class still loads on platform levels without
        // overridePendingTransition. The field then stays null, and the default transitions are
        // kept.
        try {
            overridePendingTransition = Activity.class.getMethod(
                    "overridePendingTransition", new Class[] {
                            Integer.TYPE, Integer.TYPE });
        } catch (Exception ex1) {
        }
    }

    /**
     * If overridePendingTransition is available, don't use any transition when
     * launching the child activity
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // This must follow the start call, because the override applies to the transition just
        // requested.
        overrideTransition();
    }

    /**
     * If overridePendingTransition is available, don't use any transition when
     * launching the child activity
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overrideTransition();
    }

    /**
     * If overridePendingTransition is available, don't use any transition when
     * this activity is done
     */
    @Override
    public void finish() {
        super.finish();
        overrideTransition();
    }

    /**
     * If overridePendingTransition is available, don't use any transition when
     * the activity started with this request code is finished
     */
    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
        overrideTransition();
    }

    private void overrideTransition() {
        if (overridePendingTransition != null) {
            try {
                // Zero for both the enter and exit animations means no animation. Failures are
                // ignored so navigation still proceeds.
                overridePendingTransition.invoke(this, 0, 0);
            } catch (Exception ex) {
            }
        }
    }
}
