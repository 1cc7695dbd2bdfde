/*
 * Lays genre tiles out two per list row, with a divider between them, and shows station counts.
 * Each list row is a horizontal LinearLayout whose children alternate tile, divider, tile. getView
 * builds or rebinds one row, and getViewAtPosition maps a genre position back to its tile,
 * counting header views, so background art and counts reach the right tile.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.rhapsody.data.Genre;
import com.rendador.ui.ListDataWorker;

import java.util.List;

public class GenreListAdapter extends GenreAdapter implements ListDataWorker.ListDataOwner
{
    /**
     * Tiles per row; the row, child index and count arithmetic all use it.
     */
    private static final int    COLUMNS               = 2;
    private final static boolean hasDivider = true;

    private final ListView      list;
    private final int           numHeaders;

    public GenreListAdapter(Activity activity, int layout, ListView list, List<Genre> genres, AdapterView.OnItemClickListener listener)
    {
        super(activity, layout, genres, listener, true);
        this.list = list;
        // The header count is read once here, so headers added afterwards are not counted by
        // getViewAtPosition.
        this.numHeaders = list.getHeaderViewsCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup l;
        if (convertView == null)
        {
            LinearLayout linLayout = new LinearLayout(activity);
            AbsListView.LayoutParams myParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            linLayout.setLayoutParams(myParams);
            linLayout.setClickable(false);
            l = linLayout;

            for (int i = 0; i < COLUMNS; i++)
            {
                if (i > 0 && hasDivider)
                    l.addView(getDivider());

                // For example, row 2 holds genre positions 4 and 5; a position at or past size is
                // bound as a blank placeholder.
                int pos = position * COLUMNS + i;

                View child = inflater.inflate(itemLayout, l, false);
                // Zero width with weight 1 gives each tile an equal share of the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                child.setLayoutParams(lp);
                setData(child);
                l.addView(child);

                bindView(pos, child, parent);
            }

        }
        else
        {
            l = (ViewGroup) convertView;

            // Columns sit at every other child, separated by dividers; the child count is not checked
            for (int i = 0; i * 2 < COLUMNS * 2; i++)
            {
                int pos = position * COLUMNS + i;
                
                // For tile 1 this is child 2, just past the divider.
                bindView(pos, l.getChildAt(i * 2), parent);
            }
        }

        return l;
    }

    private View getDivider()
    {
        ImageView divider = new ImageView(activity);
        Drawable lineDrawable = activity.getResources().getDrawable(RendaDorR.drawable.horiz_line);
        divider.setImageDrawable(lineDrawable);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        return divider;
    }
    
    @Override
    public int getCount()
    {
        // Rounds up: 5 genres give (4 / 2) + 1 = 3 rows, and zero genres give zero rows.
        return size == 0 ? 0 : ((size - 1) / COLUMNS) + 1;
    }

    @Override
    protected View getViewAtPosition(int pos)
    {
        View view = null;
        int rowNum = pos / COLUMNS;
        // Header views take the first list positions, so with one header, genre position 5 is on
        // list position 5 / 2 + 1 = 3.
        int adjustedPos = rowNum + numHeaders;
        int startRow = list.getFirstVisiblePosition();
        int endRow = list.getLastVisiblePosition();
        if (adjustedPos >= startRow && adjustedPos <= endRow)
        {
            View v = list.getChildAt(adjustedPos - startRow);
            ViewGroup g = (ViewGroup) v;

            // Within a row, the second tile sits after the divider, so position 5 maps to child (5
            // % 2) * 2 = 2.
            int arrayPos = (pos % COLUMNS) * (hasDivider ? 2 : 1);

            if (arrayPos < g.getChildCount())
                view = g.getChildAt(arrayPos);
        }

        return view;
    }

   }
