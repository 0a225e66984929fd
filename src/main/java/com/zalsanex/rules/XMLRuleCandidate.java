package com.zalsanex.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLRuleCandidate implements RuleCandidate {
	Matcher matcher;
	Element ruleDef;

	public XMLRuleCandidate(Matcher m, Element r) {
		this.matcher = m;
		this.ruleDef = r;
	}

	@Override
	public List<String> getRequirements() throws MissingRequirementException {
		return expand("mk:requires");
	}

	@Override
	public List<String> getActions() {
		return expand("mk:action");
	}

	/**
	 * The texts of the rule's children with the given name, the target
	 * pattern's groups ($1, $2, ...) replaced by what they matched
	 */
	List<String> expand(String child) {
		List<String> values = new ArrayList<String>();
		NodeList nl = XMLHelper.xpathLookupNodesSafe(XMLRuleSet.nc, ruleDef, child);
		for (int i = 0; i < nl.getLength(); ++i)
			values.add(matcher.replaceFirst(nl.item(i).getTextContent().trim()));
		return values;
	}

}
