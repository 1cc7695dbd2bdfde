/*
 * Recent-items list singleton, saved to recentItems in the app's files directory. New entries go
 * to the front, so the oldest fall off the end.
 */
package com.rendador.ui.data;

import com.rendador.RendaDorApp;

public class History extends ItemList {
    /**
     * Declared before instance so it is already set when the ItemList constructor reads
     * getItemsFile during static initialization.
     */
    private static final String recentsFile = RendaDorApp.getInstance().getFilesDir() + "/recentItems";
    private static final History instance = new History();

    public static History getInstance() {
        return instance;
    }
    
	@Override
	protected String getItemsFile() { return recentsFile; }
	
	@Override
	protected boolean getAddToEnd() { return false; }
}
