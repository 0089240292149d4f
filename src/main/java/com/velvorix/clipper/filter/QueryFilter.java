/*
 * Collects into result the rows of a tab-separated file where any condition column matches
 * compare_mode, stopping after maxResultSize rows unless it is 0.
 */
package com.velvorix.clipper.filter;

import com.nokia.rdf_installer.clip.Condition;
import com.nokia.rdf_installer.clip.Filter;

import java.io.BufferedReader;
import java.util.regex.Pattern;

public class QueryFilter extends Filter {
	public DataSet result = new DataSet();

	public QueryFilter(Condition condition, String[] header, long maxResultSize, String source_file_path, int compare_mode) throws Exception {
		super(condition, source_file_path, null, compare_mode);

		result.header = header;

		BufferedReader r = getReader(source_file_path);
		int[] columnIds = condition.getColumnIds();

		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}


		boolean compareBool = (compare_mode == 1);

		String line;

		if((line = r.readLine()) != null) {

			// the number of columns is taken from the first line
			Pattern p = Pattern.compile("\t");
			line += "dummy";
			String[] splits = p.split(line, -1);
			// The first line fixes the field count; split with that limit folds extra fields into
			// the last element, and a line with fewer fields makes arraycopy throw.
			int max_split = splits.length;

			// Reopened so the first line is also tested.
			r.close();
			r = getReader(source_file_path);
			String[] ids = new String[max_split];

			while ((line = r.readLine()) != null && (maxResultSize == 0 || cnt < maxResultSize)) {

				System.arraycopy(p.split(line, max_split), 0, ids, 0, max_split);
				for(int i = 0; i < columnIds.length; ++i) {
					if(condition.check(ids[columnIds[i]]) == compareBool) {
						// ids is reused for each line, so each stored row is a fresh copy.
						String[] data = new String[ids.length];
						System.arraycopy(ids, 0, data, 0, max_split);
						result.data.add(data);
						cnt++;
						// A row is added at most once even if several columns match.
						break;
					}
				}
			}
		}

		r.close();
	}

}
