package com.velvorix.clipper.condition;

import com.nokia.rdf_installer.clip.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to combine multiple conditions into one object.
 * Optionally calls these contained conditions in a round-robin way.
 */
public class MultiCondition implements Condition {
	private ArrayList<Condition> conditions = new ArrayList<Condition>();
	private int activeConditionIndex = 0;
	/**
	 * Default true makes check(String) cycle through the conditions, one per call.
	 */
	private boolean advanceIndexAutomatically = true; // after use of first condition move pointer to the 2nd, 3rd...

	public MultiCondition() {
	}
	
	/**
	 * Creates the list with a single condition.
	 */
	public MultiCondition(Condition condition) throws Exception {
		addCondition(condition);
	}

	/**
	 * Should be called before any call to check().
	 * 
	 * @param condition new condition to be added
	 */
	public void addCondition(Condition condition) throws Exception {
		conditions.add(condition);
	}
	
	/**
	 * Use when client has already called addCondition().
	 * Automatic advancing of the active condition, which is the default, becomes disabled in this case.
	 */
	public void setActiveConditionByColumnIndex(int columnIndex) throws Exception {
		// Disables round-robin so the chosen condition stays active for later check(String) calls.
		setAdvanceIndexAutomatically(false);
		for(int ci = 0; ci < conditions.size(); ci++) {
			// The first condition listing the column wins when several conditions share it.
			for(int i: conditions.get(ci).getColumnIds()) {
				if(i == columnIndex) {
					activeConditionIndex = ci;
					
					return;
				}
			}
		}
		// Reached only when no condition lists the column, including when the list is empty.
		throw new Exception("Column index " + columnIndex + " not found in MultiCondition list!");
	}

	@Deprecated
	@Override
	public boolean check(String s) {
		// Throws IndexOutOfBoundsException when no condition has been added.
		boolean ok = conditions.get(activeConditionIndex).check(s);
		
		if(advanceIndexAutomatically) {
			// Wraps to 0 after the last condition; with three conditions the indices run 0, 1, 2,
			// 0.
			activeConditionIndex++;
			
			if(activeConditionIndex >= conditions.size())
				activeConditionIndex = 0;
		}
		
		return ok;
	}
	
	/**
	 * 
	 * @param s value
	 * @param conditionIndex index of the condition in the list
	 * @return result of the condition at conditionIndex
	 */
	public boolean check(String s, int conditionIndex) {
		return conditions.get(conditionIndex).check(s);
	}

	/**
	 * Concatenates the ids in condition order, keeping duplicates; {1} and {3, 4} give {1, 3, 4}.
	 */
	@Override
	public int[] getColumnIds() {
		List<Integer> columnIds = new ArrayList<Integer>();
		
		for(Condition condition: conditions) {
			for(int i: condition.getColumnIds())
				columnIds.add(i);
		}
		
		int[] cis = new int[columnIds.size()];
		int i = 0;
		
		for(int ci: columnIds)
			cis[i++] = ci;
		
		return cis;
	}
	
	public List<Condition> getConditions() {
		return conditions;
	}

	public boolean isAdvanceIndexAutomatically() {
		return advanceIndexAutomatically;
	}

	public void setAdvanceIndexAutomatically(boolean advanceIndexAutomatically) {
		this.advanceIndexAutomatically = advanceIndexAutomatically;
	}
}
