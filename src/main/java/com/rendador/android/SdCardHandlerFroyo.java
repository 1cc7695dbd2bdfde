/*
 * Passes straight through to Context.getExternalCacheDir, returning the app's external cache
 * directory.
 */
package com.rendador.android;

import android.content.Context;

import java.io.File;

public class SdCardHandlerFroyo
{
    public static File getExternalCacheDir(final Context context)
    {
        return context.getExternalCacheDir();
    }
}
