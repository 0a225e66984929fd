/*
 * Stand-in for the Choco 2 constraint solver's model factory, choco.Choco (Choco 2
 * is not served by any registry; see README): the constraints RendererTest builds.
 */
package choco;

import java.util.Arrays;
import java.util.Map;

import choco.kernel.model.constraints.Constraint;
import choco.kernel.model.variables.integer.IntegerVariable;

/**
 * Builds each constraint as an object that checks a complete assignment of values, where Choco 2's
 * model constraints are read by its solver and propagated; `or`, `implies` and `ifOnlyIf` pass no
 * variables of their own, so their variables come from their parts, and any variable missing from
 * the map fails on unboxing.
 */
public class Choco {

	static final IntegerVariable[] NO_VARIABLES = {};
	static final Constraint[] NO_CONSTRAINTS = {};

	public static Constraint eq(final IntegerVariable x, final IntegerVariable y) {
		return new Constraint("eq(" + x + ", " + y + ")", new IntegerVariable[] { x, y }, NO_CONSTRAINTS) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				return values.get(x).intValue() == values.get(y).intValue();
			}
		};
	}

	public static Constraint eq(final IntegerVariable x, final int value) {
		return new Constraint("eq(" + x + ", " + value + ")", new IntegerVariable[] { x }, NO_CONSTRAINTS) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				return values.get(x) == value;
			}
		};
	}

	public static Constraint lt(final IntegerVariable x, final IntegerVariable y) {
		return new Constraint("lt(" + x + ", " + y + ")", new IntegerVariable[] { x, y }, NO_CONSTRAINTS) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				return values.get(x) < values.get(y);
			}
		};
	}

	public static Constraint or(final Constraint... constraints) {
		return new Constraint("or" + Arrays.toString(constraints), NO_VARIABLES, constraints) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				for (Constraint constraint : constraints)
					if (constraint.isSatisfied(values))
						return true;
				return false;
			}
		};
	}

	public static Constraint implies(final Constraint condition, final Constraint consequence) {
		return new Constraint("implies(" + condition + ", " + consequence + ")", NO_VARIABLES,
				new Constraint[] { condition, consequence }) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				return !condition.isSatisfied(values) || consequence.isSatisfied(values);
			}
		};
	}

	public static Constraint ifOnlyIf(final Constraint first, final Constraint second) {
		return new Constraint("ifOnlyIf(" + first + ", " + second + ")", NO_VARIABLES,
				new Constraint[] { first, second }) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				return first.isSatisfied(values) == second.isSatisfied(values);
			}
		};
	}

	/** exactly count of the variables take the value */
	public static Constraint occurrence(final int count, final IntegerVariable[] variables, final int value) {
		return new Constraint("occurrence(" + count + ", " + Arrays.toString(variables) + ", " + value + ")",
				variables, NO_CONSTRAINTS) {
			public boolean isSatisfied(Map<IntegerVariable, Integer> values) {
				int found = 0;
				for (IntegerVariable variable : variables)
					if (values.get(variable) == value)
						found++;
				return found == count;
			}
		};
	}
}
