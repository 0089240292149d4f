// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer;

import java.util.ArrayList;
import java.util.List;

/**
 * One loader control file: the module (the name of its folder) and the full paths of its data files.
 */
public class ControlFile {
	public final String module;
	public final List<String> datafiles = new ArrayList<String>();
	/**
	 * Filled by the clipper with the paths of the data files it has written for this control file.
	 */
	public final List<String> clipping_clippedDatafiles = new ArrayList<String>();

	public ControlFile(String module) {
		this.module = module;
	}
}
