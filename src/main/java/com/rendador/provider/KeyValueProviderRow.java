/*
 * Mutable holder for one cursor row: a sequential id, a preference key and its value, possibly
 * null.
 */
package com.rendador.provider;

public class KeyValueProviderRow
{
	public long id;
    public String key;
    public String value;

    public KeyValueProviderRow(long id, String pKey, String pVal)
    {
    	this.id = id;
        this.key = pKey;
        this.value = pVal;
    }
}
