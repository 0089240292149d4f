/*
 * Copies a tab-separated stats file line by line, replacing the count column with the clipped row
 * count that the named table's clipping_count map holds for the line's module. Lookups use
 * index_tableName and index_module; every line is written and counted in cnt.
 */
package com.velvorix.clipper.filter;

import com.nokia.rdf_installer.ControlFile;
import com.nokia.rdf_installer.Table;
import com.nokia.rdf_installer.clip.Filter;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rewrites the row count column of each stats row with the clipped count of the named table and module.
 *   
 * This class is meant to be used as constructor-only kind of a class without calling any other methods afterwards.
 */
public class RdfStatsTableRowCountUpdatingFilter extends Filter {
	public RdfStatsTableRowCountUpdatingFilter(String source_file_path, String target_file_path, ControlFile layer_clipping_control_file, Map<String, Table> all_clipping_tables, int txt_format_version, int index_tableName, int index_module, int index_count) throws Exception {
		super(null, source_file_path, target_file_path, txt_format_version);

		Writer w = getWriter(target_file_path);
		BufferedReader r = getReader(source_file_path);

		String line, tableName, module;
		long recordCount;
		Table table;
		Pattern p = Pattern.compile("\t");
		String[] values;

		while((line = r.readLine()) != null) {
			values = p.split(line, -1);
			tableName = values[index_tableName];
			module = values[index_module];
			recordCount = 0;
			
			// These three tables skip the lookup, so their count is written as 0.
			if(!tableName.equals("VCE_LANGUAGE_CODE_MAP_DOMAIN") && !tableName.equals("RDF_ASSO_POI_BACK") && !tableName.equals("RDF_POI_BACK")) {
				table = all_clipping_tables.get(tableName);
				
				// A table name missing from all_clipping_tables stops the whole run.
				if(table == null) {
					throw new Exception("Table " + tableName + " not found!");
				} else {
					if(table.clipping_count == null)
						System.out.println(tableName + "'s count object is null.");
					
					// A module without an entry gets 0.
					if(table.clipping_count.get(module) == null) {
						recordCount = 0;
					} else {
						recordCount = table.clipping_count.get(module);
					}
				}
			}
			// A stored count of -2 leaves the original column value in place.
			if(recordCount != -2) {
				values[index_count] = String.valueOf(recordCount);
			}
			// Fields are rejoined with tabs; the split with limit -1 kept trailing empty ones.
			for(int i = 0; i < values.length; i++) {
				w.write((i > 0 ? "\t" : "") + values[i]);
			}
			
			w.write("\n");
			cnt++;
		}

		r.close();
		w.close();
	}
}
