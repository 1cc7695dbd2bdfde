/*
 * Shows genre tiles in a gallery without station counts, and finds an on-screen tile for a
 * background update by offsetting from the first visible position. For example, with positions 3
 * to 7 visible, position 5 is child 2; positions outside that range give null.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.rendador.rhapsody.data.Genre;
import com.rendador.widget.Gallery;

import java.util.List;

public class GenreGalleryAdapter extends GenreAdapter
{
    private Gallery gallery;

    public GenreGalleryAdapter(Activity activity, int layout, Gallery gallery, List<Genre> genres, AdapterView.OnItemClickListener listener)
    {
        super(activity, layout, genres, listener, false);
        this.gallery = gallery;
    }

    @Override
    protected View getViewAtPosition(int pos)
    {
        View view = null;
        int start = gallery.getFirstVisiblePosition();
        if (pos >= start && pos <= gallery.getLastVisiblePosition())
            view = gallery.getChildAt(pos - start);

        return view;
    }
}
