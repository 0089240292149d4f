/*
 * Lists the countries or product regions in an RDF directory on its own thread and hands the
 * result to a ClipperPanel. The constructor validates the directory, shows a progress message in
 * the panel's id area, names itself and starts, so callers only construct it.
 */
package com.velvorix.clipper.gui;

import com.velvorix.clipper.RdfClipper;

public class RdfDirectorySearchThread extends Thread {
	private final String dir;
	private String clipType;
	private ClipperPanel listener;
	
	public RdfDirectorySearchThread(String dir, String clipType, ClipperPanel listener) throws Exception {
		this.dir = dir;
		this.clipType = clipType;
		this.listener = listener;
		
		// Thrown before start(), so no thread runs.
		if (dir == null || dir.isEmpty())
			throw new Exception("Please specify RDF source directory first");
		// Any type other than country is labelled VSAMs.
		String msg = "Searching " + dir + " for " + (clipType.equals(RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE) ? "countries" : "VSAMs") + "...";
		listener.log.info(msg);
		listener.idArea.setText(msg);
		setName(msg);
		start();
	}
	
	@Override
	public void run() {
		try {
			// Only reading is needed, so no target directory or ids.
			RdfClipper rdfClipper = new RdfClipper(dir, null, clipType, new String[] {}, false);
			rdfClipper.readRdf();
			// Admin mode has no listing and ends as an error dialog.
			if (clipType.equals(RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE))
				listener.foundCountriesOrVsams(rdfClipper.getAvailableCountries());
			else if (clipType.equals(RdfClipper.CLIP_TYPE_PRODUCT_REGION))
				listener.foundCountriesOrVsams(rdfClipper.getAvailableProductRegions());
			else
				throw new Exception("Invalid clipType " + clipType);
		} catch (Exception e) {
			listener.showException(e);
		}
	}
}
