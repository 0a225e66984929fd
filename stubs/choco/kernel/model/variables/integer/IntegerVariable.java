/*
 * Stand-in for the Choco 2 constraint solver's IntegerVariable (Choco 2 is not
 * served by any registry; see README): a named integer variable over [lb, ub].
 */
package choco.kernel.model.variables.integer;

public class IntegerVariable {

	final String name;
	final int lowerBound;
	final int upperBound;

	public IntegerVariable(String name, int lowerBound, int upperBound) {
		this.name = name;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public int getLowB() {
		return lowerBound;
	}

	public int getUppB() {
		return upperBound;
	}

	public String pretty() {
		return name + " in [" + lowerBound + ", " + upperBound + "]";
	}

	@Override
	public String toString() {
		return name;
	}
}
