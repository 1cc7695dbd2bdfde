/*
 * Turns an XML station directory into Station objects. The stream is parsed into a document, the
 * element children of its first top-level node are scanned, and each "station" element's
 * attributes become a Station. Only stations with media type audio/mpeg are returned.
 */
package com.rendador.shoutcast;

import com.rendador.util.XMLDocument;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StationParser implements IStationParser {
	
	private final static String TAG_STATION = "station";
	private final static String ATTR_NAME = "name";
	private final static String ATTR_ID = "id";
	private final static String ATTR_DESCRIPTION = "ct";
	private final static String ATTR_LISTENERCOUNT = "lc";
	private final static String ATTR_BITRATE = "br";
	private final static String ATTR_MEDIATYPE = "mt";
	private final static String ATTR_GENRE = "genre";
	
	/**
	 * Removes the member-station suffix from a name, allowing any spacing around the hyphen.
	 */
	private final static String SHOUTCAST_SUFFIX = "\\s*-\\s*a SHOUTcast\\.com member station";

	@Override
	public List<Station> convert(InputStream is) {
		List<Station> stations = null;
		Document doc = XMLDocument.getDocument(is);
		
		NodeList rootNodeList = doc.getChildNodes();
		int rootChildCount = rootNodeList.getLength();
		// A document with no top-level node returns null, not an empty list.
		if(rootChildCount > 0){
			NodeList nodeList = rootNodeList.item(0).getChildNodes();
			int count = nodeList.getLength();
			stations = new ArrayList<Station>(count);
			for (int index = 0; index < count;  index++) {
				if (!(nodeList.item(index) instanceof Element)) {
					continue;
				}
				Element element = (Element)nodeList.item(index);
				if (TAG_STATION.equals(element.getTagName())){
					
					String name = element.getAttribute(ATTR_NAME);
					if (name != null) {
						name = name.replaceAll(SHOUTCAST_SUFFIX, "");
					}
					// A missing or non-numeric id, lc or br attribute throws here and ends the
					// whole conversion, even for stations that would be filtered out below.
					long id = Long.parseLong(element.getAttribute(ATTR_ID));
					String description = element.getAttribute(ATTR_DESCRIPTION);
					long listenerCount = Long.parseLong(element.getAttribute(ATTR_LISTENERCOUNT));
					int bitRate = Integer.parseInt(element.getAttribute(ATTR_BITRATE));
					String mediaType = element.getAttribute(ATTR_MEDIATYPE);
					String genre = element.getAttribute(ATTR_GENRE);
					// Other media types are parsed and then skipped.
					if ("audio/mpeg".equals(mediaType)) {
						stations.add(new Station(name, mediaType, id, bitRate, genre, description, listenerCount));
					}
				}
			}
		}
		return stations;
	}

}
