/*
 * Appends error text through the parent appender and then calls StopServiceImpl.wakeMeUp after
 * every append.
 */
package com.rendador;

import android.content.Context;

import com.rendador.servicelayer.impl.StopServiceImpl;

public class RendaDorErrorAppenderImpl extends ErrorAppenderImpl {

    public RendaDorErrorAppenderImpl(String fileName, String tg, Context context ) {
    	super(fileName, tg, context);
    }
    
	protected void doAppend(String s) {
		super.doAppend(s);
		StopServiceImpl.wakeMeUp();
	}
}
