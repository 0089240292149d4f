// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads every Oracle SQL*Loader control file (*.ctl) under an RDF directory, sub-folders included:
 * <pre>
 * LOAD DATA
 * INFILE 'RDF_LINK.txt.1.gz'
 * APPEND INTO TABLE RDF_LINK
 * FIELDS TERMINATED BY X'09'
 * TRAILING NULLCOLS
 * (LINK_ID, REF_NODE_ID CHAR(20), ...)
 * </pre>
 * INFILE names are relative to the control file's folder, whose name is the module.
 */
public class OraParser {
	private static final Pattern INFILE = Pattern.compile("INFILE\\s+'([^']+)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern INTO_TABLE = Pattern.compile("INTO\\s+TABLE\\s+\"?(\\w+)\"?", Pattern.CASE_INSENSITIVE);

	public final Map<String, Table> tables = new HashMap<String, Table>();

	/**
	 * Only the directory is used by this stand-in; the other arguments are the library's options.
	 */
	public OraParser(String rdfDirectory, String tableName, boolean option1, boolean option2, boolean option3) throws Exception {
		parseDirectory(new File(rdfDirectory), rdfDirectory);
	}

	/**
	 * @param path the directory as a string that starts with the RDF directory exactly as given,
	 *             so that every data file path does too
	 */
	private void parseDirectory(File directory, String path) throws Exception {
		File[] files = directory.listFiles();
		if (files == null) {
			throw new Exception("Cannot read RDF directory '" + path + "'");
		}
		Arrays.sort(files);
		for (File f : files) {
			String filePath = path + File.separator + f.getName();
			if (f.isDirectory()) {
				parseDirectory(f, filePath);
			} else if (f.getName().toLowerCase().endsWith(".ctl")) {
				parseControlFile(f, path, filePath);
			}
		}
	}

	private void parseControlFile(File file, String directoryPath, String filePath) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Matcher m = INTO_TABLE.matcher(text);
		if (!m.find()) {
			throw new Exception("No INTO TABLE in " + filePath);
		}
		String tableName = m.group(1).toUpperCase();
		Table table = tables.get(tableName);
		if (table == null) {
			table = new Table(tableName);
			for (String column : columnList(text, m.end(), filePath)) {
				table.columns.add(new Column(column));
			}
			tables.put(tableName, table);
		}

		ControlFile controlFile = new ControlFile(file.getAbsoluteFile().getParentFile().getName());
		Matcher infile = INFILE.matcher(text);
		while (infile.find()) {
			controlFile.datafiles.add(directoryPath + File.separator + infile.group(1));
		}
		table.getControlFiles().put(filePath, controlFile);
	}

	/**
	 * The column names of the parenthesised list after the table name; an entry may carry a type,
	 * such as NAME CHAR(255), and the list may span lines.
	 */
	private static String[] columnList(String text, int from, String filePath) throws Exception {
		int start = text.indexOf('(', from);
		if (start < 0) {
			throw new Exception("No column list in " + filePath);
		}
		// the text at depth 0: what stands inside a type's parentheses is left out
		StringBuilder entries = new StringBuilder();
		int depth = 0;
		for (int i = start + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			} else if (c == ')') {
				String[] columns = entries.toString().split(",");
				for (int j = 0; j < columns.length; j++) {
					columns[j] = columns[j].trim().split("\\s+")[0].replace("\"", "").toUpperCase();
				}
				return columns;
			} else if (depth == 0) {
				entries.append(c);
			}
		}
		throw new Exception("Unclosed column list in " + filePath);
	}
}
