// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. com.rendador.ads.MillennialAdapter only names this class (the overlay activity of the
// SDK); with no ad service there is never an overlay to show, so it closes at once.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Bundle;

public class MMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
