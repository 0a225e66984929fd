/*
 * Counts how often each category name occurs in a list of raw category nodes. It returns a new
 * categories element with one category child per distinct name, whose weight attribute holds the
 * count. A value holding several space-separated names counts each name separately.
 */
package com.zalsanex.blaboum;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extension points for creating suggestions
 */
public class SuggestExtensions {
	protected static Logger logger = Logger.getLogger(SuggestExtensions.class);

	public static Node determineDisplayedCategories(NodeList rawCategories) {
		Element res = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document resDoc = builder.newDocument();
			res = resDoc.createElement("categories");
			resDoc.appendChild(res);
			
			for(int i = 0; i < rawCategories.getLength(); i++) {
				String currentCategory = rawCategories.item(i).getNodeValue();
				// if we have spaces, this means that we have
				// multiple categories in one field
				String[] subCategories = currentCategory.split(" ");
				for(int j = 0; j < subCategories.length; j++) {
					String category = subCategories[j];
					// The lookup searches the result built so far. The name is placed as-is inside
					// single quotes in the XPath expression.
					Element categoryElement =
							(Element) XMLHelper.xpathLookupNodes(
									res, 
									"//category[@name='" + category + "']")
									.item(0);
					if(categoryElement == null) {
						// category wasn't previously saved
						// we add it to a weight of 1
						Element newCategoryEl = resDoc.createElement("category");
						newCategoryEl.setAttribute("name", category);
						newCategoryEl.setAttribute("weight", "1");
						res.appendChild(newCategoryEl);
					}
					else {
						// category was already saved
						// we increase its weight by 1
						int weight = 
								Integer.parseInt(categoryElement.getAttribute("weight")) + 1;
						// The weight is stored as a string, so it is parsed and rewritten on each
						// repeat.
						categoryElement.setAttribute("weight", Integer.toString(weight));
					}
				}
			}
		} catch (ParserConfigurationException e) {
			logger.error(e.toString());
		} catch (XPathExpressionException e) {
			logger.error(e.toString());
		}
		// On a parser configuration or XPath error, the error is only logged. The result is then
		// null if the builder could not be created, or holds the categories counted so far.
		return res;
	}
}
