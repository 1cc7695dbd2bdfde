/*
 * Binds rows of a GenericDataCursor to list views built from one item layout and, when the heading
 * layout id is nonzero, a second heading layout. newView inflates a layout, wraps it in an
 * ImageLineItem holder, stores the holder as the view's tag and appends it to adapterItems.
 * bindView records the cursor position in the holder and sends heading rows to bindHeadingItem and
 * other rows to the subclass's bindLineItem, then asks the cursor to bind the thumbnail. The
 * cursor later reports each loaded image through thumbReady, which matches holders by URL.
 * Headings are reported as disabled rows with their own view type.
 */
package com.rendador.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.widget.RendaDorListView;

import java.util.ArrayList;

public abstract class ImageListCursorAdapter extends ResourceCursorAdapter implements
        GenericDataCursor.ThumbListener,ViewInfo {
    
    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Holder for the child views of one inflated row. A view missing from the layout stays null
     * and every setter checks for null, so one holder class serves both item and heading layouts.
     */
    public class ImageLineItem {
        
        private TextView primary;
        private ImageView thumbView;
        private View button;
        private View button2;
        private TextView aux1;
        private TextView aux2;
        private TextView aux3;
        private TextView aux4;
        private View line2;
        private View line3;
        
        /**
         * URL of the image this row waits for, compared in thumbReady; null means the row accepts
         * no thumbnail.
         */
        private String thumbUrl;
        /**
         * Cursor position of the last bind, or -1 before the first bind; read by getId and by
         * button click handlers to find the row.
         */
        private int row;
        
        /**
         * Everything setHeading hides, so a heading shows only its primary text.
         */
        private View[] nonPrimary;
        /**
         * Hidden by setPrimary in solo mode; the thumbnail and buttons are left alone there.
         */
        private View[] nonPrimaryLines;
        
        
        /**
         * Looks up all children, then hides the thumbnail when the adapter has no thumbs and hides
         * both buttons until getButton or getButton2 is called. The arrays are built last so they
         * hold the found views instead of nulls.
         */
        public ImageLineItem(View view) {
            thumbView = (ImageView) view.findViewById(R.id.image_list_item_thumb);
            if(thumbView != null && !hasThumbs()){
                thumbView.setVisibility(View.GONE);
            }
            primary = (TextView) view.findViewById(R.id.image_list_item_primary);
            line2 = view.findViewById(R.id.image_list_item_line2);
            line3 = view.findViewById(R.id.image_list_item_line3);
            aux1 = (TextView) view.findViewById(R.id.image_list_item_aux1);
            aux2 = (TextView) view.findViewById(R.id.image_list_item_aux2);
            aux3 = (TextView) view.findViewById(R.id.image_list_item_aux3);
            aux4 = (TextView) view.findViewById(R.id.image_list_item_aux4);
            button = view.findViewById(R.id.image_list_button);
            if(button != null) {
                button.setVisibility(View.GONE);
            }
            button2 = view.findViewById(R.id.image_list_button2);
            if(button2 != null) {
                button2.setVisibility(View.GONE);
            }
            row = -1;
            nonPrimary = new View[]{ line2,line3,thumbView,button,button2};
            nonPrimaryLines = new View[] {line2,line3};
        }
        
        public void setHeading(String text) {
            setPrimary(text);
            setVisibility( nonPrimary,View.GONE);
        }
        
        public void setPrimary(String text) {
            setPrimary(text,false);
        }
        
        /**
         * With solo true only the two secondary lines are hidden; for example a primary-only row
         * keeps its thumbnail.
         */
        public void setPrimary(String text,boolean solo) {
            if(primary != null) {
                primary.setText(text);
                primary.setVisibility(View.VISIBLE);
                if(solo) {
                    setVisibility( nonPrimaryLines,View.GONE);
                }
            }
        }
        
        /**
         * Shows line2 on every call, even when the text is null or empty; in that case only aux1
         * is hidden, so line2 can stay visible with no visible field.
         */
        public void setAux1(String text) {
            if(aux1 != null) {
                if(line2!=null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if(text != null && text.length() > 0) {
                    aux1.setText(text);
                    aux1.setVisibility(View.VISIBLE);
                } else {
                    aux1.setVisibility(View.GONE);
                }
            }
        }
        
        /**
         * Same rule as setAux1, also on line2.
         */
        public void setAux2(String text) {
            if(aux2 != null) {
                if(line2!=null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if(text != null && text.length() > 0) {
                    aux2.setText(text);
                    aux2.setVisibility(View.VISIBLE);
                } else {
                    aux2.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Same rule as setAux1, but on line3.
         */
        public void setAux3(String text) {
            if(aux3 != null) {
                if(line3!=null) {
                line3.setVisibility(View.VISIBLE);
                }
                if(text != null && text.length() > 0) {
                    aux3.setText(text);
                    aux3.setVisibility(View.VISIBLE);
                } else {
                    aux3.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Same rule as setAux3, on line3.
         */
        public void setAux4(String text) {
            if(aux4 != null) {
                if(line3!=null) {
                line3.setVisibility(View.VISIBLE);
                }
                if(text != null && text.length() > 0) {
                    aux4.setText(text);
                    aux4.setVisibility(View.VISIBLE);
                } else {
                    aux4.setVisibility(View.GONE);
                }
            }
        }
        
        public int getRow() {
            return row;
        }
        
        /**
         * Getting the thumbnail also makes it visible, which is how bindView shows it for line
         * rows.
         */
        public ImageView getThumbView() {
            if(thumbView != null) {
                thumbView.setVisibility(View.VISIBLE);
            }
            return thumbView;
        }
        
        /**
         * Getting a button also makes it visible; it stays hidden until some caller asks for it.
         */
        public View getButton() {
            if(button != null) {
                button.setVisibility(View.VISIBLE);
            }
            return button;
        }
        
        public View getButton2() {
            if(button2 != null) {
                button2.setVisibility(View.VISIBLE);
            }
            return button2;
        }

        public TextView getPrimary() {
            return primary;
        }

        
        /**
         * Null entries are skipped because a layout may lack any of these views.
         */
        private void setVisibility(View[] views,int vis) {
            for(View view:views) {
                if(view != null) {
                 view.setVisibility(vis);  
                }
            }
        }
    }
    
    /**
     * The list last passed to newView or setParent; onContentChanged attaches the adapter to it
     * again.
     */
    private ViewGroup parent;
    private final LayoutInflater inflater;
    /**
     * True when a heading layout id was given; it turns on the heading checks in newView,
     * isEnabled, getItemViewType and getViewTypeCount.
     */
    private final boolean hasHeadings;
    private final GenericDataCursor cursor;
    private int itemLayout;
    private int headingLayout;
    /**
     * Grows by one holder for each inflated view; thumbReady scans all of it.
     */
    protected ArrayList<ImageLineItem> adapterItems = new ArrayList<ImageLineItem>();

    /**
     * Registers the adapter as the cursor's thumbnail listener, so the cursor must not be null.
     */
    public ImageListCursorAdapter(Activity activity,int itemLayout,int headingLayout,
            GenericDataCursor cursor) {
        super(activity, itemLayout, cursor);
        this.itemLayout = itemLayout;
        this.headingLayout = headingLayout;
        this.cursor = cursor;
        hasHeadings = headingLayout != 0;
        inflater = activity.getLayoutInflater();
        cursor.setThumbListener(this);
    }

    /**
     * The layout is chosen from the current row's heading flag; the cast assumes the cursor is a
     * GenericDataCursor.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        this.parent = parent;
        boolean isHeading = false;
        if (hasHeadings && (((GenericDataCursor) cursor).getRow().isHeading())) isHeading = true;
        View view = inflater.inflate(isHeading?headingLayout:itemLayout, parent, false);
        ImageLineItem item = new ImageLineItem(view);
        adapterItems.add(item);
        view.setTag(item);
        return view;
    }
    
    /**
     * A row whose data has a heading string is bound as a heading; any other row, including one
     * with no data, goes to bindLineItem.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        
        ImageLineItem item = (ImageLineItem) view.getTag();
        item.row = cursor.getPosition();
        String heading = null;
        
        GenericDataCursor gdc = (GenericDataCursor) cursor;
        GenericColumnData gcd = gdc.getRow();
        boolean hasThumbs = hasThumbs();
        if(gcd!=null) {
            if(hasThumbs) {
                item.thumbUrl = gcd.thumbUrl;
            }
            heading = gcd.heading;
        } else {
            // Clearing the URL keeps a reused holder from taking a late image meant for the row it
            // showed before.
            item.thumbUrl = null;
        }         
        
        if(heading!=null) {
            bindHeadingItem(view,item,gdc,heading);
        } else {
            bindLineItem(view,item,gdc);
            // The thumbnail is bound after bindLineItem, and getThumbView shows it again in case
            // the view was hidden.
            if(hasThumbs) {
                ImageView thumbView = item.getThumbView();
                if(thumbView!=null) {
                    gdc.bindThumb(thumbView);
                }
            }
        }
    }
    
    /**
     * By default a heading row shows only its text; subclasses may override this.
     */
    protected void bindHeadingItem(View view,ImageLineItem item,GenericDataCursor gdc,String heading) {
        item.setHeading(heading);
    }
    
    /**
     * Subclasses fill the primary and aux fields of a non-heading row here.
     */
    protected abstract void bindLineItem(View view,ImageLineItem item,GenericDataCursor gdc);

    /**
     * Matches by URL, not by position, so a view rebound to another row gets only its own image.
     * Every holder with an equal URL is updated, and holders with a null URL are skipped.
     */
    public void thumbReady(String url, Drawable bmp) {
        for(ImageLineItem item:adapterItems) {
            String thumbUrl = item.thumbUrl;
            if(thumbUrl!=null&&thumbUrl.equals(url)) {
                ImageView iv = item.thumbView;
                iv.setImageDrawable(bmp);
            }
        }
    }

    /**
     * False when headings exist, so ListView asks isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !hasHeadings;
    }
    
    /**
     * Moves the cursor as a side effect. A position is enabled when there are no headings, when
     * the cursor cannot reach it, or when its row is not a heading; a heading at position 3 gives
     * false.
     */
    @Override
    public boolean isEnabled(int pos) {
        return !hasHeadings ||!cursor.moveToPosition(pos)|| !cursor.getRow().isHeading();
    }
    
    /**
     * Also moves the cursor. Non-heading rows all share type 0.
     */
    @Override
    public int getItemViewType(int pos) {
        boolean isHeading;
        if (hasHeadings && cursor.moveToPosition(pos)&& cursor.getRow().isHeading()) {
            isHeading = true;
        } else {
            isHeading = false;
        }
        // headings use the list's header/footer view type (-2)
        return isHeading ? -2 : 0;
    }
    
    /**
     * Counts two types only when heading layouts can occur.
     */
    @Override
    public int getViewTypeCount() {
        return hasHeadings ? 2 : 1;
    }
    
    /**
     * Subclasses return false to hide thumbnails in new holders and to skip thumbnail URLs and
     * binding.
     */
    protected boolean hasThumbs() {
        return true;
    }

    
    /**
     * Lets the caller name the list before any view is inflated.
     */
    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }
    
    /**
     * Called by CursorAdapter when the cursor's content changes. Setting the adapter again on the
     * list rebuilds its views. Nothing happens when parent is null or is not a ListView.
     */
    protected void onContentChanged() {
        if(parent instanceof ListView) {
            if(parent instanceof RendaDorListView) {
                ((RendaDorListView)parent).setPosition(true);
            }
            ((ListView)parent).setAdapter(this);
        }
    }

    /**
     * Returns the cursor position stored in the holder, not a database id. It returns -1 for a
     * null view, a view without a holder, or a holder not yet bound.
     */
    public long getId(View view) {
        if(view!=null) {
            Object oImage = view.getTag();
            if(oImage instanceof ImageLineItem) {
                return ((ImageLineItem)oImage).row;
            }
        }
        return -1;
    }

}
