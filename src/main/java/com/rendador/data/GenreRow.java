/*
 * Plain holder for one genre's id, name and music track count (-1 when unknown).
 */
package com.rendador.data;

public class GenreRow {
	public long genreId;
	public String genre;
	public int number;
	
    public GenreRow(long genreId, String genre, int number) {
    	this.genreId = genreId;
        this.genre = genre;
        this.number = number;
    }

}
