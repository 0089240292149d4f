package com.velvorix.clipper.condition;

import com.nokia.rdf_installer.clip.Condition;
import com.nokia.rdf_installer.clip.FilterReference;

/**
 * Tied to a reference list that may be updated outside of this class.
 */
public class FixedReferenceListCondition implements Condition {
	private final FilterReference filterReference;
	private final int[] columnIds;
	
	/**
	 * Create new condition for a reference. For instance to make sure that all PAIDs in a LINK_SEGMENT table exist in the clipped ADV_LINK table.  
	 * 
	 * @param filterReference reference to a list instance that will be updated outside of this class
	 * @param columnIds column id values that should be checked in any subsequent method calls
	 */
	public FixedReferenceListCondition(FilterReference filterReference, int[] columnIds) {
		this.filterReference = filterReference;
		this.columnIds = columnIds;
	}

	/**
	 * Delegates to the shared reference, so the result changes as that list is filled elsewhere.
	 */
	@Override
	public boolean check(String s) {
		return filterReference.contains(s);
	}
	
	/**
	 * @return columnIds of the constructor
	 */
	@Override
	public int[] getColumnIds() {
		// Returns the caller's array itself; MultiColumnFilter sorts this array in place.
		return columnIds;
	}
}
