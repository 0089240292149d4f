// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer.clip;

import com.nokia.rdf_installer.ControlFile;
import com.nokia.rdf_installer.Table;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of ids that the clipper builds from one table and checks against another; the names that
 * the constructors take are the caller's labels.
 */
public class FilterReference {
	public static final int FILTER_REF_DEFAULT_INIT_SIZE = 1 << 10;
	public static final int FILTER_REF_MEDIUM_INDEX_INIT_SIZE = 1 << 16;
	public static final int FILTER_REF_LARGE_INDEX_INIT_SIZE = 1 << 20;

	public final Set<String> filter;

	public FilterReference(String name) {
		this(name, FILTER_REF_DEFAULT_INIT_SIZE);
	}

	public FilterReference(String name, int initSize) {
		this.filter = new HashSet<String>(initSize);
	}

	public FilterReference(String name, String[] records) {
		this(name);
		addRecords(records);
	}

	/**
	 * A copy of the given set.
	 */
	public FilterReference(String name, Set<String> filter) {
		this.filter = new HashSet<String>(filter);
	}

	public FilterReference(String name, Table table, String[] columnNames) throws Exception {
		this(name, table, columnNames, FILTER_REF_DEFAULT_INIT_SIZE);
	}

	/**
	 * Collects the non-empty values of the columns from the table's clipped data files, so the
	 * table must be clipped first.
	 */
	public FilterReference(String name, Table table, String[] columnNames, int initSize) throws Exception {
		this(name, initSize);
		int[] columnIndexes = table.getColumnIndexes(columnNames);
		for (ControlFile controlFile : table.getControlFiles().values()) {
			for (String datafile : controlFile.clipping_clippedDatafiles) {
				try (BufferedReader r = Filter.getReader(datafile)) {
					String line;
					while ((line = r.readLine()) != null) {
						String[] values = line.split("\t", -1);
						for (int i : columnIndexes) {
							if (i < values.length && values[i].length() > 0) {
								filter.add(values[i]);
							}
						}
					}
				}
			}
		}
	}

	public boolean contains(String record) {
		return filter.contains(record);
	}

	public void addRecord(String record) {
		filter.add(record);
	}

	public void addRecords(String[] records) {
		filter.addAll(Arrays.asList(records));
	}

	public void addRecords(FilterReference other) {
		filter.addAll(other.filter);
	}

	public void deleteRecords(String[] records) {
		filter.removeAll(Arrays.asList(records));
	}

	public void deleteRecords(FilterReference other) {
		filter.removeAll(other.filter);
	}

	/**
	 * @return a new set of the ids of this set that the other lacks
	 */
	public FilterReference nonMatchingRecords(FilterReference other) {
		FilterReference result = new FilterReference("nonMatchingRecords", filter);
		result.filter.removeAll(other.filter);
		return result;
	}

	public int getLength() {
		return filter.size();
	}
}
