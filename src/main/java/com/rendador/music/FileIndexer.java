package com.rendador.music;

import android.database.Cursor;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

/**
 * Fast-scroll sections over a cursor of file names. Mode 0 is a list sorted by name ascending,
 * mode 1 one sorted descending (the alphabet then runs backwards too). Positions found are
 * cached until the cursor changes.
 */
public class FileIndexer implements SectionIndexer
{
    private Cursor cursor;
    private final int column;
    private final boolean descending;
    private final String[] sections;
    private final Collator collator;
    private final SparseIntArray positions = new SparseIntArray();

    public FileIndexer(Cursor cursor, int column, CharSequence alphabet, int mode)
    {
        this.cursor = cursor;
        this.column = column;
        this.descending = (mode == 1);
        sections = new String[alphabet.length()];
        for (int i = 0; i < sections.length; i++)
        {
            sections[i] = Character.toString(alphabet.charAt(i));
        }
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
    }

    public void setCursor(Cursor cursor)
    {
        this.cursor = cursor;
        positions.clear();
    }

    public Object[] getSections()
    {
        return sections;
    }

    /** The first row whose name comes at or after the section letter in the list's order. */
    public int getPositionForSection(int section)
    {
        Cursor c = cursor;
        if (c == null || sections.length == 0)
        {
            return 0;
        }
        if (section <= 0)
        {
            return 0;
        }
        if (section >= sections.length)
        {
            section = sections.length - 1;
        }
        int cached = positions.get(section, -1);
        if (cached >= 0)
        {
            return cached;
        }
        int count = c.getCount();
        int saved = c.getPosition();
        String letter = sections[section];
        int pos = count;
        for (int i = 0; i < count; i++)
        {
            if (!c.moveToPosition(i))
            {
                break;
            }
            int cmp = compare(c.getString(column), letter);
            if (descending ? cmp <= 0 : cmp >= 0)
            {
                pos = i;
                break;
            }
        }
        c.moveToPosition(saved);
        positions.put(section, pos);
        return pos;
    }

    /** The last section whose first row is at or before the position. */
    public int getSectionForPosition(int position)
    {
        int found = 0;
        for (int s = 1; s < sections.length; s++)
        {
            if (getPositionForSection(s) <= position)
            {
                found = s;
            }
            else
            {
                break;
            }
        }
        return found;
    }

    /** Compares the first letter of a name with a section letter. */
    private int compare(String name, String letter)
    {
        String first = (name == null || name.length() == 0) ? " " : name.substring(0, 1);
        return collator.compare(first, letter);
    }
}
