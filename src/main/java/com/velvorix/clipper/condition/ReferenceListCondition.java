package com.velvorix.clipper.condition;

import com.nokia.rdf_installer.clip.Condition;
import com.nokia.rdf_installer.clip.FilterReference;

/**
 * Tied to a reference list that may be updated outside of this class.
 */
public class ReferenceListCondition implements Condition {
	private final FilterReference filterReference;
	/**
	 * Stays null until setColumnIds is called, so getColumnIds returns null before that.
	 */
	private int[] columnIds;
	private String[] columnNames;
	
	/**
	 * Create new condition for a reference. For instance to make sure that all PAIDs in a LINK_SEGMENT table exist in the clipped ADV_LINK table.  
	 * 
	 * @param filterReference reference to a list instance that will be updated outside of this class
	 * @param columnNames names of the columns that should be checked
	 */
	public ReferenceListCondition(FilterReference filterReference, String[] columnNames) {
		this.filterReference = filterReference;
		this.columnNames = columnNames;
	}

	@Override
	public boolean check(String s) {
		return filterReference.contains(s);
	}
	
	/**
	 * @return column ids set via setColumnIds
	 */
	@Override
	public int[] getColumnIds() {
		return columnIds;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public void setColumnIds(int[] ids) {
		columnIds = ids;
	}
}
