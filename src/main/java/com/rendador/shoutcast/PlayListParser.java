package com.rendador.shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a .pls station playlist (as served by the ShoutCast tune-in URL): one entry per "FileN="
 * line, ordered by N. Returns null when the stream holds no entry or cannot be read.
 */
public class PlayListParser implements IPlayListParser {

	private static final Pattern FILE_PAT = Pattern.compile("^File(\\d+)=(.+)$", Pattern.CASE_INSENSITIVE);

	public List<PlayListEntry> parse(InputStream is) {
		Map<Integer, PlayListEntry> entries = new TreeMap<Integer, PlayListEntry>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = FILE_PAT.matcher(line.trim());
				if (m.matches()) {
					entries.put(Integer.valueOf(m.group(1)), new PlayListEntry(m.group(2).trim()));
				}
			}
		} catch (IOException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
		return entries.isEmpty() ? null : new ArrayList<PlayListEntry>(entries.values());
	}
}
