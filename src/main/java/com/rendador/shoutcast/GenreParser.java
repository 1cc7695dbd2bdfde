/*
 * Turns an XML stream into Genre objects. The stream is parsed into a DOM, and the document's
 * first child is taken as the root. Each direct child element of that root whose tag equals
 * TAG_STATION yields one Genre, built from its name attribute.
 */
package com.rendador.shoutcast;

import com.rendador.util.XMLDocument;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenreParser implements IGenreParser{

	private static final String TAG_STATION = "genre";

	private static final String ATTR_NAME = "name";
	
	public GenreParser() {
	}
	public List<Genre> convert(InputStream is) {
		List<Genre> genre = null;

		Document doc = XMLDocument.getDocument(is);
		NodeList rootNodeList = doc.getChildNodes();
		int rootChildCount = rootNodeList.getLength();
		// Returns null when the document has no children at all, and an empty list when the root
		// has no matching elements.
		if(rootChildCount>0){
			NodeList nodeList = rootNodeList.item(0).getChildNodes();
			int count = nodeList.getLength();
			// The capacity counts every child node, text nodes included, so it can exceed the
			// number of genres added.
			genre = new ArrayList<Genre>(count);

			for(int index = 0; index<count; ++index){
				// Whitespace text, comments and other non-element nodes are skipped before the
				// cast.
				if(!(nodeList.item(index) instanceof Element)){
					continue;
				}
				Element element = (Element) nodeList.item(index);
				String tagName = element.getTagName();
				if(TAG_STATION.equals(tagName)){

					String name = element.getAttribute(ATTR_NAME);
					
					Genre g = new Genre(name);
					genre.add(g);
				}
			}
		}
		return genre;
	}
}
