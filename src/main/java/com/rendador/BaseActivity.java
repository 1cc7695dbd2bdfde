/*
 * Applies the RendaDor theme in onCreate, after the superclass setup, for activities that extend
 * this class.
 */
package com.rendador;

import android.app.Activity;
import android.os.Bundle;

import com.rendador.theme.RendaDorTheme;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RendaDorTheme.onActivityCreateSetTheme(this);
	}
	
}
