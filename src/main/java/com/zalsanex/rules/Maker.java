/*
 * Turns a target URI into a Camel routing slip. The target.uri header is resolved recursively
 * through the rule set into an ordered action list without duplicates. When resolution fails, the
 * unmakeable value is returned instead. The rule set must be set before any exchange arrives.
 */
package com.zalsanex.rules;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.RoutingSlip;
import org.apache.commons.lang3.StringUtils;

public class Maker {
	RuleSet rs;
	String unmakeable;

	ProducerTemplate actionProducer;
	ProducerTemplate dependencyProducer;

	public void setRuleSet(RuleSet rs) {
		this.rs = rs;
	}

	public RuleSet getRuleSet() {
		return rs;
	}

	public void setUnmakeable(String unmakeable) {
		this.unmakeable = unmakeable;
	}

	/**
	 * A missing header and a failed resolution both yield unmakeable.
	 */
	@RoutingSlip
	public String slip(Exchange exchange) {
		Message in = exchange.getIn();
		String uri = in.getHeader("target.uri", String.class);

		if (uri != null) {
			try {
				return StringUtils.join(makeActions(uri), ",");
			} catch (MissingRequirementException e) {
				return unmakeable;
			}
		} else
			return unmakeable;
	}

	/**
	 * Works depth-first, trying candidates in order until one has every requirement makeable.
	 * Requirement actions precede the rule's own, and duplicates keep their first position. For
	 * example, if A requires B, B gives [x,y] and A gives [y,z], the result is x,y,z.
	 */
	private LinkedHashSet<String> makeActions(String uri)
			throws MissingRequirementException {
		List<RuleCandidate> cands = rs.lookupRuleCandidates(uri);

		Iterator<RuleCandidate> rit = cands.iterator();
		LinkedHashSet<String> actions = null;
		while (rit.hasNext() && actions == null) {
			RuleCandidate r = rit.next();
			try {
				actions = new LinkedHashSet<String>();
				List<String> requirements = r.getRequirements();
				for (String dep : requirements)
					actions.addAll(makeActions(dep));
				actions.addAll(r.getActions());
			} catch (MissingRequirementException e) {
				actions = null; // discard any added action
			}
		}
		if (actions == null)
			throw new MissingRequirementException();
		else
			return actions;
	}
}
