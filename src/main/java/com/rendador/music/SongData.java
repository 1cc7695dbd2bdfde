/*
 * Holds a song's id, artist, album and title, set once in the constructor; toString joins them
 * with " | " in the order id, artist, title, album.
 */
package com.rendador.music;

public class SongData {
  private int songId;
  private String artist;
  private String album;
  private String title;
  
  public SongData(int id, String art, String alb, String t){
    songId = id;
    artist = art;
    album = alb;
    title = t;
  }
  
  public int getSongId(){
    return songId;
  }
  public String getArtist(){
    return artist;
  }
  
  public String getAlbum(){
    return album;
  }
  
  public String getTitle(){
    return title;
  }
  
  /**
   * The album is appended after the title, not in constructor order.
   */
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append(songId);
    sb.append(" | ");
    sb.append(artist);
    sb.append(" | ");
    sb.append(title);
    sb.append(" | ");
    sb.append(album);
    return sb.toString();
  }
  
}
