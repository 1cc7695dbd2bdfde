/*
 * An activity class that adds nothing to HomeActivity.
 */
package com.rendador.music;

import com.rendador.ui.HomeActivity;

public class UpgradeLaunch extends HomeActivity {}
