package org.velravel.xml;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.velravel.util.Misc;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// simple date format (of ISO date ) day-month-year
class DMYDate implements XPathFunction {

	@Override
	public Object evaluate(List args) throws XPathFunctionException {
		// Watch out : may be provided with a node or a nodeset !
		Object arg0 = args.get(0);
		String value = null;
		if (arg0 instanceof Node) {
			value = ((Node) arg0).getNodeValue();
		}
		else if (arg0 instanceof NodeList) {
			NodeList nl = (NodeList) arg0;
			if (nl.getLength()>0) {
				value = nl.item(0).getNodeValue();
			}
		}
		if (value != null) {
			SimpleDateFormat isoDateFormat = new SimpleDateFormat("dd/MM/yy");
			String formattedDate = isoDateFormat.format(Misc.parseDate(value));
			return formattedDate;
		}
		return null;
	}

}
