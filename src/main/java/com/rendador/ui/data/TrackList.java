package com.rendador.ui.data;

import com.rendador.external.android.MPXInfo;
import com.rendador.external.android.SongSpec;
import com.rendador.log.Logger;
import com.rendador.util.Util;
import com.rendador.util.XMLDocument;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

@SuppressWarnings("serial")
public class TrackList extends ArrayList<Track> {
	private static final Logger log = Logger.getRootLogger();

	/**
	 * Constructs an empty list with an initial capacity of ten.
	 */
	public TrackList() {
		super();
	}

	/**
	 * Constructs an empty list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the list.
	 * @throws IllegalArgumentException
	 *             if the specified initial capacity is negative
	 */
	public TrackList(final int initialCapacity) {
		super(initialCapacity);
	}

	public TrackList(final List<Track> tracks) {
		super(tracks);
	}

	/**
	 * Constructs a <tt>TrackList</tt> from a <tt>JSONArray</tt>.
	 * <p>
	 * If <tt>flat</tt> is true then each element of the array is a track
	 * object.
	 * <p>
	 * If <tt>flat</tt> is false then each element is an artist object with a
	 * name, a trackcount and an array of albums; each album has a name, an
	 * optional year, optional images and an array of tracks.
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public TrackList(final JSONArray json, final boolean flat, final String idKey, final Source source)
			throws JSONException {
		// A null array yields an empty list.
		if (json != null) {
			if (flat) {
				int sz = json.length();
				ensureCapacity(sz);
				for (int i = 0; i < sz; i++) {
					// Each element must be a JSON object, otherwise the cast throws
					// ClassCastException.
					JSONObject track = (JSONObject) json.get(i);
					add(Track.get(track, idKey, source));
				}
			} else {
				int nbrArtists = json.length();
				for (int i = 0; i < nbrArtists; i++) {
					JSONObject artist = (JSONObject) json.get(i);
					String artistName = artist.getString("name");
					JSONArray albums = artist.optJSONArray("albums");
					if (null != albums) {
						// "trackcount" is required when albums are present and is used only as a
						// capacity hint.
						int nbrTracks = artist.getInt("trackcount");
						ensureCapacity(nbrTracks);
						int nbrAlbums = albums.length();
						for (int j = 0; j < nbrAlbums; j++) {
							JSONObject album = (JSONObject) albums.get(j);
							JSONArray tracks = album.optJSONArray("tracks");
							if (null != tracks) {
								String albumName = album.getString("name");
								int year = album.optInt("year");
								JSONArray images = album.optJSONArray("images");

								int sz = tracks.length();
								for (int k = 0; k < sz; k++) {
									JSONObject track = (JSONObject) tracks.get(k);
									// Artist name, album name, year and images come from the
									// enclosing artist and album objects.
									add(Track.get(track, artistName, albumName, year, images, idKey));
								}
							} else {
								// Albums without a track array are logged and skipped.
								log.error("CoreTrackList.ctor: album with no tracks: " + json);
							}
						}
					} else {
						// Artists without an album array are logged and skipped.
						log.error("CoreTrackList.ctor: artist with no albums: " + json);
					}
				}
			}
		}
	}

	/**
	 * Constructs a <tt>TrackList</tt> from a <tt>gettracks</tt> query.
	 * 
	 * @param list
	 *            list of XML DOM track elements from a <tt>gettracks</tt> query
	 */
	public TrackList(final ArrayList<Element> list) {
		// Each element yields one track. Unknown child tags are ignored, and a repeated tag keeps
		// its last value.
		for (Element trackElem : list) {
			// -1 remains when the element has no gsid child.
			long gsid = -1L;
			String audition_url = null;
			String purchase_url = null;
			String img_url = null;

			MPXInfo mpxInfo = null;
			for (Element e : XMLDocument.getChildElements(trackElem, null)) {
				String elname = e.getTagName();
				if (elname.equals("gsid")) {
					gsid = Util.getLong(XMLDocument.getTextContent(e));
				} else if (elname.equals("audition_url")) {
					audition_url = XMLDocument.getTextContent(e);
				} else if (elname.equals("purchase_url")) {
					purchase_url = XMLDocument.getTextContent(e);
				} else if (elname.equals("image_url")) {
					img_url = XMLDocument.getTextContent(e);
				} else if (elname.equals("mpx_info")) {
					mpxInfo = new MPXInfo(e);
				}
			}
			add(new Track(new SongSpec(gsid, audition_url, purchase_url, img_url, mpxInfo)));
		}
	}

	/**
	 * Extracts identifiers (GSIDs) of all tracks in a list.
	 * 
	 * @param tracks
	 *            the tracks for which to extract identifiers.
	 * @return track identifiers (GSIDs).
	 */
	public static List<Long> getIds(final List<Track> tracks) {
		// Locks the list itself, so callers that lock it while changing it get a consistent copy
		// of ids.
		synchronized (tracks) {
			List<Long> ids = new ArrayList<Long>(tracks.size());
			for (Track t : tracks) {
				ids.add(t.getGsid());
			}
			return ids;
		}
	}

}
