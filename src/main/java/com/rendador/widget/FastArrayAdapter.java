package com.rendador.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ArrayAdapter for long completion lists (thousands of artists or genres). The items are
 * lower-cased once here instead of on every keystroke, and the filter keeps the items that start
 * with the typed text, ignoring case.
 */
public class FastArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> items;
    private final String[] keys;
    private List<T> shown;
    private Filter filter;

    public FastArrayAdapter(Context context, int layout, List<T> items) {
        super(context, layout, items);
        this.items = items;
        int size = items.size();
        keys = new String[size];
        for (int i = 0; i < size; i++) {
            keys[i] = String.valueOf(items.get(i)).toLowerCase(Locale.getDefault());
        }
        shown = items;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getPosition(T item) {
        return shown.indexOf(item);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PrefixFilter();
        }
        return filter;
    }

    private class PrefixFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<T> found;
            if (constraint == null || constraint.length() == 0) {
                found = items;
            } else {
                String prefix = constraint.toString().toLowerCase(Locale.getDefault());
                found = new ArrayList<T>();
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].startsWith(prefix)) {
                        found.add(items.get(i));
                    }
                }
            }
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shown = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
