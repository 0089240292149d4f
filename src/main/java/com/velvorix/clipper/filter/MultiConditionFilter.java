/*
 * Keeps tab-separated lines whose checked columns pass a MultiCondition, pairing the n-th column
 * id with the n-th contained condition through check(value, index), which leaves the round-robin
 * index alone. compare_mode 1 requires a true result and any other value a false one; matching
 * lines are written and counted in cnt.
 */
package com.velvorix.clipper.filter;

import com.velvorix.clipper.condition.MultiCondition;
import com.nokia.rdf_installer.clip.Filter;

import java.io.BufferedReader;
import java.io.Writer;

/**
 * Supports only 1 column id per condition: the number of conditions must equal the number of column ids.
 */
public class MultiConditionFilter extends Filter {
	/**
	 * Never changed here, so every column must match.
	 */
	private int conditionMode = 2; // 1: any condition matching is enough, 2: treat as AND

	public MultiConditionFilter(MultiCondition condition, String source_file_path, String target_file_path, int compare_mode) throws Exception {
		super(condition, source_file_path, target_file_path, compare_mode);
		Writer w = getWriter(target_file_path);
		BufferedReader r = getReader(source_file_path);

		int[] columnIds = condition.getColumnIds();
		
		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}
		
		// Each condition must contribute exactly one column id, otherwise the index pairing in the
		// loop below would be off.
		if(condition.getConditions().size() != columnIds.length) {
			throw new Exception("More than one column per condition in MultiCondition list not supported!");
		}

		boolean compareBool = (compare_mode == 1);
		int maxColumnId = 0;
		
		for(int columnId: columnIds) {
			maxColumnId = Math.max(maxColumnId, columnId);
		}
		
		String line, val;
		int conditionIndex = 0;
		int startCharI = 0;
		int endCharI = 0;
		
		char sep = '\t';
		boolean ok;
		String[] vals = new String[maxColumnId + 1];

		while((line = r.readLine()) != null) {
			ok = true;
			conditionIndex = 0;
			startCharI = 0;
			
			for (int i = 0; i <= maxColumnId; i++) {
				endCharI = line.indexOf(sep, startCharI);
				// Past the last tab, the remaining columns read as empty strings.
				vals[i] = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
				startCharI = endCharI < 0 ? line.length() : endCharI + 1;
			}
			
			for(int ci: columnIds) {
				val = vals[ci];
				
				// Example: ids {3,1} test column 3 with condition 0 and column 1 with condition 1;
				// the first mismatch rejects the line.
				if(condition.check(val, conditionIndex++) == compareBool) {
					if(conditionMode == 1) {
						ok = true;
						
						break;
					}
				} else {
					if (conditionMode == 2) {
						ok = false;
						
						break;
					}
				}
			}

			if (ok) {
				cnt++;
				w.write(line + "\n");
			}
		}

		r.close();
		w.close();
	}
}
