package com.velvorix.clipper.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows that a QueryFilter found, with the names of their columns.
 */
public class DataSet {
	public String[] header;
	public List<String[]> data = new ArrayList<String[]>();

	public int rows() {
		return data.size();
	}

	/**
	 * @return the row's value in the column of that name
	 */
	public String getData(int row, String columnName) {
		// A column name missing from the header gives index -1, which throws
		// ArrayIndexOutOfBoundsException.
		return data.get(row)[Arrays.asList(header).indexOf(columnName)];
	}
}
