/*
 * Stand-in for the Choco 2 constraint solver's Constraint (Choco 2 is not served
 * by any registry; see README): a condition over integer variables, checked on
 * their values once all of them are set.
 */
package choco.kernel.model.constraints;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import choco.kernel.model.variables.integer.IntegerVariable;

public abstract class Constraint {

	final String text;
	final List<IntegerVariable> variables;

	protected Constraint(String text, IntegerVariable[] variables, Constraint[] parts) {
		this.text = text;
		LinkedHashSet<IntegerVariable> all = new LinkedHashSet<IntegerVariable>();
		for (IntegerVariable variable : variables)
			all.add(variable);
		for (Constraint part : parts)
			all.addAll(part.variables);
		this.variables = new ArrayList<IntegerVariable>(all);
	}

	/** The variables the constraint reads, its parts' included */
	public List<IntegerVariable> getVariables() {
		return variables;
	}

	/** @return whether the values, which hold one for each of the constraint's variables, satisfy it */
	public abstract boolean isSatisfied(Map<IntegerVariable, Integer> values);

	public String pretty() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
