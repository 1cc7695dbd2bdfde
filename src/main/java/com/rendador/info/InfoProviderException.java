/*
 * Checked exception that carries an integer result code alongside its message and optional cause;
 * toString appends that code so logged failures show it.
 */
package com.rendador.info;

public class InfoProviderException extends Exception
{
    private int result;
    public InfoProviderException(int result, String msg)
    {
        super(msg);
        this.result = result;
    }
    public InfoProviderException(int result, String msg, Exception cause)
    {
        super(msg, cause);
        this.result = result;
    }
    public int getResult()
    {
        return result;
    }

    public String toString()
    {
        return super.toString() + " result = " + result;
    }
}
