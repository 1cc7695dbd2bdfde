package com.rendador.external.android;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The tags of a server song from an &lt;mpx_info&gt; element: child elements artist, album, title,
 * genre, year, duration (seconds) and track_number. Missing or unreadable numbers are 0.
 */
public class MPXInfo {
    private String artist;
    private String album;
    private String title;
    private String genre;
    private int year;
    private long duration;
    private int trackNumber;

    public MPXInfo(Element elem) {
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = n.getNodeName();
            String text = n.getTextContent();
            text = text == null ? null : text.trim();
            if (name.equals("artist")) {
                artist = text;
            } else if (name.equals("album")) {
                album = text;
            } else if (name.equals("title")) {
                title = text;
            } else if (name.equals("genre")) {
                genre = text;
            } else if (name.equals("year")) {
                year = (int) number(text);
            } else if (name.equals("duration")) {
                duration = number(text);
            } else if (name.equals("track_number")) {
                trackNumber = (int) number(text);
            }
        }
    }

    private static long number(String s) {
        try {
            return (long) Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public int getYear() {
        return year;
    }

    public long getDuration() {
        return duration;
    }

    public int getTrackNumber() {
        return trackNumber;
    }
}
