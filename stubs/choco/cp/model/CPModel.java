/*
 * Stand-in for the Choco 2 constraint solver's CPModel (Choco 2 is not served by
 * any registry; see README): the variables and constraints of a model.
 */
package choco.cp.model;

import java.util.ArrayList;
import java.util.List;

import choco.kernel.model.constraints.Constraint;
import choco.kernel.model.variables.integer.IntegerVariable;

public class CPModel {

	final List<IntegerVariable> variables = new ArrayList<IntegerVariable>();
	final List<Constraint> constraints = new ArrayList<Constraint>();

	public void addVariable(IntegerVariable variable) {
		variables.add(variable);
	}

	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	public List<IntegerVariable> getVariables() {
		return variables;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public String pretty() {
		StringBuilder text = new StringBuilder("Model with " + variables.size() + " variables and "
				+ constraints.size() + " constraints\n");
		for (IntegerVariable variable : variables)
			text.append(variable.pretty()).append('\n');
		for (Constraint constraint : constraints)
			text.append(constraint.pretty()).append('\n');
		return text.toString();
	}
}
