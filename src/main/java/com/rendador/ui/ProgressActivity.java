/*
 * Contract for screens that switch between progress, error and normal display.
 */
package com.rendador.ui;

public interface ProgressActivity {
	void showProgress(String msg);
	void showError(String msg);
	void showNormal();
}
