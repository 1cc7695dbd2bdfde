/*
 * A paged cursor, fed by JSON, for one side of a two-list picker in a SelectItemsActivity. One
 * instance is the supply list and one the target, and each is linked to the other with
 * setTargetCursor and setSourceCursor. buttonAction removes the row at the current position and
 * hands it to the other list. Rows added through addRow skip any id the target already holds, and
 * the added id is removed from the supply list, so an item stays in one list. The role picks which
 * activity URL feeds the pages.
 */
package com.rendador.data;

import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.ui.data.ItemListData;
import com.rendador.util.BitmapCache;
import com.rendador.widget.SelectItemsActivity;

import java.util.List;

import org.json.JSONObject;

public abstract class ItemListCursor extends JSONDataCursor {
    
    private ItemListCursor targetCursor;
    private ItemListCursor supplyCursor;
    protected boolean modified=false;
    protected boolean buttonsEnabled=true;
    private DataListener dataListener;
    private Drawable removeImage;
    protected boolean isTarget = false;
    
    
    /**
     * Passed to the GenericDataCursor constructor as the maximum size, with a batch size of 20 and
     * an optimal fetch of 0.
     */
    public static final int MAX_SIZE = 500;
    private static final int BATCH_SIZE = 20;
    private SelectItemsActivity activity;
    
    
    public interface DataListener {
        public void onDataChanged();
    }
    
    /**
     * The thumbnail cache is set before any page loads; the remove icon is loaded once and reused
     * by every row.
     */
    public ItemListCursor(SelectItemsActivity activity,
            ListView owner,int defaultThumbId,DataListener dataListener,boolean isTarget) {
        super(activity,owner,defaultThumbId,BATCH_SIZE,MAX_SIZE,0);
        this.activity = activity;
        this.dataListener = dataListener;
        this.isTarget = isTarget;
        setThumbCache(getThumbCacheMap());
        removeImage = activity.getResources().getDrawable(RendaDorR.drawable.ic_action_remove);
    }
    
    /**
     * Subclasses override this to share a cache; null is passed on unchanged.
     */
    protected BitmapCache getThumbCacheMap() {
        return null;
    }
    
    
    public void setTargetCursor(ItemListCursor targetCursor) {
        this.targetCursor = targetCursor;
    }
    
    public void setSourceCursor(ItemListCursor supplyCursor) {
        this.supplyCursor = supplyCursor;
    }
    
    /**
     * Pages are asked for by start and count; the role decides whether the activity's target URL
     * or its normal URL is used.
     */
    public String getDataUrl(int start,int count) {
        if(isTarget) {
            return activity.getTargetDataUrl(start, count);
        } else {
            return activity.getDataUrl(start, count);
        }
    }
    
    public ItemListData getItem() {
        return (ItemListData) getData();
    }
    
    /**
     * Linear scan that returns the first row with a matching id, skipping rows without core data,
     * or -1 when no row matches.
     */
    private int getRowForId(long id) {
        int i=0;
        int len = rowData.size();
        while(i < len) {
            GenericColumnData colData = rowData.get(i);
            ItemListData data = (ItemListData) colData.getCoreData();
            if(data!=null && data.getId() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }
    
    
    private boolean containsId(long id) {
       return getRowForId(id) != -1;
    }

    
    /**
     * Returns the removed row, or null when the id is absent.
     */
    private GenericColumnData removeRowById(long id) {
       int row = getRowForId(id);
       GenericColumnData data;
       if(row != -1) {
          data =  removeRow(row);
       } else {
           data = null;
       }
       return data;
    }
    
    /**
     * Only target rows get an image, the remove icon; a null result makes the adapter hide the
     * button on supply rows.
     */
    protected Drawable getButtonImage() {
        if(isTarget) {
            return removeImage;
        } else {
            return null;
        }
        
    }

    public void setButtonsEnabled(boolean buttonsEnabled) {
        this.buttonsEnabled = buttonsEnabled;
    }

    /**
     * Acts on mPos, so the caller must move the cursor to the row first. A target row goes back to
     * the top of the supply list, where addRowInternal inserts it because the target no longer
     * holds its id. A supply row is passed to the target through the inherited boolean addRow
     * overload, not addRowInternal. The listener is called only when a row was actually removed.
     */
    public void buttonAction() {
        if(buttonsEnabled) {
            GenericColumnData data = removeRow(mPos);
            if(data!=null) {
                if(isTarget) {
                    if(supplyCursor!=null) {
                        supplyCursor.addRow(data,0);
                    }
                } else {
                    if(targetCursor!=null) {
                        targetCursor.addRow(data, true);
                    }
                }
                dataListener.onDataChanged();
            }
        }
    }
    
    
    
    protected abstract int getButtonSize();
    
    public int addRow(GenericColumnData data) {
        return addRowInternal(data,-1);
    }
    
    public void addRow(GenericColumnData newData,int pos) {
        addRowInternal(newData,pos);
    }
    
    /**
     * The cast assumes the core data is an ItemListData. When the target already holds the id
     * nothing is added, and the given pos, or -1 for an append, is returned unchanged.
     */
    private int addRowInternal(GenericColumnData data,int pos) {
        long id = ((ItemListData)data.getCoreData()).getId();
        if(targetCursor==null || !targetCursor.containsId(id)) {
            if(pos>=0) {
                super.addRow(data,pos);
            } else {
                pos = super.addRow(data);
            }
            if(supplyCursor!=null) {
                supplyCursor.removeRowById(id);
            }
        }
        return pos;
    }
    
    public boolean isTarget() {
        return isTarget;
    }

    
    public abstract int parseJson(JSONObject json,List<GenericColumnData> rows,int currentCount,int count);

}
