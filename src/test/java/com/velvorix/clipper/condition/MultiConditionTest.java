/*
 * Checks that MultiCondition joins conditions, each with its own id set and columns. getColumnIds
 * lists their columns in the order they were added, and check tests a value against the active
 * condition and then moves on to the next. Choosing a condition by one of its columns stops that
 * cycling.
 */
package com.velvorix.clipper.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.rdf_installer.clip.FilterReference;

import java.util.Arrays;

import org.junit.Test;

public class MultiConditionTest {
	@SuppressWarnings("deprecation")
	@Test
	public void cyclesThroughConditionsUntilOneIsChosen() throws Exception {
		MultiCondition condition = new MultiCondition(new FixedReferenceListCondition(new FilterReference("a", new String[]{"a" }), new int[]{1 }));
		condition.addCondition(new FixedReferenceListCondition(new FilterReference("b", new String[]{"b" }), new int[]{3, 4 }));
		assertEquals("[1, 3, 4]", Arrays.toString(condition.getColumnIds()));

		// round robin: a, b, then a again
		assertTrue(condition.check("a"));
		assertTrue(condition.check("b"));
		// After b comes a again, whose set lacks "b".
		assertFalse(condition.check("b"));

		// Column 4 belongs to the second condition, so that condition stays active for every later
		// check.
		condition.setActiveConditionByColumnIndex(4);
		assertTrue(condition.check("b"));
		assertTrue(condition.check("b"));
		try {
			// No condition holds column 2.
			condition.setActiveConditionByColumnIndex(2);
			fail();
		} catch (Exception e) {
			assertEquals("Column index 2 not found in MultiCondition list!", e.getMessage());
		}
	}
}
