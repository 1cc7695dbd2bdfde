/*
 * Declares no members, so all behaviour comes from HomeActivity.
 */
package com.rendador.music;

import com.rendador.ui.HomeActivity;

public class BasicLaunch extends HomeActivity {
}
