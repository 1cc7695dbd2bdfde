/*
 * Favorites list singleton, saved to faveItems in the app's files directory. New entries are
 * appended, so the oldest sit at the front.
 */
package com.rendador.ui.data;

import com.rendador.RendaDorApp;

public class Favorites extends ItemList {
    /**
     * Must stay declared before instance: the ItemList constructor calls getItemsFile, and a later
     * declaration would still be null at that point.
     */
    private static final String favesFile = RendaDorApp.getInstance().getFilesDir() + "/faveItems";
    private static final Favorites instance = new Favorites();

    public static Favorites getInstance() {
        return instance;
    }
    
	@Override
	protected String getItemsFile() { return favesFile; }
	
	@Override
	protected boolean getAddToEnd() { return true; }
}
