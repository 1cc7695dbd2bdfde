package com.rendador.data;

import android.view.View;

/**
 * Lets a list map one of its child views back to the id of the item shown in it, so
 * RendaDorListView can tell whether its last visible item is still the same after a layout pass.
 */
public interface ViewInfo {
    /**
     * Returns the id of the item the view shows, or -1 when the view shows none.
     */
    public long getId(View view);
}
