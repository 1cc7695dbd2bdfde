package com.rendador.music;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Keys of a playable's metadata map, each tied to one column of the media store audio table.
 * Ids and numbers come back as Integer, the duration as Long (ms), everything else as String.
 */
public enum PlayableMetaType
{
    _ID(MediaStore.Audio.Media._ID, true),
    ARTIST(MediaStore.Audio.Media.ARTIST, false),
    ALBUM(MediaStore.Audio.Media.ALBUM, false),
    TITLE(MediaStore.Audio.Media.TITLE, false),
    DATA(MediaStore.Audio.Media.DATA, false),
    ARTIST_ID(MediaStore.Audio.Media.ARTIST_ID, true),
    ALBUM_ID(MediaStore.Audio.Media.ALBUM_ID, true),
    YEAR(MediaStore.Audio.Media.YEAR, true),
    TRACKNUM(MediaStore.Audio.Media.TRACK, true),
    DURATION(MediaStore.Audio.Media.DURATION, false);

    private static String[] columns;

    private final String column;
    private final boolean isInt;

    private PlayableMetaType(String column, boolean isInt)
    {
        this.column = column;
        this.isInt = isInt;
    }

    /** The projection for a media store query, one column per type in ordinal order. */
    public static synchronized String[] getQueryColumns()
    {
        if (columns == null)
        {
            PlayableMetaType[] types = values();
            columns = new String[types.length];
            for (int i = 0; i < types.length; i++)
            {
                columns[i] = types[i].column;
            }
        }
        return columns;
    }

    /** Reads this type's value from the current row of a cursor made with getQueryColumns(). */
    public Object getFromCursor(Cursor cursor)
    {
        int idx = cursor.getColumnIndexOrThrow(column);
        if (cursor.isNull(idx))
        {
            return null;
        }
        if (this == DURATION)
        {
            return Long.valueOf(cursor.getLong(idx));
        }
        if (isInt)
        {
            return Integer.valueOf(cursor.getInt(idx));
        }
        return cursor.getString(idx);
    }
}
