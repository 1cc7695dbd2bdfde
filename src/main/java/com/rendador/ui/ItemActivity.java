/*
 * After the base setup, reads the "featured" extra, hides the logo and fills the list with
 * featured or recommended items from an ItemCursor, shown in the station list row layout without a
 * time column.
 */
package com.rendador.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;

public class ItemActivity extends ItemActivityBase {
    
    public static String INTENT_FEATURED = "featured";
    
    private ItemCursor cursor;
    
    private boolean featured;
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            // A missing extra means featured; featured stays false only when there is no intent at
            // all.
            featured = i.getBooleanExtra(INTENT_FEATURED, true);
        }
        findViewById(R.id.logo).setVisibility(View.GONE);
        cursor = new ItemCursor(this, listView, featured);
        ItemAdapter adapter = new ItemAdapter(this, RendaDorR.layout.station_list_item,
                                              cursor, false);
        populateList(cursor, adapter, true, true);
    } 
}
