package com.rendador.util;

import android.net.Uri;

import com.rendador.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the XML the servers send. Documents come back without the white-space-only
 * text between elements, so the children of an element are its elements and its real text.
 */
public class XMLDocument {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Fetches url (Web.getWebContent with the given overall timeout and number of tries) and
     * parses the body. Null when the answer is not HTTP 200 or the body is not well-formed XML.
     */
    public static Document getDocument(String url, int timeout, int retries) {
        Web.Response resp = Web.getWebContent(Uri.parse(url), timeout, retries);
        if (resp.status != 200 || resp.content == null) {
            log.warn("XMLDocument.getDocument: status " + resp.status + " for " + url);
            return null;
        }
        return getDocument(new ByteArrayInputStream(resp.content));
    }

    /**
     * Parses the stream (the caller closes it). Null when it is not well-formed XML.
     */
    public static Document getDocument(InputStream is) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setCoalescing(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            removeBlankText(doc.getDocumentElement());
            return doc;
        } catch (Exception e) {
            log.error("XMLDocument.getDocument: not parsed:", e);
            return null;
        }
    }

    /**
     * The child elements of parent named name, in document order; every child element when name
     * is null. Never null.
     */
    public static ArrayList<Element> getChildElements(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    /**
     * The first child element of parent named name, or null.
     */
    public static Element getChildElement(Element parent, String name) {
        ArrayList<Element> list = getChildElements(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All text inside the element, CDATA included; null for a null element.
     */
    public static String getTextContent(Element elem) {
        return elem == null ? null : elem.getTextContent();
    }

    /**
     * The text of the element's CDATA sections, joined; the plain text content when it has none.
     */
    public static String getCdataContent(Element elem) {
        if (elem == null) {
            return null;
        }
        StringBuilder sb = null;
        NodeList children = elem.getChildNodes();
        for (int i = 0, n = children.getLength(); i < n; i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(((CDATASection) child).getData());
            }
        }
        return sb != null ? sb.toString() : elem.getTextContent();
    }

    /**
     * Drops text nodes that hold only white space from every element that also has element
     * children (indentation), leaving the text of leaf elements as it is.
     */
    private static void removeBlankText(Element elem) {
        if (elem == null) {
            return;
        }
        boolean hasElements = false;
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                removeBlankText((Element) n);
            }
        }
        if (hasElements) {
            Node n = elem.getFirstChild();
            while (n != null) {
                Node next = n.getNextSibling();
                if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
                    elem.removeChild(n);
                }
                n = next;
            }
        }
    }
}
