/*
 * Runs RdfDirectorySearchThread on the sample RDF so that it fills the panel's id area with the
 * countries or product regions found. Also checks that an empty directory is refused at once.
 */
package com.velvorix.clipper.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvorix.clipper.SampleRdf;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipperPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsCountriesAndProductRegions() throws Exception {
		String rdf = SampleRdf.write(tmp.getRoot()).getPath();
		ClipperPanel panel = new ClipperPanel(new Properties());

		// join waits for the search to finish before the area's text is read.
		new RdfDirectorySearchThread(rdf, "COUNTRY", panel).join();
		assertEquals("AUT DEU", panel.idArea.getText());
		// EU is a product, not a region
		new RdfDirectorySearchThread(rdf, "PRODUCT_REGION", panel).join();
		assertEquals("AT BY", panel.idArea.getText());
		try {
			// The empty directory is refused by the constructor itself, before any thread runs.
			new RdfDirectorySearchThread("", "COUNTRY", panel);
			fail();
		} catch (Exception e) {
			assertEquals("Please specify RDF source directory first", e.getMessage());
		}
	}
}
