package com.velvorix.clipper.filter;

import com.velvorix.clipper.RdfClipper;
import com.nokia.rdf_installer.clip.Condition;
import com.nokia.rdf_installer.clip.Filter;
import com.nokia.rdf_installer.clip.FilterReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Filters tab separated lines by checking the condition against several columns.
 * Either any checked column or all checked columns must match.
 */
public class MultiColumnFilter extends Filter {
	/**
	 * 
	 * @param condition condition with the columns to check
	 * @param source_file_path input data
	 * @param target_file_path output file
	 * @param compare_mode 1 keeps lines where the condition is true
	 * @param allColumnsMustMatch whether all checked columns must match
	 * @throws Exception if the condition has no column ids
	 */
	public MultiColumnFilter(Condition condition, String source_file_path, String target_file_path, int compare_mode, boolean allColumnsMustMatch) throws Exception {
		super(condition, source_file_path, target_file_path, compare_mode);
		Writer w = getWriter(target_file_path);
		BufferedReader r = getReader(source_file_path);

		// Sorted below in place, which also reorders the condition's own array.
		int[] columnIds = condition.getColumnIds();

		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}

        int maxColumnId = 0;

		for(int columnId: columnIds) {
			maxColumnId = Math.max(maxColumnId, columnId);
		}
		
		// Sorting lets one left-to-right scan of the line meet the columns in increasing order.
		Arrays.sort(columnIds);
		
		// Compare mode 1 keeps lines where the condition is true; any other value keeps lines
		// where it is false.
		boolean ok, compareBool = (compare_mode == 1);
		String line, val;
		int startCharI = 0;
		int endCharI = 0;
		
		int actualColumnIdIndex = 0;
		char sep = '\t';
		
		while((line = r.readLine()) != null) {
			actualColumnIdIndex = 0;
			startCharI = 0;
			ok = true;
			
			// Stops at the highest checked column, so fields after it are never split.
			for(int i = 0; i <= maxColumnId; i++) {
				// Past the last field indexOf returns -1 and the columns left read as empty.
				endCharI = line.indexOf(sep, startCharI);
				
				if (i == columnIds[actualColumnIdIndex]) {
					val = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
					
					if (condition.check(val) == compareBool) {
						// In any-match mode the first matching column decides the line and ends
						// the scan.
						if(!allColumnsMustMatch) {
							ok = true;
							
							break;
						}
					} else {
						// In any-match mode ok stays false only if the later columns fail too,
						// because a match resets it.
						ok = false;
						
						if(allColumnsMustMatch)
							break;
					}
					
					actualColumnIdIndex++;
					
					// Prevents reading past columnIds once every checked column has been visited.
					if(actualColumnIdIndex == columnIds.length)
						break;
				}
				
				startCharI = endCharI < 0 ? line.length() : endCharI + 1;
			}
			
			if (ok) {
				cnt++;
				w.write(line + "\n");
			}
		}

		r.close();
		w.close();
	}
	

	/**
	 * Multiple column clipping with support for patch columns of a differently evaluated column
	 * 
	 * @param condition condition with the columns to check
	 * @param source_file_path input data
	 * @param target_file_path output file
	 * @param compare_mode 1 keeps lines where the condition is true
	 * @param allColumnsMustMatch whether all checked columns must match
	 * @param validReferences valid elements to match
	 * @param index_clippingPolygon patch columns
	 * @param clipType clipping type
	 * @throws Exception if the condition has no column ids
	 */
	public MultiColumnFilter(Condition condition, String source_file_path, String target_file_path, int compare_mode, boolean allColumnsMustMatch, FilterReference validReferences, int[] index_clippingPolygon, String clipType) throws Exception {
		super(condition, source_file_path, target_file_path, compare_mode);
		Writer w = getWriter(target_file_path);
		BufferedReader r = getReader(source_file_path);

		int[] columnIds = condition.getColumnIds();
		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}

        int maxColumnId = 0;

		for(int columnId: columnIds) {
			maxColumnId = Math.max(maxColumnId, columnId);
		}
		
		Arrays.sort(columnIds);
		
		boolean ok, compareBool = (compare_mode == 1);
		String line, val;
		int startCharI = 0;
		int endCharI = 0;
		
		int actualColumnIdIndex = 0;
		char sep = '\t';
		
		while((line = r.readLine()) != null) {
			actualColumnIdIndex = 0;
			startCharI = 0;
			ok = true;
			
			for(int i = 0; i <= maxColumnId; i++) {
				endCharI = line.indexOf(sep, startCharI);
				
				if (i == columnIds[actualColumnIdIndex]) {
					val = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
					
					if (condition.check(val) == compareBool) {
						if(!allColumnsMustMatch) {
							ok = true;
							
							break;
						}
					} else {
						ok = false;
						
						if(allColumnsMustMatch)
							break;
					}
					
					actualColumnIdIndex++;
					
					if(actualColumnIdIndex == columnIds.length)
						break;
				}
				
				startCharI = endCharI < 0 ? line.length() : endCharI + 1;
			}
			
			if (ok) {
				cnt++;
			Pattern p = Pattern.compile("\t");
			String[] ids = p.split(line, -1);
			// PRODUCT_REGION blanks an invalid polygon reference together with its partner column
			// at offset 2.
			if(RdfClipper.CLIP_TYPE_PRODUCT_REGION.equals(clipType)){
			    if(!validReferences.contains(ids[index_clippingPolygon[0]])) {
                    ids[index_clippingPolygon[0]] = "";
                    ids[index_clippingPolygon[2]] = "";
                    line = join(ids, "\t");
                }
                if(!validReferences.contains(ids[index_clippingPolygon[1]])) {
                    ids[index_clippingPolygon[1]] = "";
                    ids[index_clippingPolygon[3]] = "";
                    line = join(ids, "\t");
                }
            } else {
                // For other clip types an invalid reference is replaced by the other pair, so both
                // pairs end up equal.
                if(!validReferences.contains(ids[index_clippingPolygon[0]])) {
                    ids[index_clippingPolygon[0]] = ids[index_clippingPolygon[1]];
                    ids[index_clippingPolygon[2]] = ids[index_clippingPolygon[3]];
                    line = join(ids, "\t");
                }
                // Runs after the first swap, so when both references are invalid the pair stays as
                // copied.
                if(!validReferences.contains(ids[index_clippingPolygon[1]])) {
                    ids[index_clippingPolygon[1]] = ids[index_clippingPolygon[0]];
                    ids[index_clippingPolygon[3]] = ids[index_clippingPolygon[2]];
                    line = join(ids, "\t");
                }
            }
			w.write(line + "\n");
			}
		}
		r.close();
		w.close();
	}

	/**
	 * Writes only matching lines whose value in the given column is contained in additionalReferences.
	 *
	 * @param condition condition with the columns to check
	 * @param source_file_path input data
	 * @param target_file_path output file
	 * @param compare_mode 1 keeps lines where the condition is true
	 * @param allColumnsMustMatch whether all checked columns must match
	 * @param additionalReferences references the additional column must be contained in
	 * @param index_additionalReferences index of the additional column
	 * @throws Exception if the condition has no column ids
	 */
	public MultiColumnFilter(Condition condition, String source_file_path, String target_file_path, int compare_mode, boolean allColumnsMustMatch, FilterReference additionalReferences, int index_additionalReferences) throws Exception {
		super(condition, source_file_path, target_file_path, compare_mode);
		Writer w = getWriter(target_file_path);
		BufferedReader r = getReader(source_file_path);

		int[] columnIds = condition.getColumnIds();

		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}

        int maxColumnId = 0;

		for(int columnId: columnIds) {
			maxColumnId = Math.max(maxColumnId, columnId);
		}
		
		Arrays.sort(columnIds);
		
		boolean ok, compareBool = (compare_mode == 1);
		String line, val;
		int startCharI = 0;
		int endCharI = 0;
		
		int actualColumnIdIndex = 0;
		char sep = '\t';
		
		while((line = r.readLine()) != null) {
			actualColumnIdIndex = 0;
			startCharI = 0;
			ok = true;
			
			for(int i = 0; i <= maxColumnId; i++) {
				endCharI = line.indexOf(sep, startCharI);
				
				if (i == columnIds[actualColumnIdIndex]) {
					val = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
					
					if (condition.check(val) == compareBool) {
						if(!allColumnsMustMatch) {
							ok = true;
							
							break;
						}
					} else {
						ok = false;
						
						if(allColumnsMustMatch)
							break;
					}
					
					actualColumnIdIndex++;
					
					if(actualColumnIdIndex == columnIds.length)
						break;
				}
				
				startCharI = endCharI < 0 ? line.length() : endCharI + 1;
			}
			
			if (ok) {
			Pattern p = Pattern.compile("\t");
			String[] ids = p.split(line, -1);
			if(additionalReferences.contains(ids[index_additionalReferences])){
				cnt++;
                w.write(line + "\n");
            }
			}
		}
		r.close();
		w.close();
	}

	/**
	 * Don't write anything to a target buffer. This clipping is meant to be used
	 * to query target references for Ref Integrity clipping.
	 * 
	 * @param condition condition
	 * @param source_file_path source_file_path
	 * @param target_reference target set to be filled with values after processing the filter
	 * @param compare_mode 1 keeps lines where the condition is true
	 * @param allColumnsMustMatch allColumnsMustMatch
	 * @param targetColumnIds columns whose values are added to target_reference
	 * @throws Exception if no column ids or target column ids are given
	 */
	public MultiColumnFilter(Condition condition, String source_file_path, FilterReference target_reference, int compare_mode, boolean allColumnsMustMatch, int[] targetColumnIds) throws Exception {
		super(condition, source_file_path, null, compare_mode);
		BufferedReader r = getReader(source_file_path);

		int[] columnIds = condition.getColumnIds();

		if(columnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}

        int maxColumnId = 0;

		for(int columnId: columnIds) {
			maxColumnId = Math.max(maxColumnId, columnId);
		}
		
		Arrays.sort(columnIds);
		
		// Checked after the condition columns are sorted, so that sort happens even when this
		// throws.
		if(targetColumnIds.length == 0) {
			throw new Exception("No column IDs given!");
		}

        int maxTargetColumnId = 0;

		for(int targetColumnId: targetColumnIds) {
			maxTargetColumnId = Math.max(maxTargetColumnId, targetColumnId);
		}
		
		Arrays.sort(targetColumnIds);
		
		boolean ok, compareBool = (compare_mode == 1);
		String line, val;
		int startCharI = 0;
		int endCharI = 0;
		
		int actualColumnIdIndex = 0;
		char sep = '\t';

		while((line = r.readLine()) != null) {
			actualColumnIdIndex = 0;
			startCharI = 0;
			ok = true;
			
			for(int i = 0; i <= maxColumnId; i++) {
				endCharI = line.indexOf(sep, startCharI);
				
				if (i == columnIds[actualColumnIdIndex]) {
					val = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
					
					if (condition.check(val) == compareBool) {
						if(!allColumnsMustMatch) {
							ok = true;
							
							break;
						}
					} else {
						ok = false;
						
						if(allColumnsMustMatch)
							break;
					}
					
					actualColumnIdIndex++;
					
					if(actualColumnIdIndex == columnIds.length)
						break;
				}
				
				startCharI = endCharI < 0 ? line.length() : endCharI + 1;
			}
			
			if (ok) {
				cnt++;
				
				actualColumnIdIndex = 0;
				startCharI = 0;
				
				for(int i = 0; i <= maxTargetColumnId; i++) {
					endCharI = line.indexOf(sep, startCharI);
					
					if (i == targetColumnIds[actualColumnIdIndex]) {
						val = endCharI < 0 ? line.substring(startCharI) : line.substring(startCharI, endCharI);
						
						// Empty fields are never added to the reference set.
						if(val.length() > 0)
							target_reference.addRecord(val);
						
						actualColumnIdIndex++;
						
						if(actualColumnIdIndex == targetColumnIds.length)
							break;
					}
					
					startCharI = endCharI < 0 ? line.length() : endCharI + 1;
				}
				
				// progress output
				if(cnt % 1000000 == 0)
					System.out.println(new File(source_file_path).getName() + " " + cnt + " lines read, refsize=" + target_reference.getLength() + " heap " + Runtime.getRuntime().totalMemory() / 1024 / 1024 + "MB");
			}
		}

		r.close();
	}
    private static String join(String[] strings, String separator)
    {
        if(strings == null)
            return "";

        String r = "";

        for(int i = 0; i < strings.length; i++)
            r += (i == 0 ? "" : separator) + strings[i];

        return r;
    }
}
