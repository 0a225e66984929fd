/*
 * Fills a fixed SVG template, loaded through the resource manager, with text taken from the object
 * by XPath, and writes the result to the output file. Each entry of vars pairs an element id in
 * the template with an XPath evaluated against the object, using the prefixes registered in nh.
 * setResourceManager must be called before generateThumbnail. compatibleFor accepts an object only
 * when its category equals the memory category URI and its memory:type contains "first".
 */
package com.zalsanex.thumbnailing;

import com.zalsanex.util.ResourceAccessException;
import com.zalsanex.util.ResourceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a pretty basic text-based thumbnailer, filling an SVG template with values
 * looked up in the object.
 */
public class SvgTemplateThumbnailer implements ThumbnailGenerator {

    static Logger logger = Logger.getLogger(SvgTemplateThumbnailer.class); 

    /**
     * Registers the "memory" and "oxf" prefixes that the vars expressions and compatibleFor rely
     * on.
     */
    NamespaceHelper nh = new NamespaceHelper() {{
		associate("memory", "http://109lab.com/ns/categories/content/memory");
		associate("oxf", "http://velravel.org/ns/xpath/functions");
    }};

	ResourceManager resManager;

	public void setResourceManager(ResourceManager resManager) {
		this.resManager = resManager; 
	}
   
    public static HashMap<String, String> vars = new HashMap<String, String>() {{
    	put("kidName", "memory:notebooks/oml:reference[@oml:rel='com.109lab.predicates.memory.concerns']/@oml:title");
    	put("memorySubtype", "@oml:title");
    	put("memoryDate", "oxf:dateDMY(@dc:temporal)");
    }};

    /**
     * Fills the elements of the template whose id matches a variable name with the value
     * of that variable's XPath, evaluated against the object.
     */
	public String generateThumbnail(String collection, Element object, File outputFile) throws ThumbnailerException {
		try {
			String template = "http://thumbnail-templates.example/thumbnails/first.svg";
			Document svgTemplateDoc = resManager.getResourceAsDocument(template);
		    logger.info("Using template '"+ template +"' to generate thumbnail for "+
		    			object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id"));
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				String varName = entry.getKey();
				// Only the first element carrying the id is filled; further duplicates keep their
				// template text.
				Element targetElement = (Element) XMLHelper.xpathLookupFirstNode(nh, svgTemplateDoc, "//*[@id='"+ varName +"']");
				if (targetElement != null) {
					try {
						// Clears the placeholder content so the value replaces it instead of being
						// appended to it.
						XMLHelper.removeAllChildren(targetElement);
						String xpath = entry.getValue();
						String value = XMLHelper.xpathLookupValue2(nh, object, xpath);
						XMLHelper.appendText(targetElement, value);
					}
					catch (Exception e) {
				    	// The element was already emptied, so a failed lookup leaves it blank
				    	// while the other variables are still filled.
				    	logger.warn("Error looking up variable '"+ varName +"'");
					}
				}
				else
					logger.warn("Missing '"+ varName +"' in template");
			}
			// Written only after every variable has been tried; the returned name is what
			// ThumbnailerBean passes to createMetaDataDocument.
			XMLHelper.serialize(svgTemplateDoc, outputFile);
			return "original.svg";
		} catch (XPathExpressionException e) {
			throw new ThumbnailerException(e);
		} catch (XMLException e) {
			throw new ThumbnailerException(e);
		} catch (ResourceAccessException e) {
			throw new ThumbnailerException(e);
		} 
	}

	public boolean compatibleFor(Element object) {
		String objectType;
		try {
			objectType = XMLHelper.xpathLookupValue(nh, object, "@oml:category");
			if (!"http://109lab.com/ns/categories/content/memory".equals(objectType))
				return false;

			String memType = XMLHelper.xpathLookupValue(nh, object, "@memory:type");
			// Substring match: a type of "firstSteps" passes and "second" fails; a null type
			// throws here and the catch returns false.
			if (memType.indexOf("first") < 0)
				return false;

			return true;
		}
		catch (Exception e) {
			return false; // not compatible
		}
	}

}
