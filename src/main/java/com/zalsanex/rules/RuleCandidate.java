/*
 * A matched rule: targets to make first, then its own actions.
 */
package com.zalsanex.rules;

import java.util.List;

public interface RuleCandidate {
	public List<String> getRequirements() throws MissingRequirementException;

	public List<String> getActions();
}
