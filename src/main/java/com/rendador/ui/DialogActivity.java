/*
 * An Activity subclass that adds no behaviour of its own.
 */
package com.rendador.ui;

import android.app.Activity;

public class DialogActivity extends Activity {
}
