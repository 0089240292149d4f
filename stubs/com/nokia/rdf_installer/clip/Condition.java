// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer.clip;

/**
 * A test on one field value, together with the column indexes it applies to.
 */
public interface Condition {
	boolean check(String s);

	int[] getColumnIds();
}
