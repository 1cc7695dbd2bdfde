package com.rendador.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * A view that shows the items of an adapter, as the galleries of the home and radio screens do.
 * Its listeners get the view itself, so one listener can serve several galleries.
 */
public interface GalleryAdapterView<T extends Adapter> {

    /**
     * The adapter item at the position, or null when there is none.
     */
    public Object getItemAtPosition(int position);

    public interface OnItemClickListener {
        void onItemClick(GalleryAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(GalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(GalleryAdapterView<?> parent);
    }
}
