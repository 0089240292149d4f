package com.velvorix.clipper;

import com.nokia.rdf_installer.clip.Filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the small RDF folder of sample-rdf.txt (a control file and gzipped data files a table,
 * in a folder a module) and reads the data files of a clip.
 */
public class SampleRdf {
	/**
	 * The resource holds, for each table, a "MODULE TABLE: columns" line and then its rows with
	 * "|" for tab. A "~" line starts each further data file, and "#" lines are skipped.
	 */
	public static File write(File dir) throws Exception {
		Writer data = null;
		String path = null;
		String table = null;
		String columns = null;
		int files = 0;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(SampleRdf.class.getResourceAsStream("/sample-rdf.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				int colon = line.indexOf(':');
				if (line.startsWith("#")) {
					continue;
				} else if (colon < 0 && !line.equals("~")) {
					data.write(line.replace('|', '\t') + "\n");
					continue;
				} else if (data != null) {
					data.close();
				}
				if (colon < 0) {
					// "~" starts the table's next data file
					files++;
				} else {
					String[] moduleAndTable = line.substring(0, colon).split(" ");
					path = dir + "/" + moduleAndTable[0] + "/" + moduleAndTable[1];
					table = moduleAndTable[1];
					// For example, the columns "A B" become "A CHAR(40),\n B", and the control
					// file text then closes them as "(A CHAR(40),\n B CHAR(40))".
					columns = String.join(" CHAR(40),\n ", line.substring(colon + 1).trim().split(" "));
					files = 1;
				}
				String infiles = "";
				for (int i = 1; i <= files; i++) {
					infiles += "INFILE '" + table + ".txt." + i + ".gz'\n";
				}
				// The control file is rewritten at each "~", so its INFILE list names every data
				// file written so far.
				try (Writer ctl = Filter.getWriter(path + ".ctl")) {
					ctl.write("LOAD DATA\n" + infiles + "APPEND INTO TABLE " + table + "\nFIELDS TERMINATED BY X'09'\nTRAILING NULLCOLS\n(" + columns + " CHAR(40))\n");
				}
				data = Filter.getWriter(path + ".txt." + files + ".gz");
			}
		}
		data.close();
		return dir;
	}

	/**
	 * @return the lines of the table's data file in a clip
	 */
	public static List<String> rows(File out, String module, String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Only the first data file is read.
		try (BufferedReader r = Filter.getReader(out + "/" + module + "/" + table + ".txt.1.gz")) {
			String line;
			while ((line = r.readLine()) != null) {
				rows.add(line);
			}
		}
		return rows;
	}
}
