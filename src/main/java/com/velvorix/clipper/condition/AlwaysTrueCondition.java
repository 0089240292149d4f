/*
 * Condition that accepts every value and reports a single column id, 0.
 */
package com.velvorix.clipper.condition;

import com.nokia.rdf_installer.clip.Condition;

public class AlwaysTrueCondition implements Condition {
	@Override
	public boolean check(String s) {
		return true;
	}

	@Override
	public int[] getColumnIds() {
		return new int[]{0};
	}
}
