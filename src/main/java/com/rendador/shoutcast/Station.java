/*
 * Holds one directory station and resolves its stream addresses. fetchUrls downloads a playlist
 * for the station id from a tune-in address built from an app property. The entry count there
 * decides whether entries are read, and each File/Title pair becomes a UrlData with the URL,
 * current and maximum connections and title. The result is kept for getUrls.
 */
package com.rendador.shoutcast;

import android.net.Uri;

import com.rendador.log.Logger;
import com.rendador.util.Web;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Station {
	
	/**
	 * The "ShoutcastUrl" property, or its default, is the base; the station id is appended to the
	 * query by fetchUrls.
	 */
	private static final String STATION_URL = com.rendador.RendadorAppProperties.getProperties()
		.getProperty("ShoutcastUrl", "http://yp.shoutcast.com/") + "sbin/tunein-station.pls?id=";
	private static final String NUMPAT = "numberofentries=(\\d+)";
	/**
	 * For "File1=X" followed by "Title1=(#1 - 12/500) Some Name", this gives url X, conns 12,
	 * maxConns 500 and title "Some Name". The File line must end in a bare newline, because "."
	 * stops at a carriage return.
	 */
	private static final String DATAPAT = "^File\\d+=(.*)\\nTitle\\d+=.* - (\\d+)/(\\d+)\\) (.*)$";
	
	private final static Logger log = Logger.getRootLogger();
	
	/**
	 * Compiled on the first fetch and shared by all stations.
	 */
	private static Pattern numPat = null;
	private static Pattern dataPat = null;
	
	private String name;
	private String mediaType;
	private long id;
	private int bitRate;
	private String genre;
	private String description;
	private long listenerCount;
	
	private ArrayList<UrlData> urls;
	
	public Station(String name, String mediaType, long id, int bitRate, String genre,
			String description, long listenerCount) {
		this.name = name;
		this.mediaType = mediaType;
		this.id = id;
		this.bitRate = bitRate;
		this.genre = genre;
		this.description = description;
		this.listenerCount = listenerCount;
	}
	
	public ArrayList<UrlData> fetchUrls() {
		// Reset first, so a failed fetch leaves getUrls returning null and not an earlier list.
		urls = null;
		String stationUrl = STATION_URL + id;
		Web.Response resp = Web.getWebContent(Uri.parse(stationUrl));
		if (resp.status != 200 || resp.content.length == 0) {
			return urls;
		}
		String list = null;
		try {
			list = new String(resp.content, "UTF-8");
			if (numPat == null) {
				numPat = Pattern.compile(NUMPAT);
				dataPat = Pattern.compile(DATAPAT, Pattern.MULTILINE);
			}

			Matcher nmatcher = numPat.matcher(list);
			// The entry count only needs to be positive and sets the list's initial capacity.
			// Entries are collected by the data pattern whatever the count says.
			if (nmatcher.find()) {
				int num = Integer.parseInt(nmatcher.group(1));
				if (num > 0) {
					ArrayList<UrlData> lurls = new ArrayList<Station.UrlData>(num);
					Matcher dmatcher = dataPat.matcher(list);
					while (dmatcher.find()) {
						String url = dmatcher.group(1);
						int conns = Integer.parseInt(dmatcher.group(2));
						int maxConns = Integer.parseInt(dmatcher.group(3));
						String title = dmatcher.group(4);
						lurls.add(new UrlData(url, title, conns, maxConns));
					}
					urls = lurls;
				}
			}
		} catch (Exception e) {
			if (Logger.shouldSelectivelyLog()) {
				log.error("Station.fetchUrls: data = " + list, e);
			}
		}

		return urls;
	}

	public String getName() {
		return name;
	}

	public String getMediaType() {
		return mediaType;
	}

	public long getId() {
		return id;
	}

	public int getBitRate() {
		return bitRate;
	}

	public String getGenre() {
		return genre;
	}

	public String getDescription() {
		return description;
	}

	public long getListenerCount() {
		return listenerCount;
	}
	
	public ArrayList<UrlData> getUrls() {
		return urls;
	}

	public static class UrlData {
		private String url;
		private String title;
		private int conns;
		private int maxConns;
		
		private UrlData(String url, String title, int conns, int maxConns) {
			this.url = url;
			this.title = title;
			this.conns = conns;
			this.maxConns = maxConns;
		}

		public String getUrl() {
			return url;
		}

		public String getTitle() {
			return title;
		}

		public int getConns() {
			return conns;
		}

		public int getMaxConns() {
			return maxConns;
		}
	}

}
