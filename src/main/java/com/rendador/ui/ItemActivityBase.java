/*
 * Base list screen for items; the tag and title extras from the starting intent set the analytics
 * source tag and the title. Clicking a row shows the item's progress text and plays the item, and
 * the listener returns to the list when play reports its result.
 */
package com.rendador.ui;

import android.content.Intent;
import android.os.Bundle;

import com.rendador.android.Analytics;
import com.rendador.basic.RendaDorR;
import com.rendador.data.ImageListActivityBase;
import com.rendador.ui.data.Item;

public abstract class ItemActivityBase extends ImageListActivityBase {
    
    public static String INTENT_TAG = "tag";

    private String tag;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            // The analytics source is "List" followed by the tag extra; "ListUnknown" is used when
            // there is no intent.
            tag = "List"+i.getStringExtra(INTENT_TAG);
            // The home screen names the list it opens.
            String title = i.getStringExtra("title");
            if (title != null) {
                setTitleText(title);
            }
        }
        if (tag == null || tag.length() == 0) {
            tag = "ListUnknown";
        }
    }
    
    @Override
    protected void onListItemClick(int position) {
        // The item comes from the list cursor's current data; the position argument is not used
        // here.
        Item item = (Item)listCursor.getData();
        showProgress(item.getProgressText());
        item.play(this, itemListener);
        Analytics.event("ItemClick", "ItemType", item.getType().name(), "ItemId", 
                Long.toString(item.getId()), "Source", tag);        
     }

    private final Item.ItemListener itemListener = new Item.ItemListener() {
        // The result is ignored, so the list is shown again after both success and failure.
        public void onResult(boolean res) {
            showList();
        }  
    };
    
    @Override
    protected int getContentLayoutId() {
        return RendaDorR.layout.station_list;
    }

}
