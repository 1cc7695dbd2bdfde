/*
 * Holds the images parsed from the "anon" children of one element, sorted by ascending width. A
 * parse failure is wrapped as code 5, and an element with no images is rejected. getImage scans
 * from the narrowest image and returns the first one that is wide or tall enough, and getUrl
 * returns that image's URL.
 */
package com.rendador.info;

import com.rendador.external.android.Image;
import com.rendador.util.XMLDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;

public class ImageSet {
    // orders images by ascending width
    private static final Comparator<Image> imageComp = new Comparator<Image>() {
      public int compare(final Image im1, final Image im2) {
        // Negative when im1 is narrower, so sorting puts narrower images first.
        return im1.getWidth() - im2.getWidth();
      }
    };

    private ArrayList<Image> images;

    public ImageSet(Element imageElem) throws InfoProviderException {
      ArrayList<Image> images = null;

      ArrayList<Element> imageElems = XMLDocument.getChildElements(imageElem, "anon");
      int num = imageElems.size();
      if (num > 0) {
        images = new ArrayList<Image>(num);
        for (Element elem : imageElems) {
          try {
            images.add(new Image(elem));
          }
          catch (Exception e) {
            // The original exception is kept as the cause.
            throw new InfoProviderException(5, "error creating image", e);
          }
        }
      }
      init(images);
    }

    private void init(ArrayList<Image> images) throws InfoProviderException {
      // No "anon" children leaves the list null, which is rejected, so an ImageSet built here
      // always has at least one image.
      if (images == null) {
        throw new InfoProviderException(5, "null image list");
      }
      this.images = images;
      Collections.sort(this.images, imageComp);
    }

    /**
     * Scanning is in width order, but either side may qualify. With a 100×400 image and a 300×300
     * image and a minSize of 200, the 100-wide image is returned, since its height is 400. Returns
     * null when none qualifies.
     */
    public Image getImage(int minSize) {
      Image ret = null;
      for (Image im : images) {
        if (im.getWidth() >= minSize || im.getHeight() >= minSize) {
          ret = im;
          break;
        }
      }
      return ret;
    }

    public String getUrl(int minSize) {
      Image im = getImage(minSize);
      String url = im == null ? null : im.getUrl();
      return url;
    }

    public ArrayList<Image> getImages() {
      return images;
    }

    /**
     * Stores the list as given, without the sort that init applies.
     */
    public void setImages(ArrayList<Image> images) {
      this.images = images;
    }
  }
