/*
 * Builds a Choco constraint model that places typed items ("memories") from three chapters into
 * the slots of 7 pages, where each page uses one of four slot templates, and prints one solution.
 * Each page gets a template and a chapter, and each slot gets either one memory or stays empty
 * (-1). The constraints tie a slot's type to its page's template and to its memory's type. They
 * also require every memory to land in exactly one slot, with chapters never decreasing from page
 * to page.
 */
package com.zalsanex.render;

import choco.Choco;
import choco.cp.model.CPModel;
import choco.cp.solver.CPSolver;
import choco.kernel.model.constraints.Constraint;
import choco.kernel.model.variables.integer.IntegerVariable;

import java.util.HashMap;

public class RendererTest {

	public static void main(String[] args) {
		int nbPages = 7;

		Integer[] chapter1 = { 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
		Integer[] chapter2 = { 1, 3, 3, 3, 3, 3, 3, 3, 3 };
		Integer[] chapter3 = { 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
		Integer[][] chapters = { chapter1, chapter2, chapter3 };
		// Memory ids run on across chapters: chapter1's 14 items are ids 0..13, chapter2's 9 are
		// 14..22, and chapter3's 14 are 23..36, giving 37.
		int nbMemories = 0;
		for (Integer[] ch : chapters) {
			nbMemories += ch.length;
		}
		Integer[] memoryType = new Integer[nbMemories];
		Integer[] memoryChapter = new Integer[nbMemories];
		int memId = 0;
		for (int i = 0; i < chapters.length; ++i) {
			for (Integer memType : chapters[i]) {
				memoryType[memId] = memType;
				memoryChapter[memId] = i;
				++memId;
			}
		}

		Integer[] template1 = { 3, 3, 3 };
		Integer[] template2 = { 3, 3, 2, 2, 2, 2 };
		Integer[] template3 = { 1, 3 };
		Integer[] template4 = { 1, 2, 2, 2, 2 };
		Integer[][] templates = { template1, template2, template3, template4 };
		// This gives 6, from template2, so every page is modelled with 6 slots and a shorter
		// template leaves its trailing slots at type -1.
		int maxSlotsPerPage = 0;
		for (Integer[] t : templates) {
			maxSlotsPerPage = t.length > maxSlotsPerPage ? t.length
					: maxSlotsPerPage;
		}

		CPModel m = new CPModel();

		/* Template selection and chapter numbers */

		IntegerVariable[] modelsOnPage = new IntegerVariable[nbPages];
		IntegerVariable[] chapOnPage = new IntegerVariable[nbPages];

		for (int i = 0; i < nbPages; ++i) {
			modelsOnPage[i] = new IntegerVariable("mp" + i, 0,
					templates.length - 1);
			m.addVariable(modelsOnPage[i]);

			chapOnPage[i] = new IntegerVariable("cp" + i, 0,
					chapters.length - 1);
			m.addVariable(chapOnPage[i]);

			// Either equal or less than means chapter numbers are non-decreasing, so each chapter
			// occupies a contiguous run of pages.
			if (i > 0)
				m.addConstraint(Choco.or(new Constraint[] {
						Choco.eq(chapOnPage[i - 1], chapOnPage[i]),
						Choco.lt(chapOnPage[i - 1], chapOnPage[i]) }));
		}

		/* Slot Content */

		IntegerVariable[][] memoryInSlot = new IntegerVariable[nbPages][maxSlotsPerPage];
		IntegerVariable[][] slotType = new IntegerVariable[nbPages][maxSlotsPerPage];
		for (int i = 0; i < nbPages; ++i) {
			for (int j = 0; j < maxSlotsPerPage; ++j) {
				memoryInSlot[i][j] = new IntegerVariable("ms[" + i + "," + j
						+ "]", -1, nbMemories - 1);
				slotType[i][j] = new IntegerVariable("st[" + i + "," + j + "]",
						-1, 3);
				m.addVariable(memoryInSlot[i][j]);
			}
		}

		for (int i = 0; i < nbPages; ++i) {
			for (int j = 0; j < templates.length; ++j) {
				for (int k = 0; k < maxSlotsPerPage; ++k) {
					// For example, a page using template3 {1, 3} has slot 0 at type 1, slot 1 at
					// type 3, and slots 2..5 at -1.
					int modelType = k < templates[j].length ? templates[j][k].intValue()
							: -1;
					m.addConstraint(Choco.implies(
							Choco.eq(modelsOnPage[i], j),
							Choco.eq(slotType[i][k], modelType)));
				}
			}
		}

		for (int i = 0; i < nbPages; ++i) {
			for (int j = 0; j < maxSlotsPerPage; ++j) {
				// A slot is empty exactly when its type is -1. Putting memory l in it forces the
				// slot's type and the page's chapter to match l, so one page holds memories from a
				// single chapter.
				m.addConstraint(Choco.ifOnlyIf(
						Choco.eq(memoryInSlot[i][j], -1),
						Choco.eq(slotType[i][j], -1)));
				for (int l = 0; l < nbMemories; ++l) {
					m.addConstraint(Choco.implies(
							Choco.eq(memoryInSlot[i][j], l),
							Choco.eq(slotType[i][j], memoryType[l].intValue())));
					m.addConstraint(Choco.implies(
							Choco.eq(memoryInSlot[i][j], l),
							Choco.eq(chapOnPage[i], memoryChapter[l].intValue())));
				}
			}
		}

		int nbSlots = nbPages * maxSlotsPerPage;
		IntegerVariable slots[] = new IntegerVariable[nbSlots];
		for (int i = 0; i < nbPages; ++i) {
			for (int j = 0; j < maxSlotsPerPage; ++j) {
				// Slot (i, j) goes to index i*6+j, so occurrence can count over all 42 slots at
				// once.
				slots[i * maxSlotsPerPage + j] = memoryInSlot[i][j];
			}
		}

		for (int i = 0; i < nbMemories; ++i) {
			// Each memory id must appear exactly once among all slots.
			m.addConstraint(Choco.occurrence(1, slots, i));
		}

		/* CP. */

		System.out.println(m.pretty());
		CPSolver s = new CPSolver();
		s.read(m);

		s.setTimeLimit(60 * 1000);
		// Only TRUE yields values to read, and a null result is reported as a timeout.
		Boolean result = s.solve();
		if (result == null) {
			System.out.println("Timed out");
		}
		if (!Boolean.TRUE.equals(result))
			return; // no solution's values to print

		// Maps slot type codes to the letters printed before each memory id, such as "F5" for
		// memory 5 in a type-3 slot.
		HashMap<Integer, String> typeMap = new HashMap<Integer, String>() {
			{
				put(-1, "_");
				put(0, "X");
				put(1, "T");
				put(2, "S");
				put(3, "F");
			}
		};

		for (int i = 0; i < nbPages; ++i) {
			System.out.print("PAGE " + i + "\t[m="
					+ s.getVar(modelsOnPage[i]).getVal() + " c="
					+ s.getVar(chapOnPage[i]).getVal() + "] =  ");
			for (int j = 0; j < maxSlotsPerPage; ++j) {
				int mem = s.getVar(memoryInSlot[i][j]).getVal();
				int typ = s.getVar(slotType[i][j]).getVal();
				String type = typeMap.get(typ);
				// Empty slots (-1) are skipped, so a page prints only its filled slots.
				if (mem >= 0)
					System.out.print(type + mem + " ");
			}
			System.out.println("");
		}

	}
}
