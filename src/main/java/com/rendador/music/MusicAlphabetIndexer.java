package com.rendador.music;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * Fast-scroll sections for a list sorted by one text column, one section per letter of the
 * alphabet string (R.string.fast_scroll_alphabet).
 */
public class MusicAlphabetIndexer extends AlphabetIndexer
{
    public MusicAlphabetIndexer(Cursor cursor, int sortedColumnIndex, String alphabet)
    {
        super(cursor, sortedColumnIndex, alphabet);
    }
}
