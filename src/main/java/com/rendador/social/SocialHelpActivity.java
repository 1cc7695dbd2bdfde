/*
 * Shows the social help layout in a window without a title bar.
 */
package com.rendador.social;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.rendador.ui.RendaDorActivity;
import com.rendador.basic.R;

public class SocialHelpActivity extends RendaDorActivity {
	private Resources res;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.socialui_help);
		res = getResources();
	}

}
