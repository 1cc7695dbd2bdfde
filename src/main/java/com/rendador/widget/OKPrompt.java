/*
 * Shows simple prompt dialogs through static helpers: two overloads pass OKPrompt.class and their
 * arguments on to Form's show, while the rest turn resource ids into strings and end in one
 * AlertDialog builder method. In those, -1 leaves out a title, message, icon or button, 0 picks
 * the platform's OK or Cancel label, and a null listener falls back to the shared dismiss
 * listener.
 */
package com.rendador.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class OKPrompt extends Form {
    
    /**
     * Used by every button built here that has no listener of its own; it only closes the dialog,
     * so one stateless instance serves all dialogs.
     */
    private static DialogInterface.OnClickListener dismiss = 
	new DialogInterface.OnClickListener() {
	
	public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	}
    };
    
    public static void show(Activity context, int rcode, int title, int message, boolean okOnly, int icon) {
	    show(context, OKPrompt.class, title, message, 0, null, null, null, rcode, okOnly, icon);
    }
    
    public static void show(Activity context, int rcode, int title, String message, boolean okOnly, int icon) {
	    show(context, OKPrompt.class, title, message, 0, null, null, null, rcode, okOnly, false, icon);
    }
    
    /**
     * Shows an OK-only, cancelable dialog: posText 0 gives the default OK button, and negText -1
     * leaves out Cancel.
     */
    public static void show(Activity context, int title, int message, int icon) {
        show(context, title, message, icon, 0, null, -1, null, true);
    }
    
    public static void show(Activity context, int title, int message) {
        show(context, title, message, -1, 0, null, -1, null, true);
    }
    
    public static void show(Activity context, String title, String message) {
        show(context, title, message, -1, 0, null, -1, null, true);
    }
    
    public static void show(Activity context, int title, int message, int icon,  
            int posText, DialogInterface.OnClickListener posOcl, int negText, DialogInterface.OnClickListener negOcl, boolean cancelable) {
        // An id of -1 becomes null so the String overload skips that title or message; any other
        // id must be a valid string resource or getString throws.
        String tit = null; 
        if ( title != -1 )
             tit = context.getString(title);
        String msg = null;
        if ( message != -1 )
            msg = context.getString(message);
        show(context, tit, msg, icon, posText, posOcl, negText, negOcl, cancelable);
    }
    
    public static void show(Activity context, String title, String message, int icon,  
            int posText, DialogInterface.OnClickListener posOcl, int negText, DialogInterface.OnClickListener negOcl, boolean cancelable) {
	
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	if ( title != null )
	    builder.setTitle(title);
	if ( message != null )
	    builder.setMessage(message);
	
	// For example, posText 0 with posOcl null gives an OK button that just dismisses the dialog.
	if ( posText != -1 )
	    builder.setPositiveButton(posText == 0 ? android.R.string.ok : posText, 
	        posOcl != null ? posOcl : dismiss);
	if ( negText != -1 )
	    builder.setNegativeButton(negText == 0 ? android.R.string.cancel : negText, 
	            negOcl != null ? negOcl : dismiss);
	if ( icon != -1 )
	    builder.setIcon(icon);
	
	// When false, the back key does not close the dialog.
	builder.setCancelable(cancelable);
	builder.create().show();
    }
    
}
