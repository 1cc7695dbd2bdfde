/*
 * Builds an album record from one XML element by matching each child's tag name. It reads the id,
 * the name and the date, decodes HTML entities in the overview, and turns the "anon" children of
 * images, songs and reviews into lists. Unrecognised tags are ignored, and a repeated tag
 * overwrites the earlier value. The id is checked in init before any field is set. getArtwork
 * serves the URL of the first image set's first image that reaches a requested size.
 */
package com.rendador.info;

import android.net.Uri;

import com.rendador.util.Util;
import com.rendador.util.XMLDocument;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.htmlparser.util.Translate;
import org.w3c.dom.Element;

public class AlbumInfo extends Info {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Stays -1 unless the element supplies it; init rejects negative values.
     */
    private int artistAlbumId;
    private String albumName;
    private Date date;
    private String overview;
    private ArrayList<ImageSet> images;
    private ArrayList<SongInfo> songs;
    private ArrayList<String> reviews;

    
    /**
     * Values are gathered into locals and handed to init, so no field is assigned until the id has
     * been validated.
     */
    public AlbumInfo(Element albumElem) throws InfoProviderException {
      int artistAlbumId = -1;
      String albumName = null;
      Date date = null;
      String overview = null;
      ArrayList<ImageSet> images = null;
      ArrayList<SongInfo> songs = null;
      ArrayList<String> reviews = null;

      ArrayList<Element> albumElems = XMLDocument.getChildElements(albumElem, null);
      for (Element albumElem0 : albumElems) {
        String name = albumElem0.getTagName();
        if (name.equals("artistalbum_id")) {
          artistAlbumId = Util.getInt(XMLDocument.getTextContent(albumElem0));
        }
        else if (name.equals("name")) {
          albumName = XMLDocument.getCdataContent(albumElem0);
        }
        else if (name.equals("date")) {
          // An unparseable date fails the whole album with code 5, while a missing date tag just
          // leaves date null.
          String val = XMLDocument.getTextContent(albumElem0);
          date = Util.getDate(val);
          if (date == null) {
            throw new InfoProviderException(5, "bad date format: " + val);
          }
        }
        else if (name.equals("overview")) {
          // Translate.decode turns HTML entities such as "&amp;" back into characters.
          overview = Translate.decode(XMLDocument.getCdataContent(albumElem0));
        }
        else if (name.equals("images")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(albumElem0, "anon");
          int num = arrayElems.size();
          // An empty list leaves the field null rather than empty, so callers must check for null.
          if (num > 0) {
            images = new ArrayList<ImageSet>(num);
            for (Element elem : arrayElems) {
              images.add(new ImageSet(elem));
            }
          }
        }
        else if (name.equals("songs")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(albumElem0, "anon");
          int num = arrayElems.size();
          if (num > 0) {
            songs = new ArrayList<SongInfo>(num);
            for (Element elem : arrayElems) {
              // Each child is passed whole to SongInfo, and a failure there ends construction of
              // this album.
              songs.add(new SongInfo(elem));
            }
          }
        }
        else if (name.equals("reviews")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(albumElem0, "anon");
          int num = arrayElems.size();
          if (num > 0) {
            reviews = new ArrayList<String>(num);
            for (Element elem : arrayElems) {
              reviews.add(XMLDocument.getTextContent(elem));
            }
          }
        }
      }
      init(artistAlbumId, albumName, date, overview, images, songs, reviews);
    }

    private void init(int artistAlbumId, String albumName, Date date, String overview,
        ArrayList<ImageSet> images, ArrayList<SongInfo> songs, ArrayList<String> reviews) throws InfoProviderException {
      // Zero is accepted; a missing artistalbum_id leaves -1 and is rejected with code 5.
      if (artistAlbumId < 0) {
        throw new InfoProviderException(5, "invalid artistAlbumId " + artistAlbumId);
      }
      this.artistAlbumId = artistAlbumId;
      this.albumName = albumName;
      this.date = date;
      this.overview = overview;
      this.images = images;
      this.songs = songs;
      this.reviews = reviews;
    }

    /**
     * Only the first image set is consulted. With widths 100 and 300 and a minSize of 200, the URL
     * of the 300-wide image is returned. The result is null when there are no image sets, no image
     * in that set qualifies, or its URL is null.
     */
    public Uri getArtwork(int minSize) {
      if (images == null || images.size() == 0) {
        return null;
      }
      ImageSet one = images.get(0);
      String url = one.getUrl(minSize);
      Uri ret = url == null ? null : Uri.parse(url);
      return ret;
    }

    public int getArtistAlbumId() {
      return artistAlbumId;
    }

    public void setArtistAlbumId(int artistAlbumId) {
      this.artistAlbumId = artistAlbumId;
    }

    public String getAlbumName() {
      return albumName;
    }

    public void setAlbumName(String albumName) {
      this.albumName = albumName;
    }

    public Date getDate() {
      return date;
    }

    public void setDate(Date date) {
      this.date = date;
    }

    public String getOverview() {
      return overview;
    }

    public void setOverview(String overview) {
      this.overview = overview;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ImageSet> getImages() {
      return images;
    }

    public void setImages(ArrayList<ImageSet> images) {
      this.images = images;
    }

    public ArrayList<SongInfo> getSongs() {
      return songs;
    }

    public void setSongs(ArrayList<SongInfo> songs) {
      this.songs = songs;
    }

    public ArrayList<String> getReviews() {
      return reviews;
    }

    public void setReviews(ArrayList<String> reviews) {
      this.reviews = reviews;
    }
  }
