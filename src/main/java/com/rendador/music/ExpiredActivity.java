package com.rendador.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rendador.RendaDorApp;
import com.rendador.update.Update;
import com.rendador.widget.PromptReminderDialog;

/**
 * Shuts the app down and shows the expiration dialog, finishing when it is dismissed.
 */
public class ExpiredActivity extends Activity
{
	@Override
	public void onCreate( Bundle b )
	{
		super.onCreate( b );
		
		// The app is shut down before the dialog appears. The activity finishes when the dialog is
		// dismissed.
		RendaDorApp.getInstance().shutdown();
		PromptReminderDialog pd = Update.createExpiredDialog( this );
		pd.setOnDismissListener( new DialogInterface.OnDismissListener(){
			
			public void onDismiss(DialogInterface dialog) 
			{
				ExpiredActivity.this.finish();		
			}
		});
		pd.show();
	}
}
