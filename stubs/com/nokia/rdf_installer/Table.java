// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of the RDF: its columns in loader order and its control files, with the clipper's counters.
 */
public class Table {
	public final String name;
	public final List<Column> columns = new ArrayList<Column>();
	private final Map<String, ControlFile> controlFiles = new LinkedHashMap<String, ControlFile>();

	/**
	 * Rows written per module.
	 */
	public final Map<String, Long> clipping_count = new HashMap<String, Long>();
	public boolean clipping_isClipped = false;

	public Table(String name) {
		this.name = name;
	}

	/**
	 * @return control file path to control file
	 */
	public Map<String, ControlFile> getControlFiles() {
		return controlFiles;
	}

	/**
	 * @return the 0-based index of the column in loader order, or -1
	 */
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getName().equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	public int[] getColumnIndexes(String[] columnNames) {
		int[] indexes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			indexes[i] = getColumnIndex(columnNames[i]);
		}
		return indexes;
	}

	public void clipping_addToCount(String module, long n) {
		Long count = clipping_count.get(module);
		clipping_count.put(module, (count == null ? 0 : count) + n);
	}
}
