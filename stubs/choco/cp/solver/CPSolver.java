/*
 * Stand-in for the Choco 2 constraint solver's CPSolver (Choco 2 is not served by
 * any registry; see README). A plain backtracking search: the variables, those
 * the model declares then those only its constraints name, take their values in
 * order from their lower bounds, and each constraint is checked once the last of
 * its variables is set. solve() gives true, false, or null when the time limit passes.
 */
package choco.cp.solver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import choco.cp.model.CPModel;
import choco.kernel.model.constraints.Constraint;
import choco.kernel.model.variables.integer.IntegerVariable;

/**
 * Unlike Choco 2, where IntDomainVar is an interface in choco.kernel.solver.variables.integer,
 * this stub nests it as an inner class.
 */
public class CPSolver {

	/** The value of a variable in the solver */
	public class IntDomainVar {
		final IntegerVariable variable;

		IntDomainVar(IntegerVariable variable) {
			this.variable = variable;
		}

		/** @return the variable's value, its lower bound until it is set */
		public int getVal() {
			Integer value = values.get(variable);
			return value != null ? value : variable.getLowB();
		}
	}

	List<IntegerVariable> variables = new ArrayList<IntegerVariable>();
	/** for each variable, the constraints whose last variable it is */
	List<List<Constraint>> checks = new ArrayList<List<Constraint>>();
	Map<IntegerVariable, Integer> values = new HashMap<IntegerVariable, Integer>();
	long timeLimit = 0;
	long deadline;

	public void read(CPModel model) {
		LinkedHashSet<IntegerVariable> all = new LinkedHashSet<IntegerVariable>(model.getVariables());
		for (Constraint constraint : model.getConstraints())
			all.addAll(constraint.getVariables());
		variables = new ArrayList<IntegerVariable>(all);
		Map<IntegerVariable, Integer> order = new HashMap<IntegerVariable, Integer>();
		for (IntegerVariable variable : variables) {
			order.put(variable, checks.size());
			checks.add(new ArrayList<Constraint>());
		}
		for (Constraint constraint : model.getConstraints()) {
			int last = 0;
			for (IntegerVariable variable : constraint.getVariables())
				last = Math.max(last, order.get(variable));
			checks.get(last).add(constraint);
		}
	}

	public void setTimeLimit(int milliseconds) {
		this.timeLimit = milliseconds;
	}

	public Boolean solve() {
		values.clear();
		deadline = timeLimit > 0 ? System.currentTimeMillis() + timeLimit : Long.MAX_VALUE;
		return search(0);
	}

	Boolean search(int index) {
		if (index == variables.size())
			return true;
		if (System.currentTimeMillis() > deadline)
			return null;
		IntegerVariable variable = variables.get(index);
		for (int value = variable.getLowB(); value <= variable.getUppB(); value++) {
			values.put(variable, value);
			if (satisfied(checks.get(index))) {
				Boolean found = search(index + 1);
				if (found == null || found)
					return found;
			}
		}
		values.remove(variable);
		return false;
	}

	boolean satisfied(List<Constraint> constraints) {
		for (Constraint constraint : constraints)
			if (!constraint.isSatisfied(values))
				return false;
		return true;
	}

	public IntDomainVar getVar(IntegerVariable variable) {
		return new IntDomainVar(variable);
	}
}
