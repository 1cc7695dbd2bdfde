/*
 * Supplies the comparators that order station-list rows, each wrapping a Station taken from the
 * row's core data, by popularity, bitrate, genre or name, ascending or descending. Each constant
 * passes an anonymous comparator to the private constructor, and callers get it back through
 * getComparator. Apart from the two popularity orders, every order breaks ties by popularity,
 * highest first, whatever the main direction. A row whose core data is not a Station makes every
 * comparator throw ClassCastException.
 */
package com.rendador.radio;

import com.rendador.data.GenericColumnData;

import java.util.Comparator;

/**
 * An enum used to sort the content in the station list.
 */
enum SortOrder {
    /**
     * Compares by the difference of the two popularity values: 3 against 7 gives -4, so the less
     * popular station sorts first, and equal values stay tied.
     */
    PopularityAsc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    // The cast needs getCoreData to return a Station.
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    return st1.getPopularity() - st2.getPopularity();
	}
    }),
    BitrateAsc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    // Equal bitrates fall back to descending popularity, so of two 128 kbps stations with
	    // popularity 5 and 9, the one with 9 comes first.
	    int ret = st1.getBitRate() - st2.getBitRate();
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    }),
    GenreAsc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zouk" sorts
	    // before "jazz"; a null genre throws NullPointerException.
	    int ret = st1.getGenre().compareTo(st2.getGenre());
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    }),
    NameAsc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    int ret = st1.getName().compareTo(st2.getName());
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    }),
    PopularityDesc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    // The operands are swapped relative to PopularityAsc, so the most popular station comes
	    // first.
	    return st2.getPopularity() - st1.getPopularity();
	}
    }),
    BitrateDesc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    int ret = st2.getBitRate() - st1.getBitRate();
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    }),
    GenreDesc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    // Swapping the operands reverses only the genre order; the tiebreak below is still
	    // descending popularity, the same as in GenreAsc.
	    int ret = st2.getGenre().compareTo(st1.getGenre());
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    }),
    NameDesc(new Comparator<GenericColumnData>() {
	public int compare(GenericColumnData o1, GenericColumnData o2)
	{
	    Station st1 = (Station)o1.getCoreData();
	    Station st2 = (Station)o2.getCoreData();
	    int ret = st2.getName().compareTo(st1.getName());
	    if (ret == 0)
		ret = st2.getPopularity() - st1.getPopularity();
	    return ret;
	}
    });

    /**
     * Set once by the constructor; each constant holds exactly one comparator instance.
     */
    private Comparator<GenericColumnData> comparator;

    private SortOrder(Comparator<GenericColumnData> comparator)
    {
	this.comparator = comparator;
    }

    /**
     * Package-private, and returns the same instance on every call.
     */
    Comparator<GenericColumnData> getComparator()
    {
	return comparator;
    }

}// End enum SortOrder
