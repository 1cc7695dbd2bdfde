/*
 * Shows the recently used items kept by the shared History in a list, and lets the user remove one
 * through a context menu. On each start the item list is requested from History. A list that is
 * already available populates the screen at once. Otherwise the listener populates it once the
 * list arrives. The context menu moves the cursor to the long-pressed row and remembers its item,
 * so the later remove action works on that row.
 */
package com.rendador.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.ui.data.History;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.ItemList;

import java.util.List;

public class RecentItemActivity extends ItemActivityBase {
	private RecentItemCursor cursor;
	private Item curItem;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		// hide header logo
		findViewById(R.id.logo).setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A non-null return is used immediately; the listener covers the case where the list only
		// becomes available later.
		List<Item> items = History.getInstance().getItemList(new ItemList.ItemListListener() {
			@Override
			public void onItemListAvailable(List<Item> items) {
				populate(items);
			}
		});
		
		if (items != null) {
			populate(items);
		}
	}
	
	private void populate(List<Item> items) {
		// Each populate builds a new cursor, and the context menu handlers then use that cursor.
		cursor = new RecentItemCursor(this, listView, items);
        
        ItemAdapter adapter = new ItemAdapter(this, RendaDorR.layout.station_list_item, cursor, true);
        populateList(cursor, adapter, true, true);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		menu.add(0, 10, 0, R.string.context_remove_from_list);
		
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
        // Positioning the cursor here is required, because removeFromList in onContextItemSelected
        // acts on the cursor's current row.
        cursor.moveToPosition(mi.position);
        curItem = (Item) cursor.getData();

        menu.setHeaderTitle(curItem.getName());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		// 10 is the id given to the remove entry in onCreateContextMenu.
		case 10:
			cursor.removeFromList();
			break;
		default:
			ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}
}
