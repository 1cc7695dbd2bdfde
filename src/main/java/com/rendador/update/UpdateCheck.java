/*
 * A test run against a Context that returns an int status.
 */
package com.rendador.update;

import android.content.Context;

public interface UpdateCheck {
    int isValid(Context context);
}
