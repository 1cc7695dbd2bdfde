/*
 * Callback contract that passes an implementer a new license value as an int.
 */
package com.rendador.util;

public interface LicenseListener {
    public void onChange(int newLicense);
}
