/*
 * Builds an artist record from one XML element by matching each child's tag name. It reads the id,
 * the name and an entity-decoded overview, builds a Location from "origin", and turns the "anon"
 * children of albums, main images, other images and reviews into lists. Each album is parsed in
 * full by AlbumInfo, so one bad album, date or image set fails the whole artist. init checks the
 * id before any field is set. getImage takes the first qualifying image of the first main image
 * set.
 */
package com.rendador.info;

import com.rendador.external.android.Image;
import com.rendador.util.Util;
import com.rendador.util.XMLDocument;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.htmlparser.util.Translate;
import org.w3c.dom.Element;

public class ArtistInfo extends Info {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Stays -1 unless an artist_id tag supplies it; init then rejects it.
     */
    private int artistId;
    private String artistName;
    private String overview;
    private Location origin;
    private ArrayList<AlbumInfo> albums;
    private ArrayList<ImageSet> mainImages;
    private ArrayList<ImageSet> otherImages;
    private ArrayList<String> reviews;

    /**
     * Values go into locals first and reach the fields only through init after the id check;
     * unknown tags are skipped, and a repeated tag replaces the earlier value.
     */
    public ArtistInfo(Element artistElem) throws InfoProviderException {
      int artistId = -1;
      String artistName = null;
      String overview = null;
      Location origin = null;
      ArrayList<AlbumInfo> albums = null;
      ArrayList<ImageSet> mainImages = null;
      ArrayList<ImageSet> otherImages = null;
      ArrayList<String> reviews = null;

      ArrayList<Element> artistElems = XMLDocument.getChildElements(artistElem, null);
      for (Element artistElem0 : artistElems) {
        String name = artistElem0.getTagName();
        if (name.equals("artist_id")) {
          artistId = Util.getInt(XMLDocument.getTextContent(artistElem0));
        }
        else if (name.equals("name")) {
          artistName = XMLDocument.getCdataContent(artistElem0);
        }
        else if (name.equals("overview")) {
          // Entities such as "&amp;" are decoded to plain characters.
          overview = Translate.decode(XMLDocument.getCdataContent(artistElem0));
        }
        else if (name.equals("origin")) {
          // The whole origin element is handed to Location, which reads its own children.
          origin = new Location(artistElem0);
        }
        else if (name.equals("albums")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(artistElem0, "anon");
          int num = arrayElems.size();
          // An empty albums element leaves albums null rather than an empty list.
          if (num > 0) {
            albums = new ArrayList<AlbumInfo>(num);
            for (Element elem : arrayElems) {
              // Each child album is validated on its own, so an album without a valid
              // artistalbum_id aborts this constructor too.
              albums.add(new AlbumInfo(elem));
            }
          }
        }
        else if (name.equals("mainImages")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(artistElem0, "anon");
          int num = arrayElems.size();
          if (num > 0) {
            // Main and other images are parsed the same way into separate lists; only mainImages
            // feeds getImage.
            mainImages = new ArrayList<ImageSet>(num);
            for (Element elem : arrayElems) {
              mainImages.add(new ImageSet(elem));
            }
          }
        }
        else if (name.equals("otherImages")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(artistElem0, "anon");
          int num = arrayElems.size();
          if (num > 0) {
            otherImages = new ArrayList<ImageSet>(num);
            for (Element elem : arrayElems) {
              otherImages.add(new ImageSet(elem));
            }
          }
        }
        else if (name.equals("reviews")) {
          ArrayList<Element> arrayElems = XMLDocument.getChildElements(artistElem0, "anon");
          int num = arrayElems.size();
          if (num > 0) {
            reviews = new ArrayList<String>(num);
            for (Element elem : arrayElems) {
              reviews.add(XMLDocument.getTextContent(elem));
            }
          }
        }
      }
      init(artistId, artistName, overview, origin, albums, mainImages, otherImages, reviews);
    }
    private void init(int artistId, String artistName, String overview, Location origin,
        ArrayList<AlbumInfo> albums, ArrayList<ImageSet> mainImages, ArrayList<ImageSet> otherImages,
        ArrayList<String> reviews) throws InfoProviderException {
      // Zero passes; only a negative id, including the default -1, is rejected with code 5.
      if (artistId < 0) {
        throw new InfoProviderException(5, "invalid artistId " + artistId);
      }
      this.artistId = artistId;
      this.artistName = artistName;
      this.overview = overview;
      this.origin = origin;
      this.albums = albums;
      this.mainImages = mainImages;
      this.otherImages = otherImages;
      this.reviews = reviews;
    }

    public int getArtistId() {
      return artistId;
    }

    public void setArtistId(int artistId) {
      this.artistId = artistId;
    }

    public String getArtistName() {
      return artistName;
    }

    public void setArtistName(String artistName) {
      this.artistName = artistName;
    }

    public String getOverview() {
      return overview;
    }

    public void setOverview(String overview) {
      this.overview = overview;
    }

    public Location getOrigin() {
      return origin;
    }

    public void setOrigin(Location origin) {
      this.origin = origin;
    }

    public ArrayList<AlbumInfo> getAlbums() {
      return albums;
    }

    public void setAlbums(ArrayList<AlbumInfo> albums) {
      this.albums = albums;
    }

    public ArrayList<ImageSet> getMainImages() {
      return mainImages;
    }

    public void setMainImages(ArrayList<ImageSet> mainImages) {
      this.mainImages = mainImages;
    }

    public ArrayList<ImageSet> getOtherImages() {
      return otherImages;
    }

    public void setOtherImages(ArrayList<ImageSet> otherImages) {
      this.otherImages = otherImages;
    }

    /**
     * Like the other getters, this returns the stored list itself.
     */
    public ArrayList<String> getReviews() {
      return reviews;
    }

    public void setReviews(ArrayList<String> reviews) {
      this.reviews = reviews;
    }

    /**
     * Only the first main image set is searched. It yields the narrowest image whose width or
     * height reaches minSize, or null when there are no main images or none qualifies.
     */
    public Image getImage(int minSize) {
      if (mainImages == null || mainImages.size() == 0) {
        return null;
      }
      ImageSet one = mainImages.get(0);
      Image im = one.getImage(minSize);
      return im;
    }

}
