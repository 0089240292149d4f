// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer;

import com.nokia.rdf_installer.clip.Filter;
import com.velvorix.rdf_psf_lite.Map;

import java.io.BufferedReader;
import java.io.File;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Loads an RDF folder into a database.
 */
public class RDFInstaller {
	/**
	 * Creates each table of the RDF folder through the map and inserts the rows of its data files,
	 * the values as parameters. This stand-in reads the gzipped data files in place, so the temporary
	 * directory and the library's options are not used.
	 */
	public static void installRDF(Map map, Logger log, String rdfDirectory, String tempDirectory, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5, boolean option6) throws Exception {
		OraParser parser = new OraParser(rdfDirectory, null, true, true, false);
		for (Table table : parser.tables.values()) {
			String columns = "";
			String parameters = "";
			for (Column column : table.columns) {
				columns += (columns.isEmpty() ? "" : ", ") + column.getName();
				parameters += (parameters.isEmpty() ? "" : ", ") + "?";
			}
			try (PreparedStatement s = map.prepareForAnyDB("create table " + table.name + " (" + columns + ")")) {
				s.execute();
			}

			long rows = 0;
			try (PreparedStatement s = map.prepareForAnyDB("insert into " + table.name + " values (" + parameters + ")")) {
				for (ControlFile controlFile : table.getControlFiles().values()) {
					for (String datafile : controlFile.datafiles) {
						// a clip leaves out the data files of the tables it reports as not clipped
						if (!new File(datafile).exists()) {
							continue;
						}
						try (BufferedReader r = Filter.getReader(datafile)) {
							String line;
							while ((line = r.readLine()) != null) {
								String[] values = line.split("\t", -1);
								for (int i = 0; i < table.columns.size(); i++) {
									s.setString(i + 1, i < values.length ? values[i] : "");
								}
								s.addBatch();
								rows++;
							}
						}
					}
				}
				s.executeBatch();
			}
			log.info("Installed " + table.name + " -> " + rows + " rows");
		}
	}
}
