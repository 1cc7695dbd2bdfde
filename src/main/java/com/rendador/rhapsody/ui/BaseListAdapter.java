/*
 * Cursor-backed list adapter that adds up to two optional row buttons, a play button and a plus
 * button, each shown only when its listener is given. Each button carries the row's line item as
 * its tag. On click, the adapter moves the shared cursor to that row before calling the caller's
 * listener, so the listener can read the clicked row straight from the cursor. The second button
 * is also registered for the activity's context menu.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public abstract class BaseListAdapter extends ImageListCursorAdapter
{

    protected final Activity                 activity;
    protected final int                      layout;
    protected final GenericDataCursor                cursor;
    private final View.OnClickListener  playListener;
    private final View.OnClickListener  plusListener;

    public BaseListAdapter(Activity activity, int layout, int headingLayout, GenericDataCursor cursor, boolean hasHeadings,
            View.OnClickListener playListener, View.OnClickListener plusListener)
    {
        super(activity, layout, headingLayout, cursor);

        this.activity = activity;
        this.layout = layout;
        this.cursor = cursor;

        this.playListener = playListener;
        this.plusListener = plusListener;
    }
    
    /**
     * Blocking descendant focus keeps the row itself clickable even though it holds buttons.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = super.newView(context, cursor, parent);
        ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);    
        setButtons(view);
        return view;
    }

    /**
     * Expects super.newView to have set an ImageLineItem as the view's tag.
     */
    protected void setButtons(View view)
    {
        ImageListCursorAdapter.ImageLineItem item = (ImageListCursorAdapter.ImageLineItem) view.getTag();
        setButton(item.getButton(), item, playListener == null ? null : playClick, false);
        setButton(item.getButton2(), item, plusListener != null ? plusClick : null, true);
    }
    
    /**
     * A null listener hides the button with GONE, so it takes no space. Context-menu registration
     * happens whether or not the button is visible.
     */
    private void setButton(View button, ImageLineItem item, View.OnClickListener listener, boolean contextMenu)
    {
        if (button != null)
        {
            int vis;
            if (listener != null)
            {
                button.setTag(item);
                button.setOnClickListener(listener);
                vis = View.VISIBLE;
            }
            else
            {
                vis = View.GONE;
            }
            button.setVisibility(vis);
                
            if (contextMenu)
                activity.registerForContextMenu(button);
        }
    }
    
    private final View.OnClickListener playClick = new View.OnClickListener()
    { public void onClick(View view) { setPosition(view); playListener.onClick(view); } };
    
    private final View.OnClickListener plusClick = new View.OnClickListener()
    { public void onClick(View view) { setPosition(view); plusListener.onClick(view); } };

    /**
     * The row index comes from the line item tagged on the button in setButton.
     */
    private void setPosition(View view)
    {
        ImageListCursorAdapter.ImageLineItem vLineItem = (ImageListCursorAdapter.ImageLineItem) view.getTag();
        cursor.moveToPosition(vLineItem.getRow());
    }
}
