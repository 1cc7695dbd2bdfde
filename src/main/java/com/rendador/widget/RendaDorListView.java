package com.rendador.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rendador.data.ViewInfo;
import com.rendador.log.Logger;

/**
 * ListView that holds its scroll place across layout passes. It either restores a saved top item
 * and pixel offset, or in transcript mode keeps the last item pinned to the bottom edge while the
 * user has not scrolled away from it.
 */
public final class RendaDorListView extends ListView {
    
    private static final Logger log = Logger.getRootLogger();
    
    private AbsListView.OnScrollListener scrollListener;
    private boolean offBottom;
    private int topPos = -1, topViewTop;
    private boolean layingOut;
    private boolean touching;
    private ViewInfo adapter;
    
    public RendaDorListView(Context context) {
	super(context);
	init();
    }

    public RendaDorListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public RendaDorListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	// let the parent take care of the scroll state stuff
	    super.setOnScrollListener(new AbsListView.OnScrollListener() {

		@Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
		    if ( !layingOut ) {
			// On idle, decide whether the list is still pinned to the bottom; if not, record the
			// current top so later layouts restore it.
			if ( scrollState == OnScrollListener.SCROLL_STATE_IDLE ) {
			    
			    // stick to bottom unless we're "off bottom"
			    offBottom = false;
			    int count = getCount();
			    if ( count > 0 ) {
				// With no children laid out there is nothing to measure, so offBottom stays false
				// and the list sticks to the bottom.
				int numViews = getChildCount();
				if ( numViews > 0 ) {
				    // first check is whether we're on last view...
			    	    if ( getFirstVisiblePosition() + numViews != count ) {
			    		offBottom = true;
					setPositionInternal();
			    	    }
			    	    else {
			    		// bottom edge of last view
			    		int bot = getChildAt(numViews-1).getBottom();  // top screen offset
			    		int loc = getHeight() - getListPaddingBottom();   // bottom screen offset
			    		if ( bot > loc ) {
			    		    // bottom of bottom is off bottom!
			    		    offBottom = true;
					    setPositionInternal();
			    		}
			    	    }
				}
			    }
			} else {
			    // While scrolling or flinging, drop any saved top so a layout pass does not snap
			    // the list back mid-gesture.
			    offBottom = true;
			    topPos = -1;
			}
			
			if (scrollListener != null) {
			    scrollListener.onScrollStateChanged(view, scrollState);
			}
		    }
		}
		
		@Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    if ( !layingOut ) {
			if (scrollListener != null) {
			    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		    }
		}
	    });
    }

    /**
     * The caller's listener is never handed to super; doing so would replace the internal one and
     * stop offBottom and topPos tracking.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {

	// the parent's listener is set in init(); keep the caller's to forward to
	this.scrollListener = l;
    }
    
    /**
     * Bottom-sticking compares item ids through ViewInfo, so it only runs with an adapter of that
     * type.
     */
    public void setAdapter(ListAdapter adapter) {
	if ( adapter instanceof ViewInfo )
	    this.adapter = (ViewInfo)adapter;
	else
	    this.adapter = null;
	super.setAdapter(adapter);
    }
    
    /**
     * With makePrecise the current top is always saved. Otherwise it is saved only when the list
     * is not on its last item or that item is cut off; a fully visible bottom leaves topPos at -1
     * so the list keeps sticking to the bottom.
     */
    public void setPosition(boolean makePrecise) {
	// intelligently set list position per current state
	
	int numViews = this.getChildCount();
	if ( numViews > 0 ) {
	    if ( makePrecise ) {
		setPositionInternal();
	    } else {
		topPos = -1;
		int count = this.getCount();
		if ( count != 0 &&
			this. getFirstVisiblePosition() + numViews == count ) {
		    // bottom edge of last view
		    int bot = this.getChildAt(numViews-1).getBottom();  // top screen offset
		    int loc = this.getHeight() - this.getListPaddingBottom();   // bottom screen offset
		    if ( bot > loc ) {
			// we need to set as precise
			setPositionInternal();
		    }
		} else {
		    setPositionInternal();
		}
	    }
	}
    }
    
    private void setPositionInternal() {
	topPos = getFirstVisiblePosition();
	View topView = getChildAt(0);
	// The same formula is used in layoutChildren, so the saved and current offsets compare
	// directly.
	topViewTop = topView.getTop() - getListPaddingTop();
    }
    
    /**
     * -1 means no positioning. Any other value marks the list off bottom so layoutChildren
     * restores this item, flush with the top padding, instead of jumping to the bottom.
     */
    public void setPosition(int pos) {
	// set list position based on caller recommendation
	// set negative value to signal no positioning
	topPos = pos;
	topViewTop = 0;
	offBottom = pos != -1;  // use this to prevent unnecessary set offs to 'saved place' in layoutChildren
    }

    @Override
    protected void layoutChildren() {
	
	// Scroll callbacks fired by our own selection and offset changes are ignored until this is
	// cleared, so they cannot reset offBottom or topPos or reach the caller.
	layingOut = true;

	// While a finger is down the saved top is dropped so the layout follows the drag.
	if ( touching ) {
	    topPos = -1;
	    super.layoutChildren();
	} else {

	    int topSave = topPos;

	    // forget this part if caller set us to a specific position (and not bottom because of transcript mode)
	    if ( offBottom || topSave != -1 || getTranscriptMode() == 0 ) {

		// Restore path: the list is off bottom, has a saved top, or is not in transcript mode.
		super.layoutChildren();

		// post-layout, make sure we're in the right place
		int count = this.getCount();
		// topSave < count guards against an adapter that shrank since the position was saved.
		if ( count != 0 &&
		        topSave != -1 && 
		          topSave < count ) {
		    try {
			int numViews = this.getChildCount();
			if ( numViews > 0 ) {
			    
			    // get the current selection (top of list)
			    int firstVisPos = this.getFirstVisiblePosition();
			    // Selecting the item and laying out again brings it to the top; the selection is
			    // then cleared so only the position remains.
			    if ( firstVisPos != topSave ) {
				// we're off where we want to be, refire.
				super.setSelection(topSave);
				super.layoutChildren();
				super.setSelection(-1);
				// must get the NEW number of views
				numViews = this.getChildCount();
			    }

			    View topView = getChildAt(0);
			    // get the top of the selection relative to list (padding considerations)
			    int curTopViewTop = topView.getTop() - getListPaddingTop();
			    // E.g. saved topViewTop -20 and current 0 gives diffTop -20, moving every child up
			    // 20 px.
			    int diffTop = topViewTop - curTopViewTop;
			    if ( diffTop != 0 ) {
				// snap that top view to its saved place
				topView.offsetTopAndBottom(diffTop);

				// move the remaining children by the same offset
				for ( int i=1; i<numViews; i++ )
				    getChildAt(i).offsetTopAndBottom(diffTop);

				super.layoutChildren();
			    }
			}
		    } catch (Throwable t) {
			log.error(t);
		    }
		}
	    } else {
		if ( adapter != null ) {
    
		    int count = getCount();
		    boolean atBottomAlready = false;
		    long id = -1;
		    boolean checkBottom = false;
		    try {
    
			if (count > 0) {
			    int numViews = getChildCount();
    
			    if (numViews > 0) {
				int firstVisPos = getFirstVisiblePosition();
				// E.g. first visible 40, 10 children, count 50: the last item is on screen.
				atBottomAlready = firstVisPos + numViews == count;
				if ( atBottomAlready ) {
				    View lastView = getChildAt(numViews - 1);
				    // The id of the last shown item tells whether, after layout, only the size
				    // changed or new items arrived.
				    id = adapter.getId(lastView);
				    checkBottom = true;
				}
			    } else {
				// nothing laid out yet, so go to the bottom after layout
				checkBottom = true;
			    }
			}
    
			// call our parent layout, which should account for changes in size...
			super.layoutChildren();
    
			// since not specified, just leave be
			if (checkBottom) {
			    int numViews = getChildCount();
			    if (numViews > 0) {
				// see if on the new list we're at the bottom still, as guessed by our earlier look
				View lastView = getChildAt(numViews - 1);
    
				// see if we have the same last item
				if (atBottomAlready && adapter.getId(lastView) == id) {
				    // keep the last view at the bottom edge, but never over scroll
				    int bottom = lastView.getBottom();
				    int loc = getHeight() - getListPaddingBottom();
				    int diffBottom = loc - bottom;
				    // Negative means the last view hangs below the bottom padding. E.g. loc 800,
				    // bottom 830 shifts everything up 30. The top check keeps a view taller than
				    // the list from being pushed past its top.
				    if (diffBottom < 0) {
					int top = lastView.getTop();
					int scrollTop = getListPaddingTop();
					if ( top > scrollTop) {
					    // snap that last view to the bottom
					    lastView.offsetTopAndBottom(diffBottom);
    
					    // and offset all the rest accordingly
					    for (int i = numViews - 2; i >= 0; i--)
						getChildAt(i).offsetTopAndBottom(diffBottom);
					}
				    }
				} else {
				    // last item changed, jump to the bottom
				    super.setSelection(count - 1);
				    // Re-layout at the last item, then clear the selection so it is not left
				    // selected.
				    super.layoutChildren();
				    super.setSelection(-1);
				}
			    }
			}
		    } catch (Throwable e) {
			log.error(e);
		    }
		} else {
		    super.layoutChildren();
		}
	    }
	}

	layingOut = false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		
	if ( event.getAction() == MotionEvent.ACTION_DOWN )
	    touching = true;
	else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
	    touching = false;
	return super.onTouchEvent(event);
    }
    
    /**
     * Parcel order is offBottom as 0/1, then topPos, then topViewTop; the constructor must read in
     * the order writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {
	SavedState(Parcelable superState) {
	    super(superState);
        }

	private boolean offBottom;
	private int topPos, topViewTop;

        private SavedState(Parcel in) {
            super(in);
            offBottom = (in.readInt() != 0);
            topPos = in.readInt();
            topViewTop = in.readInt();
        }

        @Override
	public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(offBottom ? 1 : 0);
            out.writeInt(topPos);
            out.writeInt(topViewTop);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.offBottom = offBottom;
        ss.topPos = topPos;
        ss.topViewTop = topViewTop;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast only holds for state produced by onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

     // load the values from SavedState
        offBottom = ss.offBottom;
        topPos = ss.topPos;
        topViewTop = ss.topViewTop;

        // The restored position is applied on the next layout pass.
        requestLayout();
    }

}
