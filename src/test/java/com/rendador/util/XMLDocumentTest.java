package com.rendador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class XMLDocumentTest {

    private static Document parse(String xml) throws Exception {
        return XMLDocument.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void goodDocument() throws Exception {
        Document doc = parse("<?xml version=\"1.0\"?>\n<data>\n  <anon>\n    <gsid> 12 </gsid>\n"
                + "    <name><![CDATA[A & B]]></name>\n  </anon>\n  <other/>\n  <anon><gsid>13</gsid></anon>\n</data>\n");
        Element root = doc.getDocumentElement();
        // indentation is gone: every child of an inner element is an element
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            assertEquals(Node.ELEMENT_NODE, n.getNodeType());
        }
        ArrayList<Element> anons = XMLDocument.getChildElements(root, "anon");
        assertEquals(2, anons.size());
        assertEquals(3, XMLDocument.getChildElements(root, null).size());
        assertEquals(" 12 ", XMLDocument.getTextContent(XMLDocument.getChildElement(anons.get(0), "gsid")));
        assertEquals("A & B", XMLDocument.getCdataContent(XMLDocument.getChildElement(anons.get(0), "name")));
        assertNull(XMLDocument.getChildElement(anons.get(1), "name"));
    }

    @Test
    public void brokenDocument() throws Exception {
        assertNull(parse("<result><state>1</state>"));
        assertNull(parse("<result>a</error>"));
        assertNull(parse(""));
    }
}
