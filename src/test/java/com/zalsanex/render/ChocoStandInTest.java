package com.zalsanex.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import choco.Choco;
import choco.cp.model.CPModel;
import choco.cp.solver.CPSolver;
import choco.kernel.model.constraints.Constraint;
import choco.kernel.model.variables.integer.IntegerVariable;

/**
 * A small model built and solved the way RendererTest does, through the Choco 2 stand-in.
 */
public class ChocoStandInTest {

	/**
	 * x, y and z range over 0..2; w over -1..3.
	 */
	IntegerVariable x = new IntegerVariable("x", 0, 2), y = new IntegerVariable("y", 0, 2),
			z = new IntegerVariable("z", 0, 2), w = new IntegerVariable("w", -1, 3);

	CPModel model() {
		CPModel m = new CPModel();
		m.addVariable(x);
		m.addVariable(y);
		m.addVariable(z);
		// w is only named by a constraint, as RendererTest's slot types
		m.addConstraint(Choco.or(new Constraint[] { Choco.eq(x, y), Choco.lt(x, y) }));
		m.addConstraint(Choco.lt(y, z));
		m.addConstraint(Choco.implies(Choco.eq(x, 0), Choco.eq(z, 2)));
		m.addConstraint(Choco.ifOnlyIf(Choco.eq(w, 3), Choco.eq(y, 1)));
		// Exactly one of x, y, z equals 1.
		m.addConstraint(Choco.occurrence(1, new IntegerVariable[] { x, y, z }, 1));
		return m;
	}

	@Test
	public void solvesASatisfiableModel() {
		CPSolver s = new CPSolver();
		s.read(model());
		s.setTimeLimit(10000);
		assertTrue(s.solve());
		// x=0 forces z=2, then y=1 is the one value between, and w=3 goes with y=1
		assertEquals(0, s.getVar(x).getVal());
		assertEquals(1, s.getVar(y).getVal());
		assertEquals(2, s.getVar(z).getVal());
		assertEquals(3, s.getVar(w).getVal());
	}

	@Test
	public void provesAnUnsatisfiableModel() {
		CPModel m = model();
		// Asks for two of x, y, z to equal 2. Only z can: y < z ≤ 2 keeps y ≤ 1, and x ≤ y. So the
		// model has no solution.
		m.addConstraint(Choco.occurrence(2, new IntegerVariable[] { x, y, z }, 2));
		CPSolver s = new CPSolver();
		s.read(m);
		s.setTimeLimit(10000);
		assertFalse(s.solve());
	}
}
