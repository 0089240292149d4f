/*
 * Runs the clipper's command-line entry point end to end on a small RDF folder that SampleRdf
 * writes into a fresh temporary folder before each test. Each test then reads back the first
 * gzipped data file of chosen tables in the output and compares its rows. clip calls main in this
 * JVM, so a refusal surfaces as a thrown exception, which assertRefused inspects. runChild starts
 * a separate JVM to check the printed usage and the exit status. The selections cover countries,
 * admin ids, product regions and the -include option.
 */
package com.velvorix.clipper;

import static com.velvorix.clipper.SampleRdf.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdfClipperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File rdf;

	@Before
	public void writeSampleRdf() throws Exception {
		// SampleRdf.write returns the folder it was given, now holding one sub-folder per module
		// with a control file and gzipped data files per table.
		rdf = SampleRdf.write(tmp.newFolder("rdf"));
	}

	/**
	 * Passes "-rdf <sample> -out <tmp>/out" followed by the selection; out lies beside the RDF
	 * folder, not under it, and is new for each test because the TemporaryFolder is.
	 */
	private File clip(String... selection) throws Throwable {
		File out = new File(tmp.getRoot(), "out");
		List<String> args = new ArrayList<String>(Arrays.asList("-rdf", rdf.getPath(), "-out", out.getPath()));
		args.addAll(Arrays.asList(selection));
		RdfClipper.main(args.toArray(new String[0]));
		return out;
	}

	/**
	 * Collects the text before the first tab of each row, which is the first column of these
	 * tables.
	 */
	private static List<String> firstColumn(File out, String module, String table) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String row : rows(out, module, table)) {
			ids.add(row.split("\t")[0]);
		}
		return ids;
	}

	@Test
	public void clipsByCountry() throws Throwable {
		// Standard output is swapped for a buffer so the last assertion can see what the clip
		// printed; finally restores it even when the clip throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		File out;
		try {
			// The leading space and the lower case are accepted, since the rows asserted below are
			// DEU's.
			out = clip("-countries", " deu");
		} finally {
			System.setOut(stdout);
		}

		// the border link 103 takes its DEU side for the AUT side
		assertEquals(Arrays.asList("100\t10\t11\t1112\t1112\t501\t501", "101\t11\t12\t1111\t1121\t501\t502", "102\t12\t13\t1121\t1121\t502\t502", "103\t13\t20\t1121\t1121\t502\t502"), rows(out, "CORE", "RDF_LINK"));
		// Node 20 comes in as the far end of border link 103.
		assertEquals(Arrays.asList("10", "11", "12", "13", "20"), firstColumn(out, "CORE", "RDF_NODE"));
		// 1111, 1112 and 1121 stand in RDF_ADMIN_HIERARCHY's second data file
		assertEquals(Arrays.asList("1000", "1100", "1110", "1111", "1112", "1121"), firstColumn(out, "CORE", "RDF_ADMIN_PLACE"));
		assertEquals(Arrays.asList("1000\tD\tDEU"), rows(out, "CORE", "RDF_COUNTRY"));
		assertEquals(Arrays.asList("3001", "3002"), rows(out, "POI", "RDF_POI"));
		assertEquals(Arrays.asList("901"), rows(out, "CORE", "RDF_FACE"));
		// The last two values are differences of the first four: 13.0 - 11.5 = 1.5 and 48.2 - 47.6
		// = 0.6.
		assertEquals(Arrays.asList("11.5\t13.0\t47.6\t48.2\t1.5\t0.6"), rows(out, "CORE", "RDF_LAYER_BOUNDARIES"));
		// link 103's zone 41 is AUT's, so one of its two RDF_LINK_ZONE rows is written
		assertEquals(Arrays.asList("103\t40"), rows(out, "CORE", "RDF_LINK_ZONE"));
		// the copied RDF_STREET_TYPE keeps its count
		assertEquals(Arrays.asList("RDF_LINK\tCORE\t4", "RDF_LINK_ZONE\tCORE\t1", "RDF_POI\tPOI\t2", "RDF_STREET_TYPE\tCORE\t5"), rows(out, "CORE", "RDF_STATS_TABLE_ROW_COUNT"));
		// the extended POI 5001 keeps its chain, the road name 400 its file feature and file
		assertEquals(Arrays.asList("5001\t62"), rows(out, "POI", "XTDP_POI_CHAINS"));
		// File feature 400's file 77 is kept too, as the next assertion shows.
		assertEquals(Arrays.asList("400\t77"), rows(out, "CORE", "RDF_FILE_FEATURE"));
		assertEquals(Arrays.asList("77"), rows(out, "CORE", "RDF_FILE"));
		// Each clipped table also gets its control file next to its data file.
		assertTrue(new File(out, "CORE/RDF_LINK.ctl").isFile());
		// A table the clipper does not clip is reported on standard output.
		assertTrue(printed.toString().contains("RDF_EXTRA_NOTES not clipped!"));
	}

	@Test
	public void clipsByAdminIds() throws Throwable {
		File out = clip("-admins", "1111");

		// 1111 brings its built-up 1112 and its parents, not its sibling 1121
		assertEquals(Arrays.asList("1000", "1100", "1110", "1111", "1112"), firstColumn(out, "CORE", "RDF_ADMIN_PLACE"));
		// Link 101 here takes 1111 and 501 for the sides 1121 and 502 that it carries in the
		// country clip, since those lie outside this selection.
		assertEquals(Arrays.asList("100\t10\t11\t1112\t1112\t501\t501", "101\t11\t12\t1111\t1111\t501\t501"), rows(out, "CORE", "RDF_LINK"));
		// Derived as in the country case: 11.7 - 11.5 = 0.2 and 48.2 - 48.0 = 0.2.
		assertEquals(Arrays.asList("11.5\t11.7\t48.0\t48.2\t0.2\t0.2"), rows(out, "CORE", "RDF_LAYER_BOUNDARIES"));
		// The first stats row counts the two links written.
		assertEquals("RDF_LINK\tCORE\t2", rows(out, "CORE", "RDF_STATS_TABLE_ROW_COUNT").get(0));
	}

	@Test
	public void clipsByProductRegion() throws Throwable {
		File out = clip("-productregions", "BY");

		// 200 is an "I" exception link, 100 an "E" one; carto 800 brings face 900 with 102 and 103;
		// references outside the clip are blanked
		assertEquals(Arrays.asList("101\t11\t12\t1111\t\t501\t", "102\t12\t13\t\t\t\t", "103\t13\t20\t\t2111\t\t601", "200\t20\t21\t2111\t2111\t601\t601"), rows(out, "CORE", "RDF_LINK"));
		assertEquals(Arrays.asList("900"), rows(out, "CORE", "RDF_FACE"));
		// POI 3001 stands on the excluded link, 3003 in the admin of the included one
		assertEquals(Arrays.asList("3002", "3003"), rows(out, "POI", "RDF_POI"));
		// Again the differences: 13.1 - 11.6 = 1.5 and 48.2 - 47.5 = 0.7.
		assertEquals(Arrays.asList("11.6\t13.1\t47.5\t48.2\t1.5\t0.7"), rows(out, "CORE", "RDF_LAYER_BOUNDARIES"));
		assertEquals("RDF_LINK\tCORE\t4", rows(out, "CORE", "RDF_STATS_TABLE_ROW_COUNT").get(0));
	}

	@Test
	public void includesBorderingFeatures() throws Throwable {
		File out = clip("-countries", "DEU", "-include");

		// With -include both faces come in, along with link 200 beyond the border and the admin
		// places and postal area 601 that it refers to.
		assertEquals(Arrays.asList("900", "901"), rows(out, "CORE", "RDF_FACE"));
		assertEquals(Arrays.asList("100", "101", "102", "103", "200"), firstColumn(out, "CORE", "RDF_LINK"));
		assertTrue(firstColumn(out, "CORE", "RDF_ADMIN_PLACE").containsAll(Arrays.asList("2000", "2111")));
		assertEquals(Arrays.asList("501", "502", "601"), firstColumn(out, "CORE", "RDF_POSTAL_AREA"));
	}

	/**
	 * fail throws an AssertionError, which the catch also receives; its text "no refusal: ..."
	 * lacks the expected message, so assertTrue then fails and reports that text.
	 */
	private void assertRefused(String message, String... args) {
		try {
			RdfClipper.main(args);
			fail("no refusal: " + message);
		} catch (Throwable e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void refusesBadCommands() throws Throwable {
		// An output folder inside the source folder is refused.
		assertRefused("must not be under source", "-rdf", rdf.getPath(), "-out", rdf + "/CORE/clip", "-countries", "DEU");
		File full = tmp.newFolder("full");
		new File(full, "a").createNewFile();
		new File(full, "b").createNewFile();
		// An output folder that already holds files is refused.
		assertRefused("is not empty", "-rdf", rdf.getPath(), "-out", full.getPath(), "-countries", "DEU");
		// Countries form a comma-separated list; the second entry is reported upper-cased, as
		// 'DE', and refused.
		assertRefused("invalid ISO country code 'DE'", "-rdf", rdf.getPath(), "-out", tmp.getRoot() + "/o1", "-countries", "DEU,de");
		// -include is refused together with product regions.
		assertRefused("Cannot include neighboring features", "-rdf", rdf.getPath(), "-out", tmp.getRoot() + "/o2", "-productregions", "BY", "-include");
	}

	/**
	 * A separate JVM on this test's class path lets the exit status be checked without ending the
	 * test run; its output is read to the end before waitFor, so a full pipe cannot stall the
	 * child.
	 */
	private String runChild(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), RdfClipper.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		// On a wrong status the failure message shows the child's whole output.
		assertEquals(output, exitCode, p.waitFor());
		return output;
	}

	@Test
	public void printsUsage() throws Exception {
		assertTrue(runChild(0, "-h").contains("Usage:"));
		// Leaving out -out prints the usage and exits with 1.
		assertTrue(runChild(1, "-rdf", rdf.getPath(), "-countries", "DEU").contains("Usage:"));
	}
}
