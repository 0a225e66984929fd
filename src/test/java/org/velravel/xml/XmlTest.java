/*
 * Checks XMLHelper and XMLObject on small inline documents. The tests cover an XPath extension
 * function, an XSLT run with a named parameter, and the same run over a source that copies what it
 * reads. Two more check HTML parsed into XHTML and XMLObject's lookup, grouping and searching.
 * Each test stands alone; the transform test writes files to a temp directory and deletes it at
 * the end.
 */
package org.velravel.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.transform.dom.DOMSource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.ns.NamespaceHelper;
import org.velravel.tests.TeeStreamSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XPath with the project's functions, transforms with parameters, HTML read as XML, XML objects.
 */
public class XmlTest {

	@Test
	public void xpathFormatsDatesWithDateDMY() throws Exception {
		NamespaceHelper nh = new NamespaceHelper();
		// The function namespace must be bound to a prefix for f:dateDMY to resolve; it gives
		// day/month/two-digit year.
		nh.associate("f", "http://velravel.org/ns/xpath/functions");
		Document doc = XMLHelper.parse("<a date='2011-07-14T10:20:30'/>");
		assertEquals("14/07/11", XMLHelper.xpathLookupValue2(nh, doc, "f:dateDMY(/a/@date)"));
	}

	@Test
	public void transformPassesParameters() throws Exception {
		File xsl = new File(TestData.tempDir(), "hello.xsl");
		FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:param name='greeting'/>"
				+ "<xsl:template match='/'><xsl:value-of select=\"concat($greeting, ' ', /a/@name)\"/></xsl:template></xsl:stylesheet>", "UTF-8");
		Document doc = XMLHelper.parse("<a name='world'/>");
		// Map keys bind by name to the stylesheet's xsl:param.
		assertEquals("Hello world", XMLHelper.transform2String(xsl, new DOMSource(doc),
				Collections.<String, Object> singletonMap("greeting", "Hello")));
		// a file's source that keeps a copy of what is read
		File in = new File(xsl.getParentFile(), "in.xml");
		FileUtils.writeStringToFile(in, "<a name='tee'/>", "UTF-8");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		assertEquals("Hello tee", XMLHelper.transform2String(xsl, new TeeStreamSource(in, copy),
				Collections.<String, Object> singletonMap("greeting", "Hello")));
		// The copy equals the file byte for byte, so the source copies raw input rather than
		// reserializing it.
		assertEquals("<a name='tee'/>", copy.toString("UTF-8"));
		FileUtils.deleteQuietly(xsl.getParentFile());
	}

	@Test
	public void htmlReadsAsXhtml() throws Exception {
		String xml = XMLHelper.serialize(XMLHelper.html2Source(new ByteArrayInputStream("<p>one<br>two".getBytes("UTF-8"))));
		// The unclosed paragraph gets closed, elements land in the XHTML namespace, and br gains a
		// clear="none" attribute.
		assertTrue(xml, xml.contains("xmlns=\"http://www.w3.org/1999/xhtml\"") && xml.contains("<p>one<br clear=\"none\"/>two</p>"));
	}

	@Test
	public void objectsSearchAndGroup() throws Exception {
		XMLObject a = new XMLObject("<oml:object xmlns:oml='http://velravel.org/ns/200905/VelraVel' oml:name='a'><b/></oml:object>");
		assertEquals("a", a.findValue(new NamespaceHelper(), "/oml:object/@oml:name"));
		assertEquals("b", a.findFirstElement(new NamespaceHelper(), "//node()[not(self::oml:object)]").getLocalName());
		// Grouping wraps the objects under an oml:object-list root, which the search below relies
		// on.
		XMLObject list = XMLObject.group(Arrays.asList(a, new XMLObject("<c/>")));
		assertEquals(2, list.search(new NamespaceHelper(), "/oml:object-list/*").getLength());
		// an element of another document stays in it
		Document doc = XMLHelper.parse("<list><b/></list>");
		XMLObject b = new XMLObject((Element) doc.getDocumentElement().getFirstChild());
		// Searching twice shows the search can be repeated, and the count after it shows the
		// element was neither moved nor duplicated.
		for (int i = 0; i < 2; i++)
			assertEquals(1, b.search(new NamespaceHelper(), "/b").getLength());
		assertEquals(1, doc.getElementsByTagName("b").getLength());
	}
}
