package com.zalsanex.rules;

import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Element;

public class XMLRuleCandidate implements RuleCandidate {
	Matcher matcher;
	Element ruleDef;

	public XMLRuleCandidate(Matcher m, Element r) {
		this.matcher = m;
		this.ruleDef = r;
	}

	@Override
	public List<String> getRequirements() throws MissingRequirementException {
		return null;
	}

}
