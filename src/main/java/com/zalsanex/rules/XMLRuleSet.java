/*
 * Loads rules from an XML makefile and compiles each mk:rules element's target attribute into a
 * regex keyed to that element. Keys stay in document order. Lookups wrap every rule whose regex
 * matches the whole URI, so earlier rules are tried first by Maker. setRuleDocument must run
 * before any lookup.
 */
package com.zalsanex.rules;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLRuleSet implements RuleSet {
	static Logger logger = Logger.getLogger(XMLRuleSet.class);
	static final NamespaceHelper nc = new NamespaceHelper() {
		{
			associate("mk", "http://rules.example/ns/maker");
		}
	};
	Document ruleDoc;
	/**
	 * Pattern uses identity equality, so rules with identical target text stay as separate
	 * entries.
	 */
	LinkedHashMap<Pattern, Element> rules;

	/**
	 * Reads the rules: a mk:makefile document whose mk:rules elements each
	 * have a target pattern, mk:requires and mk:action children
	 */
	public void setRuleDocument(URL document) throws XMLException {
		ruleDoc = new XMLObject(document).getDocument();
		compile();
	}

	/**
	 * Rebuilds the map from scratch. An invalid regex throws PatternSyntaxException out of here,
	 * leaving a partly filled map.
	 */
	public void compile() {
		rules = new LinkedHashMap<Pattern, Element>();

		NodeList rLst = XMLHelper.xpathLookupNodesSafe(nc, ruleDoc,
				"/mk:makefile/mk:rules");
		for (int i = 0; i < rLst.getLength(); ++i) {
			Element rule = (Element) rLst.item(i);
			String target = rule.getAttribute("target");
			// getAttribute yields "" when the attribute is absent
			if (target != null && !target.isEmpty()) {
				Pattern pat = Pattern.compile(target);
				rules.put(pat, rule);
			} else {
				logger.warn("Skipping rule " + i + " missing target pattern");
			}
		}
	}

	@Override
	public List<RuleCandidate> lookupRuleCandidates(String uri) {
		LinkedList<RuleCandidate> cands = new LinkedList<RuleCandidate>();

		for (Map.Entry<Pattern, Element> e : rules.entrySet()) {
			Pattern p = e.getKey();
			Matcher m = p.matcher(uri);
			if (m.matches()) {
				cands.add(new XMLRuleCandidate(m, e.getValue()));
			}
		}

		return cands;
	}
}
