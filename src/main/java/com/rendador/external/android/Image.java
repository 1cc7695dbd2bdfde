package com.rendador.external.android;

import android.os.Parcel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One picture: its url and size in pixels (0 when unknown). Read from a server &lt;anon&gt;
 * element whose children (or attributes) are url, width and height, or from a parcel.
 */
public class Image {
    private final int width;
    private final int height;
    private final String url;

    public Image(int width, int height, String url) {
        this.width = width;
        this.height = height;
        this.url = url;
    }

    public Image(Element elem) {
        String u = elem.getAttribute("url");
        String w = elem.getAttribute("width");
        String h = elem.getAttribute("height");
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String text = n.getTextContent() == null ? "" : n.getTextContent().trim();
            if (n.getNodeName().equals("url")) {
                u = text;
            } else if (n.getNodeName().equals("width")) {
                w = text;
            } else if (n.getNodeName().equals("height")) {
                h = text;
            }
        }
        if (u == null || u.length() == 0) {
            throw new IllegalArgumentException("image without url");
        }
        this.url = u;
        this.width = toInt(w);
        this.height = toInt(h);
    }

    public Image(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
