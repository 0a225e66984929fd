/*
 * Finds rules matching a URI; callers try them in list order.
 */
package com.zalsanex.rules;

import java.util.List;

public interface RuleSet {
	public List<RuleCandidate> lookupRuleCandidates(String uri);
}
