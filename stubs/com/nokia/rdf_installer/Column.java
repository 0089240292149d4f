// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer;

/**
 * A column of a table, as named in its loader control file.
 */
public class Column {
	private final String name;

	public Column(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
