/*
 * Clips a tree of RDF loader files down to a selection of countries, admin places or product
 * regions, writing the kept rows to a target directory with the same relative layout. main either
 * opens the ClipperPanel GUI or parses command-line options, then builds an RdfClipper and calls
 * readRdf followed by clipRdf. clipRdf needs the table map that readRdf fills, because every step
 * looks its tables up there. The pipeline repeatedly uses createFilterReference to collect ID sets
 * from source data files and clipTable to write each table's filtered files, chaining IDs from
 * admin places to links and on to every dependent feature. The cancelled flag, set by cancel, is
 * checked at the start of each step and aborts the run with an exception.
 */
package com.velvorix.clipper;

import com.velvorix.clipper.condition.AlwaysTrueCondition;
import com.velvorix.clipper.condition.FixedReferenceListCondition;
import com.velvorix.clipper.filter.DataSet;
import com.velvorix.clipper.filter.LayerBoundaryCalculationFilter;
import com.velvorix.clipper.filter.MultiColumnFilter;
import com.velvorix.clipper.filter.QueryFilter;
import com.velvorix.clipper.filter.RdfStatsTableRowCountUpdatingFilter;
import com.velvorix.clipper.gui.ClipperPanel;
import com.nokia.rdf_installer.ControlFile;
import com.nokia.rdf_installer.OraParser;
import com.nokia.rdf_installer.RDFInstaller;
import com.nokia.rdf_installer.Table;
import com.nokia.rdf_installer.clip.Condition;
import com.nokia.rdf_installer.clip.FilterReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Implements the RDF clipper. I.e. it is the stuff that controls the work.
 *
 * @see com.velvorix.clipper.gui.ClipperPanel
 */

public class RdfClipper {
	/**
	 * Clip type values that main and the GUI pass in; clipRdf compares clipType against these
	 * three with equals and throws for any other string.
	 */
	public static final String CLIP_TYPE_ISO_COUNTRY_CODE = "COUNTRY";
	public static final String CLIP_TYPE_ADMIN = "ADMIN";
	public static final String CLIP_TYPE_PRODUCT_REGION = "PRODUCT_REGION";

	/**
	 * Root of the source tree. Each data file path becomes a target path by cutting off this many
	 * leading characters, so the data file paths the parser reports must start with exactly this
	 * string.
	 */
	String sourceDirectory;
	/**
	 * Root of the output tree; clipped files, the optional temporary database and install
	 * directory all go below it.
	 */
	public String targetDirectory;

	/**
	 * Table name to parsed table metadata, filled by readRdf and null before it. A missing name
	 * yields null; clipRdf checks for null only before the WKT_*, RDF_VIRTUAL_CONNECTION, SC_RULE
	 * and SC_PRODUCT_RULE tables, and copyWithoutClip logs and returns on a null table.
	 */
	private Map<String, Table> tables;

	/**
	 * Created in the constructor for this class and forced to TRACE there.
	 */
	public Logger log;

	/**
	 * Chooses in clipRdf how selectionKeySet is turned into base admin place IDs.
	 */
	private String clipType;
	/**
	 * Raw comma-split selection values; in country mode createCountryBasedFilter overwrites its
	 * entries in place with trimmed upper-case codes.
	 */
	private String[] selectionKeySet;

	/**
	 * Set by cancel and checked at the start of every clip, copy and reference-building step,
	 * which then throws "Cancelled"; a table already being written runs to the end first.
	 */
	private boolean cancelled = false;
	/**
	 * When true, clipRdf keeps every face touching a selected link and adds that face's links, and
	 * adds admins, postal areas and countries referenced by the final link set.
	 */
	private boolean includeNeighbFeatures = false;
	/**
	 * Gates the round trip through a temporary SQLite database at the end of clipRdf; false unless
	 * set otherwise.
	 */
	private boolean needSqlPostProcessing = false;

	/**
	 * Flags are matched case-insensitively and each flag that takes a value consumes the next
	 * argument, so such a flag given last throws ArrayIndexOutOfBoundsException. When several of
	 * -countries, -admin(s) and -productregion(s) are given, the last one sets both clipType and
	 * input. Unknown arguments are skipped silently, and -h exits before any logging is set up.
	 */
	public static void main(String[] args) throws Throwable {
		String[] isoCountryCodes = null;
		String[] adminIds = null;
		String[] productRegionCodes = null;

		String[] input = null;
		String rdf = null;
		String out = null;
		boolean inclNeighbFeat = false;

		String clipType = CLIP_TYPE_ISO_COUNTRY_CODE;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-countries") || args[i].equalsIgnoreCase("-country")) {
				i++;
				// No trimming happens here: "-countries DEU, AUT" gives "DEU" and " AUT"; country
				// mode trims later, admin and product-region values are used as split.
				isoCountryCodes = args[i].split(",");
				input = isoCountryCodes;
				clipType = CLIP_TYPE_ISO_COUNTRY_CODE;
			} else if (args[i].equalsIgnoreCase("-admin") || args[i].equalsIgnoreCase("-admins")) {
				i++;
				adminIds = args[i].split(",");
				input = adminIds;
				clipType = CLIP_TYPE_ADMIN;
			} else if (args[i].equalsIgnoreCase("-productregion") || args[i].equalsIgnoreCase("-productregions")) {
				i++;
				productRegionCodes = args[i].split(",");
				input = productRegionCodes;
				clipType = CLIP_TYPE_PRODUCT_REGION;
			} else if (args[i].equalsIgnoreCase("-rdf")) {
				i++;
				rdf = args[i];
			} else if (args[i].equalsIgnoreCase("-out")) {
				i++;
				out = args[i];
			} else if (args[i].equalsIgnoreCase("-include")) {
				// Takes no value; combined with -productregion(s) it makes the constructor throw.
				inclNeighbFeat = true;
			} else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-?") || args[i].equalsIgnoreCase("--help")) {
				printUsage();
				System.exit(0);
			}
		}

		// Logging goes to the console and to RDFFileClipper.log, appended in the -out directory or
		// in the working directory when -out is absent, as in GUI mode. If the file can't be
		// opened only a message is printed and console logging stays in place.
		try {
			PatternLayout layout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");

			Logger.getRootLogger().addAppender(new ConsoleAppender(layout));
			File logFile = new File((out == null) ? "." : out, "RDFFileClipper.log");

			FileAppender fla = new FileAppender(layout, logFile.getAbsolutePath(), true);
			Logger.getRootLogger().addAppender(fla);
		} catch(IOException exc) {
			System.out.println("Cannot create logfile, please verify priviliges ...\n" + exc);
		}

		// The GUI starts only with no arguments at all; any argument, even just -include, leads to
		// the checks below.
		if (args.length == 0) {
			System.out.println("Starting GUI mode as no parameters are set. use -h to see command line options.");

			JFrame frame = new JFrame("RDF Clipper");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(new ClipperPanel(new Properties()));
			frame.pack();
			frame.setSize(500, 380);
			frame.setVisible(true);
		} else if (rdf == null || out == null || (isoCountryCodes == null && adminIds == null && productRegionCodes == null)) {
			printUsage();
			System.exit(1);
		} else {
			// The constructor validates the directories; readRdf must run before clipRdf because
			// clipRdf reads the tables map it fills.
			RdfClipper rdfClipper = new RdfClipper(rdf, out, clipType, input, inclNeighbFeat);

			rdfClipper.readRdf();
			rdfClipper.clipRdf();
		}
	}

	static void printUsage() {		
		System.out.println("RDF File based Clipper.\n\nUsage:\n");
		System.out.println("\tclip_RDF.bat/.sh -rdf <PATH_TO_RDF> -countries ... -admins ... -productregions ...\n");

		System.out.println("Command line options:");
		System.out.println("\t-rdf <source> RDF source Directory>");
		System.out.println("\t-out <target> RDF clip target directory");
		System.out.println("\t-countries <countries> For example: DEU,AUT,CHE");
		System.out.println("\t\tOR");
		System.out.println("\t-admins <admin IDs> For example: 21002623,21002891");
		System.out.println("\t\tOR");
		System.out.println("\t-productregions <product region list> For example: NL,BB,G1,K2");
		System.out.println("\t-h or --help or -? : print this message");
		System.out.println("Start without command line parameters to get a GUI");
	}

	/**
	 * Validates before any RDF data is read: rejects product-region mode with neighbouring
	 * features, rejects a target equal to or inside the source, creates the target if needed and
	 * rejects it if it already holds more than one entry. Each check throws a plain Exception with
	 * a message.
	 */
	public RdfClipper(String sourceDirectory, String targetDirectory, String clipType, String[] selectionKeySet, boolean includeNeighbFeat) throws Exception {
		this.sourceDirectory = sourceDirectory;
		this.targetDirectory = targetDirectory;
		this.selectionKeySet = selectionKeySet;
		this.clipType = clipType;
		this.includeNeighbFeatures = includeNeighbFeat;

		if (clipType.equals(CLIP_TYPE_PRODUCT_REGION) && includeNeighbFeat) {
			throw new Exception("Cannot include neighboring features in Product Region (VSAM) mode");
		}

		if (sourceDirectory != null && targetDirectory != null) {
			File sourceDir = new File(sourceDirectory);
			File targetDir = new File(targetDirectory);

			// Walks from the target up through its parents, comparing each absolute path
			// case-insensitively with the source. Example: source /data/rdf and target
			// /data/rdf/out match at the first parent and throw; target /data/out climbs to /data
			// and / without a match. A target equal to the source matches at once.
			boolean ancestor = false;
			while (!ancestor && targetDir != null) {
				ancestor = ancestor || targetDir.getAbsolutePath().equalsIgnoreCase(sourceDir.getAbsolutePath());
				targetDir = targetDir.getParentFile();
			}

			if (ancestor) {
				throw new Exception("Target directory must not be under source directory");
			}
		}

		if (targetDirectory != null) {
			File targetDir = new File(targetDirectory);
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			// One entry is tolerated because main opens RDFFileClipper.log in the -out directory
			// before constructing the clipper, so a fresh command-line target already holds that
			// file.
			if (targetDir.listFiles().length > 1) {
				throw new Exception("Target directory '" + targetDirectory + "' is not empty");
			}
		}

		// Forcing TRACE on this logger overrides whatever level the root configuration would give
		// it.
		this.log = Logger.getLogger(this.getClass());
		log.setLevel(Level.TRACE);

		log.info("RDF input dir: " + sourceDirectory);
		log.info("Target dir: " + targetDirectory);
	}

	/**
	 * Hands the source directory and fixed flags to OraParser and keeps its table map, whose Table
	 * and ControlFile objects also carry the clipping state written by the clip steps.
	 */
	public void readRdf() throws Exception {
		OraParser parser = new OraParser(sourceDirectory, null, true, true, false);
		tables = parser.tables;
	}

	/**
	 * Runs the whole clip as one ordered pass: resolve the selection to base admin place IDs,
	 * derive link IDs, then walk outwards through dependent tables, building ID sets with
	 * createFilterReference and writing tables with clipTable. Each table can be written only
	 * once, since every write refuses an existing target file. linkRefs and baseAdminRefs are
	 * widened part-way through and the widening reaches only steps after it, so moving a step can
	 * change the output.
	 */
	public void clipRdf() throws Throwable {
		long start = System.currentTimeMillis();

		FilterReference baseAdminRefs = null;
		FilterReference candExcLocsExcl = null;
		FilterReference candExcFacilitiesExcl = null;
		FilterReference candExcNamedPlacesExcl = null;
		String[] exceptionLinksToInclude = null;
		String[] exceptionLinksToExclude = null;
		// Empty outside product-region mode, so the carto-assignment lookup further down then
		// yields no faces and no links.
		String[] cartoAssignments = new String[0];

		// Country mode selects every admin place carrying the ISO codes; admin mode reduces the
		// IDs to their lowest levels; product-region mode maps region names to admin places and
		// also fetches include links (action "I"), exclude links (action "E") and carto
		// assignments.
		if (clipType.equals(CLIP_TYPE_ISO_COUNTRY_CODE)) {
			baseAdminRefs = createCountryBasedFilter(selectionKeySet);
		} else if (clipType.equals(CLIP_TYPE_ADMIN)) {
			baseAdminRefs = createAdminIdBasedFilter(selectionKeySet);
		} else if (clipType.equals(CLIP_TYPE_PRODUCT_REGION)) {
			baseAdminRefs = createAdminIdBasedFilter(convertProductRegionsToAdminPlacesIds(selectionKeySet));
			exceptionLinksToInclude = getProductExceptionLinks(selectionKeySet, "I");
			exceptionLinksToExclude = getProductExceptionLinks(selectionKeySet, "E");

			cartoAssignments = getProductCartoAssigments(selectionKeySet);
		} else {
			throw new Exception("Invalid clip tpye '" + clipType + "'");
		}

		// ADMINs
		baseAdminRefs = collectAdminHierarchy(baseAdminRefs);

		// LINKs
		FilterReference linkRefs = createFilterReference("linkRefs", tables.get("RDF_LINK"), new String[]{"LEFT_ADMIN_PLACE_ID", "RIGHT_ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"LINK_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE);

		// Include exceptions force their links into linkRefs; their left and right admin places
		// are looked up in RDF_LINK, expanded to full hierarchies and added to baseAdminRefs, so
		// admin-keyed tables later keep those places too.
		if (exceptionLinksToInclude != null) {
			linkRefs.addRecords(exceptionLinksToInclude);
			FilterReference candExcAdmPlacesIncl = createFilterReference("candExcAdmPlacesIncl", tables.get("RDF_LINK"), new String[]{ "LINK_ID" }, new FilterReference("exceptionLinksToInclude", exceptionLinksToInclude), 1, false, new String[]{"LEFT_ADMIN_PLACE_ID", "RIGHT_ADMIN_PLACE_ID" });
			FilterReference excAdmPlacesIncl = new FilterReference("excAdmPlacesIncl", collectAdminHierarchy(candExcAdmPlacesIncl).filter);
			baseAdminRefs.addRecords(excAdmPlacesIncl);
		}

		// Exclude exceptions leave linkRefs before any dependent set is built from it. Their
		// RDF_LOCATION IDs, and the POIs of RDF_POI_ADDRESS and RDF_CITY_POI at those locations,
		// are kept so the facility and named-place sets can drop them further down.
		if (exceptionLinksToExclude != null) {
			linkRefs.deleteRecords(exceptionLinksToExclude);
			candExcLocsExcl = createFilterReference("candExcLocsExcl", tables.get("RDF_LOCATION"), new String[]{ "LINK_ID" }, new FilterReference("exceptionLinksToExclude", exceptionLinksToExclude), 1, false, new String[]{ "LOCATION_ID" });
			candExcFacilitiesExcl = createFilterReference("candExcFacilitiesExcl", tables.get("RDF_POI_ADDRESS"), new String[]{ "LOCATION_ID" }, candExcLocsExcl, 1, false, new String[]{ "POI_ID" });
			candExcNamedPlacesExcl = createFilterReference("candExcNamedPlacesExcl", tables.get("RDF_CITY_POI"), new String[]{ "LOCATION_ID" }, candExcLocsExcl, 1, false, new String[]{ "POI_ID" });
		}

		// NAV_STRANDs
		FilterReference candNavStrandRefs = createFilterReference("candNavStrandRefs", tables.get("RDF_NAV_STRAND"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"NAV_STRAND_ID" });
		// RDF_NAV_STRAND rows pair a strand with a link. Candidates are strands touching a
		// selected link; all links of those strands are gathered, those outside linkRefs found,
		// and any strand touching such a link removed. Example: strand 7 over links 1 and 2 with
		// only link 1 selected gives outside link 2, so strand 7 is dropped.
		FilterReference candNavStrandLinkRefs = createFilterReference("candNavStrandLinkRefs", tables.get("RDF_NAV_STRAND"), new String[]{"NAV_STRAND_ID" }, candNavStrandRefs, 1, false, new String[]{"LINK_ID" });
		FilterReference nonMatchingNavStrandLinkRefs = candNavStrandLinkRefs.nonMatchingRecords(linkRefs);
		FilterReference candNavStrandRefsToExcl = createFilterReference("candNavStrandRefsToExcl", tables.get("RDF_NAV_STRAND"), new String[]{"LINK_ID" }, nonMatchingNavStrandLinkRefs, 1, false, new String[]{"NAV_STRAND_ID" });
		FilterReference navStrandRefsToIncl = candNavStrandRefs.nonMatchingRecords(candNavStrandRefsToExcl);
		clipTable(tables.get("RDF_NAV_STRAND"), new String[]{"NAV_STRAND_ID" }, navStrandRefsToIncl, 1, false);
		// Intermediate sets are nulled so their memory can be reclaimed during this long run; the
		// same pattern recurs below.
		candNavStrandRefs = candNavStrandLinkRefs = nonMatchingNavStrandLinkRefs = candNavStrandRefsToExcl = null;

		// CONDITIONs
		FilterReference conditionRefs = createFilterReference("conditionRefs", tables.get("RDF_CONDITION"), new String[]{"NAV_STRAND_ID" }, navStrandRefsToIncl, 1, false, new String[]{"CONDITION_ID" });
		// Conditions come only from surviving strands; they are written further down, after lane
		// conditions have been merged in.
		navStrandRefsToIncl = null;

		// LANEs
		FilterReference laneRefs = createFilterReference("laneRefs", tables.get("RDF_LANE"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"LANE_ID" });
		// laneRefs holds lanes on selected links. laneNavStrandRefsToExcl is derived from it with
		// compare mode 2, and that set is fed back with mode 2 to get laneNavStrandRefsToIncl;
		// complex features, signs and associations use the same two-step mode-2 pattern.
		FilterReference laneNavStrandRefsToExcl = createFilterReference("laneNavStrandRefsToExcl", tables.get("RDF_LANE_NAV_STRAND"), new String[]{"LANE_ID" }, laneRefs, 2, false, new String[]{"LANE_NAV_STRAND_ID" });
		FilterReference laneNavStrandRefsToIncl = createFilterReference("laneNavStrandRefsToIncl", tables.get("RDF_LANE_NAV_STRAND"), new String[]{"LANE_NAV_STRAND_ID" }, laneNavStrandRefsToExcl, 2, false, new String[]{"LANE_NAV_STRAND_ID" });
		clipTable(tables.get("RDF_LANE_NAV_STRAND"), new String[]{"LANE_NAV_STRAND_ID" }, laneNavStrandRefsToIncl, 1, false);
		clipTable(tables.get("RDF_LANE"), new String[]{"LANE_ID" }, laneRefs, 1, false);

		// Lane conditions must be merged before RDF_CONDITION and its subtables are written, which
		// is why those clips follow here.
		FilterReference laneConditionRefs = createFilterReference("laneConditionRefs", tables.get("RDF_LANE_NAV_STRAND"), new String[]{"LANE_NAV_STRAND_ID" }, laneNavStrandRefsToIncl, 1, false, new String[]{"CONDITION_ID" });
		conditionRefs.addRecords(laneConditionRefs);
		// Every condition subtable uses the same CONDITION_ID set; RDF_CONDITION_DT passes
		// allColumnsMustMatch true, and RDF_CONDITION_DIVIDER tests both FROM_LINK_ID and
		// TO_LINK_ID against linkRefs with that flag true.
		clipTable(tables.get("RDF_CONDITION"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_EVACUATION"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_DIRECTION_TRAVEL"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_SPEED"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_ENV_ZONE"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_TEXT"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_HOV"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_GATE"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_TRANSPORT"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_PARKING"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_TOLL"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_DRIVER_ALERT"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_RDM"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_ACCESS"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_BLACKSPOT"), new String[]{"CONDITION_ID" }, conditionRefs, 1, false);
		clipTable(tables.get("RDF_CONDITION_DT"), new String[]{"CONDITION_ID" }, conditionRefs, 1, true);
		clipTable(tables.get("RDF_CONDITION_DIVIDER"), new String[]{"FROM_LINK_ID", "TO_LINK_ID" }, linkRefs, 1, true);
		// Condition IDs that occur as FEATURE_ID in RDF_FILE_FEATURE, kept for the file-feature
		// union near the end.
		FilterReference conditionsWithFileRefs = createFilterReference("conditionsWithFileRefs", tables.get("RDF_FILE_FEATURE"), new String[]{"FEATURE_ID" }, conditionRefs, 1, false, new String[]{"FEATURE_ID" });
		conditionRefs = null;

		// CARTOs
		// ... by carto ID
		FilterReference selectedLinearCartoRefs = createFilterReference("selectedLinearCartoRefs", tables.get("RDF_CARTO_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"CARTO_ID" });

		// ... by admin ID
		FilterReference selectedLinearCartoAdminRefs = createFilterReference("selectedLinearCartoAdminRefs", tables.get("RDF_CARTO"), new String[]{"CARTO_ID" }, selectedLinearCartoRefs, 1, false, new String[]{"NAMED_PLACE_ID" });

		// ... admin IDs outside of the selection
		FilterReference nonApplSelectedAdminRefs = selectedLinearCartoAdminRefs.nonMatchingRecords(baseAdminRefs);

		// ... back to carto ID
		FilterReference nonApplSelectedLinearCartoRefs = createFilterReference("nonApplSelectedLinearCartoRefs", tables.get("RDF_CARTO"), new String[]{"NAMED_PLACE_ID" }, nonApplSelectedAdminRefs, 1, false, new String[]{"CARTO_ID" });
		// Linear cartos are those on selected links. Their NAMED_PLACE_IDs outside baseAdminRefs
		// are mapped back to carto IDs, and any carto naming such a place is removed. Example:
		// carto 5 on link 1 whose named place 900 isn't a base admin leaves the applicable set.
		FilterReference applicableLinearCartoRefs = selectedLinearCartoRefs.nonMatchingRecords(nonApplSelectedLinearCartoRefs);
		// Rows need a LINK_ID in linkRefs and are also checked on CARTO_ID against the applicable
		// cartos, so a carto removed above loses all its link rows.
		clipTable(tables.get("RDF_CARTO_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, "CARTO_ID", applicableLinearCartoRefs);
		selectedLinearCartoRefs = selectedLinearCartoAdminRefs = nonApplSelectedAdminRefs = nonApplSelectedLinearCartoRefs = null;

		// FACEs & BUILDINGs
		FilterReference candFaceRefs = createFilterReference("candFaceRefs", tables.get("RDF_FACE_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"FACE_ID" });
		// candBuildingRefs holds buildings on any face touching a selected link. The following
		// lines gather all links of candidate faces, keep those outside linkRefs and map them back
		// to faces and then buildings to exclude; a face thus passes the default test only when
		// all its links are selected.
		FilterReference candBuildingRefs = createFilterReference("candBuildingRefs", tables.get("RDF_BUILDING_FACE"), new String[]{"FACE_ID" }, candFaceRefs, 1, false, new String[]{"BUILDING_ID" });
		FilterReference candFaceLinkRefs = createFilterReference("candFaceLinkRefs", tables.get("RDF_FACE_LINK"), new String[]{"FACE_ID" }, candFaceRefs, 1, false, new String[]{"LINK_ID" });
		FilterReference nonMatchingFaceLinkRefs = candFaceLinkRefs.nonMatchingRecords(linkRefs);
		FilterReference candFaceRefsToExcl = createFilterReference("candFaceRefsToExcl", tables.get("RDF_FACE_LINK"), new String[]{"LINK_ID" }, nonMatchingFaceLinkRefs, 1, false, new String[]{"FACE_ID" });
		FilterReference candBuildingRefsToExcl = createFilterReference("canBuildingRefsToExcl", tables.get("RDF_BUILDING_FACE"), new String[]{"FACE_ID" }, candFaceRefsToExcl, 1, false, new String[]{"BUILDING_ID" });

		FilterReference faceRefsToIncl = new FilterReference("faceRefsToIncl");

		// Neighbour mode keeps every candidate face, even one with links outside the selection,
		// and pulls those extra links into linkRefs.
		if (includeNeighbFeatures) {
			faceRefsToIncl.addRecords(candFaceRefs);

			// get all links of these faces
			FilterReference faceLinkRefsToIncl = createFilterReference("faceLinkRefsToIncl", tables.get("RDF_FACE_LINK"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false, new String[]{"LINK_ID" });
			linkRefs.addRecords(faceLinkRefsToIncl);

			faceLinkRefsToIncl = null;
		} else {
			// Default mode keeps only faces that touch no link outside the selection.
			faceRefsToIncl = candFaceRefs.nonMatchingRecords(candFaceRefsToExcl);
		}

		// Buildings are filtered against the exclusion set in both modes, so neighbour mode keeps
		// all faces but not all of their buildings.
		FilterReference buildingRefsToIncl = candBuildingRefs.nonMatchingRecords(candBuildingRefsToExcl);
		candFaceRefs = candBuildingRefs = null;

		// Carto assignments of the product regions
		FilterReference cartoAssignedFaceRefs = createFilterReference("cartoAssignedFaceRefs", tables.get("RDF_CARTO_FACE"), new String[]{"CARTO_ID" }, new FilterReference("cartoAssignments", cartoAssignments), 1, false, new String[]{"FACE_ID" });
		// Faces of carto IDs assigned to the product regions, and all links of those faces; with
		// the empty default cartoAssignments both sets are empty.
		FilterReference cartoAssignedLinkRefs = createFilterReference("cartoAssignedLinkRefs", tables.get("RDF_FACE_LINK"), new String[]{"FACE_ID" }, cartoAssignedFaceRefs, 1, false, new String[]{"LINK_ID" });
		// These links, like the neighbour-face links, join linkRefs after nav strands, lanes,
		// conditions and carto links were written, so those tables have no rows for them; RDF_LINK
		// and every later link-keyed step include them. linkRefs gains nothing after this point.
		linkRefs.addRecords(cartoAssignedLinkRefs);

		// RDF_LINK goes through clipTableAndPatchReferences, which hands baseAdminRefs, the
		// left/right admin and postal column indexes and clipType to MultiColumnFilter along with
		// the link condition. baseAdminRefs here still lacks the vanity-city admins added further
		// down.
		clipTableAndPatchReferences(tables.get("RDF_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, baseAdminRefs);

		// Carto-assigned faces join the face set only after RDF_LINK is written and before any
		// face table is.
		faceRefsToIncl.addRecords(cartoAssignedFaceRefs);
		clipTable(tables.get("RDF_FACE"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false);
		clipTable(tables.get("RDF_CARTO_FACE"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false);
		clipTable(tables.get("RDF_FACE_LINK"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false);
		clipTable(tables.get("SDO_FACE"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false);
		// WKT geometry tables are optional in the source and are clipped only when the parser
		// found them.
		if (tables.get("WKT_FACE") != null) {
			clipTable(tables.get("WKT_FACE"), new String[]{"FACE_ID" }, faceRefsToIncl, 1, false);
		}
		faceRefsToIncl = null;

		// Built from the already written RDF_CARTO_FACE. Every FilterReference in this method that
		// is built straight from a table is created after that table's clip or copy, so keep such
		// a call behind its table's clip when reordering.
		FilterReference applicableCartoRefs = new FilterReference("applicableCartoRefs", tables.get("RDF_CARTO_FACE"), new String[]{"CARTO_ID" }, FilterReference.FILTER_REF_MEDIUM_INDEX_INIT_SIZE);
		applicableCartoRefs.addRecords(applicableLinearCartoRefs);

		clipTable(tables.get("RDF_CARTO"), new String[]{"CARTO_ID" }, applicableCartoRefs, 1, false);
		clipTable(tables.get("RDF_BUILDING"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		clipTable(tables.get("RDF_BUILDING_FACE"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		clipTable(tables.get("RDF_BUILDING_ENH_FEATURE"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		clipTable(tables.get("SDO_BUILDING"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		if (tables.get("WKT_BUILDING") != null) {
			clipTable(tables.get("WKT_BUILDING"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		}

		// Association IDs tied to kept buildings, derived with mode 2; part of the association
		// union near the end.
		FilterReference assoBuildingRefsToExcl = createFilterReference("assoBuildingRefsToExcl", tables.get("RDF_ASSO_BUILDING"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 2, false, new String[]{"ASSO_ID" });
		clipTable(tables.get("RDF_CF_BUILDING"), new String[]{"BUILDING_ID" }, buildingRefsToIncl, 1, false);
		// Complex-feature IDs from the written RDF_CF_BUILDING rows, added to the complex-feature
		// set further down so building features survive.
		FilterReference grStructRefsToIncl = new FilterReference("grStructRefsToIncl", tables.get("RDF_CF_BUILDING"), new String[]{"CF_ID" }, FilterReference.FILTER_REF_MEDIUM_INDEX_INIT_SIZE);
		buildingRefsToIncl = null;

		// NODEs
		FilterReference nodeRefs = createFilterReference("nodeRefs", tables.get("RDF_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"REF_NODE_ID", "NONREF_NODE_ID" });
		// Nodes are the REF_NODE_ID and NONREF_NODE_ID values of the final link set, read from
		// source RDF_LINK data.
		clipTable(tables.get("RDF_NODE"), new String[]{"NODE_ID" }, nodeRefs, 1, false);

		// RDF_CF_NODEs
		FilterReference complFeatNodeRefsToExcl = createFilterReference("complFeatNodeRefsToExcl", tables.get("RDF_CF_NODE"), new String[]{"NODE_ID" }, nodeRefs, 2, false, new String[]{"CF_ID" });

		// ADAS_NODEs
		clipTable(tables.get("ADAS_NODE"), new String[]{"NODE_ID" }, nodeRefs, 1, false);

		// SDO_NODE
		clipTable(tables.get("SDO_NODE"), new String[]{"NODE_ID" }, nodeRefs, 1, false);
		if (tables.get("WKT_NODE") != null) {
			clipTable(tables.get("WKT_NODE"), new String[]{"NODE_ID" }, nodeRefs, 1, false);
		}

		// RDF_VIRTUAL_CONNECTION
		if (tables.get("RDF_VIRTUAL_CONNECTION") != null) {
			// A virtual connection is tested on both node columns with allColumnsMustMatch true.
			clipTable(tables.get("RDF_VIRTUAL_CONNECTION"), new String[]{ "REF_NODE_ID", "NONREF_NODE_ID" }, nodeRefs, 1, true);
		}
		nodeRefs = null;

		// LINKs
		clipTable(tables.get("RDF_LINK_GEOMETRY"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		clipTable(tables.get("RDF_NAV_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		clipTable(tables.get("RDF_NAV_LINK_ATTRIBUTE"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		// Copied whole, with no filtering.
		copyWithoutClip(tables.get("RDF_NAV_LINK_STATUS"));
		copyWithoutClip(tables.get("RDF_ACCESS"));

		// Complex features tied to nodes, links and cartos are each derived with mode 2 and
		// merged; that union is then run against RDF_CF with mode 2 to give the kept set, which
		// also receives the building features.
		FilterReference complFeatLinkRefsToExcl = createFilterReference("complFeatLinkRefsToExcl", tables.get("RDF_CF_LINK"), new String[]{"LINK_ID" }, linkRefs, 2, false, new String[]{"CF_ID" });
		FilterReference complFeatCartoRefsToExcl = createFilterReference("complFeatCartoRefsToExcl", tables.get("RDF_CF_CARTO"), new String[]{"CARTO_ID" }, applicableCartoRefs, 2, false, new String[]{"CF_ID" });

		FilterReference complFeatRefsToExcl = new FilterReference("complFeatRefsToExcl");
		complFeatRefsToExcl.addRecords(complFeatNodeRefsToExcl);
		complFeatRefsToExcl.addRecords(complFeatLinkRefsToExcl);
		complFeatRefsToExcl.addRecords(complFeatCartoRefsToExcl);

		FilterReference complFeatRefsToIncl = createFilterReference("complFeatRefsToIncl", tables.get("RDF_CF"), new String[]{"CF_ID" }, complFeatRefsToExcl, 2, false, new String[]{"CF_ID" });
		complFeatRefsToIncl.addRecords(grStructRefsToIncl);
		clipTable(tables.get("RDF_CF"), new String[]{"CF_ID" }, complFeatRefsToIncl, 1, false);
		clipTable(tables.get("RDF_CF_LINK"), new String[]{"CF_ID" }, complFeatRefsToIncl, 1, false);
		clipTable(tables.get("RDF_CF_NODE"), new String[]{"CF_ID" }, complFeatRefsToIncl, 1, false);
		clipTable(tables.get("RDF_CF_ATTRIBUTE"), new String[]{"CF_ID" }, complFeatRefsToIncl, 1, false);
		// RDF_CF_CF is tested on both parent and child columns with allColumnsMustMatch true.
		clipTable(tables.get("RDF_CF_CF"), new String[]{"CF_ID", "CHILD_CF_ID" }, complFeatRefsToIncl, 1, true);
		clipTable(tables.get("RDF_CF_CARTO"), new String[]{"CF_ID" }, complFeatRefsToIncl, 1, false);
		grStructRefsToIncl = null;

		clipTable(tables.get("SDO_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, true);
		if (tables.get("WKT_LINK") != null) {
			clipTable(tables.get("WKT_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, true);
		}

		clipTable(tables.get("RDF_LINK_TMC"), new String[]{"LINK_ID" }, linkRefs, 1, false);

		clipTable(tables.get("ADAS_LINK_GEOMETRY"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		clipTable(tables.get("ADAS_NODE_SLOPE"), new String[]{"TO_LINK_ID" }, linkRefs, 1, false);
		clipTable(tables.get("ADAS_NODE_CURVATURE"), new String[]{"FROM_LINK_ID", "TO_LINK_ID" }, linkRefs, 1, true);
		clipTable(tables.get("RDF_LINK_HEIGHT"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		clipTable(tables.get("RDF_POSTAL_CODE_MIDPOINT"), new String[]{"LINK_ID" }, linkRefs, 1, false);

		// Association IDs tied to links with mode 2; its name is the empty string, so only its log
		// line is affected.
		FilterReference assoLinkRefsToExcl = createFilterReference("", tables.get("RDF_ASSO_LINK"), new String[]{"LINK_ID" }, linkRefs, 2, false, new String[]{"ASSO_ID" });

		// Sign IDs reached from originating and destination links, both with mode 2; they are
		// merged under the sign steps further down.
		FilterReference signRefsToExclOrgLnks = createFilterReference("signRefsToExclOrgLnks", tables.get("RDF_SIGN_ORIGIN"), new String[]{"ORIGINATING_LINK_ID" }, linkRefs, 2, false, new String[]{"SIGN_ID" });
		FilterReference signRefsToExclDestLnks = createFilterReference("signRefsToExclDestLnks", tables.get("RDF_SIGN_DESTINATION"), new String[]{"DEST_LINK_ID" }, linkRefs, 2, false, new String[]{"SIGN_ID" });

		// Feature points on selected links, written later with their names.
		FilterReference featurePointRefs = createFilterReference("featurePointRefs", tables.get("RDF_FEATURE_POINT"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"FP_ID" });

		// Zones of base admins; RDF_LINK_ZONE rows need both a selected LINK_ID and a ZONE_ID in
		// this set.
		FilterReference validZonezoneRefs = createFilterReference("validZonezoneRefs", tables.get("RDF_PLACE_ZONE"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"ZONE_ID" });
		clipTable(tables.get("RDF_LINK_ZONE"), new String[]{"LINK_ID" }, linkRefs, 1, false, "ZONE_ID", validZonezoneRefs);

		// First subregion set, used only for ADM_LINK_SUBREGION; it is rebuilt after baseAdminRefs
		// grows.
		FilterReference subRegionRefs = createFilterReference("subRegionRefs", tables.get("ADM_SUBREGION"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"ADMIN_SUBREGION_ID" });
		clipTable(tables.get("ADM_LINK_SUBREGION"), new String[]{"LINK_ID" }, linkRefs, 1, false, "ADMIN_SUBREGION_ID", subRegionRefs);

		clipTable(tables.get("RDF_ROAD_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false);
		// ROAD_LINK_IDs from the written RDF_ROAD_LINK select distance markers, tested with
		// allColumnsMustMatch true, and address points.
		FilterReference roadLinkRefs = new FilterReference("roadLinkRefs", tables.get("RDF_ROAD_LINK"), new String[]{"ROAD_LINK_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE);
		clipTable(tables.get("RDF_DISTANCE_MARKER"), new String[]{"ROAD_LINK_ID" }, roadLinkRefs, 1, true);
		clipTable(tables.get("RDF_ADDRESS_POINT"), new String[]{"ROAD_LINK_ID" }, roadLinkRefs, 1, false);
		roadLinkRefs = null;

		// Road names of the written road links; VCE_ROAD_NAME rows are later also the source of
		// road-name phonetic IDs.
		FilterReference roadNameRefs = new FilterReference("roadNameRefs", tables.get("RDF_ROAD_LINK"), new String[]{"ROAD_NAME_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE);
		clipTable(tables.get("RDF_ROAD_NAME"), new String[]{"ROAD_NAME_ID" }, roadNameRefs, 1, false);
        clipTable(tables.get("RDF_ROAD_NAME_TRANS"), new String[]{ "ROAD_NAME_ID" }, roadNameRefs, 1, false);
		clipTable(tables.get("VCE_ROAD_NAME"), new String[]{"ROAD_NAME_ID" }, roadNameRefs, 1, true);
		// Road name IDs that occur as FEATURE_ID in RDF_FILE_FEATURE, kept for the file-feature
		// union.
		FilterReference roadNamesWithFileRefs = createFilterReference("roadNamesWithFileRefs", tables.get("RDF_FILE_FEATURE"), new String[]{"FEATURE_ID" }, roadNameRefs, 1, false, new String[]{"FEATURE_ID" });
		roadNameRefs = null;

		// Address ranges come from both sides of each written road link.
		FilterReference addressRangeRefs = new FilterReference("addressRangeRefs", tables.get("RDF_ROAD_LINK"), new String[]{"LEFT_ADDRESS_RANGE_ID", "RIGHT_ADDRESS_RANGE_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE);
		clipTable(tables.get("RDF_ADDRESS_RANGE"), new String[]{"ADDRESS_RANGE_ID" }, addressRangeRefs, 1, false);
		addressRangeRefs = null;

		// Street types are copied whole; their IDs later select VCE_STREET_TYPE rows and
		// phonetics.
		copyWithoutClip(tables.get("RDF_STREET_TYPE"));
		copyWithoutClip(tables.get("RDF_STREET_TYPE_ABBREVIATION"));
		copyWithoutClip(tables.get("RDF_STREET_TYPE_USAGE"));
		FilterReference streetTypeRefs = new FilterReference("streetTypeRefs", tables.get("RDF_STREET_TYPE"), new String[]{"STREET_TYPE_ID" });
		// Address points from the written RDF_ADDRESS_POINT select their translations and
		// micropoints; micropoint IDs then select the micropoint tables.
		FilterReference addressPointRefs = new FilterReference("addressPointRefs", tables.get("RDF_ADDRESS_POINT"), new String[]{"ADDRESS_POINT_ID" });
		clipTable(tables.get("RDF_ADDRESS_POINT_TRANS"), new String[]{"ADDRESS_POINT_ID" }, addressPointRefs, 1, false);

		FilterReference addressMicroPointRefs = createFilterReference("addressMicroPointRefs", tables.get("RDF_ADDRESS_MICROPOINT"), new String[]{"ADDRESS_POINT_ID" }, addressPointRefs, 1, false, new String[]{"ADDRESS_MPOINT_ID" });
		addressPointRefs = null;
		clipTable(tables.get("RDF_ADDRESS_MICROPOINT"), new String[]{"ADDRESS_MPOINT_ID" }, addressMicroPointRefs, 1, false);
		clipTable(tables.get("RDF_ADDRESS_MPOINT_TRANS"), new String[]{"ADDRESS_MPOINT_ID" }, addressMicroPointRefs, 1, false);
		addressMicroPointRefs = null;

		// POIs
		FilterReference facilityRefs = createFilterReference("facilityRefs", tables.get("RDF_POI_ADDRESS"), new String[]{"ORDER8_ID", "BUILTUP_ID" }, baseAdminRefs, 1, false, new String[]{"POI_ID" });

		// Facilities are POIs whose ORDER8_ID or BUILTUP_ID is checked against baseAdminRefs; with
		// exclude exceptions, POIs at locations on excluded links are removed before any POI table
		// is written.
		if (exceptionLinksToExclude != null) {
			facilityRefs.deleteRecords(candExcFacilitiesExcl);
		}

		// Name IDs are read from source RDF_POI_NAMES, so building them before that table is
		// written is fine.
		FilterReference facilityNameRefs = createFilterReference("facilityNameRefs", tables.get("RDF_POI_NAMES"), new String[]{"POI_ID" }, facilityRefs, 1, false, new String[]{"NAME_ID" });
		clipTable(tables.get("RDF_POI"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_NAMES"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_NAME"), new String[]{"NAME_ID" }, facilityNameRefs, 1, false);
		clipTable(tables.get("RDF_POI_NAME_TRANS"), new String[]{"NAME_ID" }, facilityNameRefs, 1, false);

		FilterReference namedPlaceRefs = createFilterReference("namedPlaceRefs", tables.get("RDF_CITY_POI"), new String[]{"ORDER8_ID", "BUILTUP_ID" }, baseAdminRefs, 1, false, new String[]{ "POI_ID" });

		// Same exclusion for named places, using the RDF_CITY_POI lookup made from the excluded
		// links.
		if (exceptionLinksToExclude != null) {
			namedPlaceRefs.deleteRecords(candExcNamedPlacesExcl);
		}

		FilterReference namedPlaceNameRefs = createFilterReference("namedPlaceNameRefs", tables.get("RDF_CITY_POI_NAMES"), new String[]{"POI_ID" }, namedPlaceRefs, 1, false, new String[]{"NAME_ID" });
		clipTable(tables.get("RDF_CITY_POI"), new String[]{"POI_ID" }, namedPlaceRefs, 1, false);
		clipTable(tables.get("RDF_CITY_POI_NAMES"), new String[]{"POI_ID" }, namedPlaceRefs, 1, false);
		clipTable(tables.get("RDF_CITY_POI_NAME"), new String[]{"NAME_ID" }, namedPlaceNameRefs, 1, false);
		clipTable(tables.get("RDF_CITY_POI_NAME_TRANS"), new String[]{"NAME_ID" }, namedPlaceNameRefs, 1, false);

		// Locations of facilities and named places are merged into one set used for RDF_LOCATION
		// and, much later, the SDO and WKT location tables.
		FilterReference facilityLocRefs = createFilterReference("facilityLocRefs", tables.get("RDF_POI_ADDRESS"), new String[]{"POI_ID" }, facilityRefs, 1, false, new String[]{"LOCATION_ID" });
		FilterReference namedPlaceLocRefs = createFilterReference("namedPlaceLocRefs", tables.get("RDF_CITY_POI"), new String[]{"POI_ID" }, namedPlaceRefs, 1, false, new String[]{"LOCATION_ID" });
		FilterReference allLocRefs = new FilterReference("allLocRefs", facilityLocRefs.filter);
		allLocRefs.addRecords(namedPlaceLocRefs);

		clipTable(tables.get("RDF_LOCATION"), new String[]{"LOCATION_ID" }, allLocRefs, 1, false);
		clipTable(tables.get("RDF_POI_ADDRESS"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_ADDRESS_TRANS"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_FEATURE"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_ASSOCIATION"), new String[]{"POI_ID", "PRIMARY_POI_ID" }, facilityRefs, 1, true);
		clipTable(tables.get("RDF_POI_CHILDREN"), new String[]{"POI_ID", "CHILD_POI_ID" }, facilityRefs, 1, true);
		clipTable(tables.get("RDF_POI_AIRPORT"), new String[]{"POI_ID" }, facilityRefs, 1, false);

		clipTable(tables.get("RDF_POI_SUBCATEGORY"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_RESTAURANT"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_REST_AREA"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_PLACE_OF_WORSHIP"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		clipTable(tables.get("RDF_POI_PETROL_STATION"), new String[]{"POI_ID" }, facilityRefs, 1, false);

		clipTable(tables.get("RDF_POI_CONTACT_INFORMATION"), new String[]{"POI_ID" }, facilityRefs, 1, false);
		copyWithoutClip(tables.get("RDF_POI_SUPPLIER"));

		// All POIs, facilities plus named places, drive vanity cities, chains and the subregion
		// POI tables.
		FilterReference allPoiRefs = new FilterReference("allPoiRefs", facilityRefs.filter);
		allPoiRefs.addRecords(namedPlaceRefs);

		FilterReference vanityCityRefs = createFilterReference("vanityCityRefs", tables.get("RDF_POI_VANITY_CITY"), new String[]{"POI_ID" }, allPoiRefs, 1, false, new String[]{"VANITY_CITY_ID" });
		// Vanity-city admin places and all their ancestors join baseAdminRefs, so admin-keyed
		// steps from here on include them, while the RDF_LINK patching and facility selection
		// above don't.
		FilterReference vanityCityHierarchy = collectAdminHierarchy(vanityCityRefs);
		clipTable(tables.get("RDF_POI_VANITY_CITY"), new String[]{"POI_ID" }, allPoiRefs, 1, false);
		baseAdminRefs.addRecords(vanityCityHierarchy);


		FilterReference poiChainRefs = createFilterReference("poiChainRefs", tables.get("RDF_POI_CHAINS"), new String[]{"POI_ID" }, allPoiRefs, 1, false, new String[]{"CHAIN_ID" });
		clipTable(tables.get("RDF_CHAIN"), new String[]{"CHAIN_ID" }, poiChainRefs, 1, false);
		clipTable(tables.get("RDF_CHAIN_NAME"), new String[]{"CHAIN_ID" }, poiChainRefs, 1, false);
		clipTable(tables.get("RDF_CHAIN_NAME_TRANS"), new String[]{"CHAIN_ID" }, poiChainRefs, 1, false);

		clipTable(tables.get("RDF_POI_CHAINS"), new String[]{"POI_ID" }, allPoiRefs, 1, false);

		// extended POI list
		// facilities
		FilterReference extListRefs = createFilterReference("extListRefs", tables.get("XTDP_POI_ADDRESS"), new String[]{"ORDER8_ID", "BUILTUP_ID" }, baseAdminRefs, 1, false, new String[]{"POI_ID" });
		FilterReference extListNameRefs = createFilterReference("extListNameRefs", tables.get("XTDP_POI_NAMES"), new String[]{"POI_ID" }, extListRefs, 1, false, new String[]{"NAME_ID" });
		clipTable(tables.get("XTDP_POI"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_NAMES"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_NAME"), new String[]{"NAME_ID" }, extListNameRefs, 1, false);
		clipTable(tables.get("XTDP_POI_NAME_TRANS"), new String[]{"NAME_ID" }, extListNameRefs, 1, false);

		// Extended-list locations are chosen directly by admin columns of the address rows rather
		// than through extListRefs.
		FilterReference extListLocRefs = createFilterReference("extListLocRefs", tables.get("XTDP_POI_ADDRESS"), new String[]{"ORDER8_ID", "BUILTUP_ID" }, baseAdminRefs, 1, false, new String[]{"LOCATION_ID" });
		clipTable(tables.get("XTDP_LOCATION"), new String[]{"LOCATION_ID" }, extListLocRefs, 1, false);
		clipTable(tables.get("XTDP_SDO_LOCATION"), new String[]{"LOCATION_ID" }, extListLocRefs, 1, false);
		clipTable(tables.get("XTDP_WKT_LOCATION"), new String[]{"LOCATION_ID" }, extListLocRefs, 1, false);

		clipTable(tables.get("XTDP_POI_ADDRESS"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_ADDRESS_TRANS"), new String[]{"POI_ID" }, extListRefs, 1, false);
		FilterReference extListChainRefs = createFilterReference("extListChainRefs", tables.get("XTDP_POI_CHAINS"), new String[]{"POI_ID" }, extListRefs, 1, false, new String[]{"CHAIN_ID" });
		clipTable(tables.get("XTDP_POI_CHAIN"), new String[]{"CHAIN_ID" }, extListChainRefs, 1, false);
		clipTable(tables.get("XTDP_POI_CHAIN_TRANS"), new String[]{"CHAIN_ID" }, extListChainRefs, 1, false);
		clipTable(tables.get("XTDP_POI_CHAINS"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_ATTRIBUTE"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_CONTACT_INFORMATION"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_CUISINES"), new String[]{"POI_ID" }, extListRefs, 1, false);
		clipTable(tables.get("XTDP_POI_CHILDREN"), new String[]{"POI_ID", "CHILD_POI_ID" }, extListRefs, 1, true);
		clipTable(tables.get("XTDP_POI_FEATURE"), new String[]{"POI_ID" }, extListRefs, 1, false);
		copyWithoutClip(tables.get("XTDP_POI_SUPPLIER"));
		FilterReference extListVanityCityRefs = createFilterReference("extListVanityCityRefs", tables.get("XTDP_POI_VANITY_CITY"), new String[]{"POI_ID" }, extListRefs, 1, false, new String[]{"VANITY_CITY_ID" });
		FilterReference extListVanityCityHierarchy = collectAdminHierarchy(extListVanityCityRefs);
		clipTable(tables.get("XTDP_POI_VANITY_CITY"), new String[]{"POI_ID" }, extListRefs, 1, false);
		// Extended-list vanity cities and their ancestors widen baseAdminRefs as well, ahead of
		// the subregion, zone, postal and country steps.
		baseAdminRefs.addRecords(extListVanityCityHierarchy);


		// FEATURE_POINTs
		FilterReference featurePointNameRefs = createFilterReference("featurePointNameRefs", tables.get("RDF_FEATURE_POINT_NAMES"), new String[]{"FP_ID" }, featurePointRefs, 1, false, new String[]{"NAME_ID" });
		// Feature points were collected from links earlier; their names are read from source data
		// before the name tables are written.
		clipTable(tables.get("RDF_FEATURE_POINT"), new String[]{"FP_ID" }, featurePointRefs, 1, false);
		clipTable(tables.get("RDF_FEATURE_POINT_NAMES"), new String[]{"FP_ID" }, featurePointRefs, 1, false);
		clipTable(tables.get("RDF_FEATURE_POINT_NAME"), new String[]{"NAME_ID" }, featurePointNameRefs, 1, false);
		clipTable(tables.get("RDF_FEATURE_POINT_PREP"), new String[]{"FP_ID" }, featurePointRefs, 1, false);

		// ADMIN_SUBREGIONs
		subRegionRefs = createFilterReference("subRegionRefs", tables.get("ADM_SUBREGION"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"ADMIN_SUBREGION_ID" });
		// subRegionRefs is rebuilt because baseAdminRefs has gained vanity-city hierarchies since
		// ADM_LINK_SUBREGION was written; the subregion tables use the wider set.
		clipTable(tables.get("ADM_SUBREGION"), new String[]{"ADMIN_SUBREGION_ID" }, subRegionRefs, 1, false);
		clipTable(tables.get("ADM_SUBREGION_DEF"), new String[]{"ADMIN_SUBREGION_ID" }, subRegionRefs, 1, false);
		clipTable(tables.get("ADM_POI_SUBREGION"), new String[]{"POI_ID" }, allPoiRefs, 1, false);
		clipTable(tables.get("ADM_CITY_POI_SUBREGION"), new String[]{"POI_ID" }, allPoiRefs, 1, false);

		// SIGNs
		FilterReference signRefsToExcl = new FilterReference("signRefsToExcl", signRefsToExclOrgLnks.filter);
		signRefsToExcl.addRecords(signRefsToExclDestLnks);

		clipTable(tables.get("RDF_SIGN_ORIGIN"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, false);
		clipTable(tables.get("RDF_SIGN_DESTINATION"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, false);
		clipTable(tables.get("RDF_SIGN_DESTINATION_TRANS"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, false);
		FilterReference signElementRefs = createFilterReference("signElementRefs", tables.get("RDF_SIGN_ELEMENT"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, false, new String[]{"SIGN_ELEMENT_ID" });
		clipTable(tables.get("RDF_SIGN_ELEMENT"), new String[]{"SIGN_ELEMENT_ID" }, signElementRefs, 1, false);
		clipTable(tables.get("RDF_SIGN_ELEMENT_TRANS"), new String[]{"SIGN_ELEMENT_ID" }, signElementRefs, 1, false);

		// Place zones are kept by base admin; their ZONE_IDs select RDF_ZONE, whose own admin
		// places are expanded to full hierarchies.
		clipTable(tables.get("RDF_PLACE_ZONE"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false);
		FilterReference zoneRefs = new FilterReference("zoneRefs", tables.get("RDF_PLACE_ZONE"), new String[]{"ZONE_ID" });
		clipTable(tables.get("RDF_ZONE"), new String[]{"ZONE_ID" }, zoneRefs, 1, false);

		FilterReference zoneAdminRefs = new FilterReference("zoneAdminRefs", tables.get("RDF_ZONE"), new String[]{"ADMIN_PLACE_ID" });
		zoneAdminRefs = collectAdminHierarchy(zoneAdminRefs);
		// Admin tables use this union of base admins and zone admins, while most other admin-keyed
		// tables use baseAdminRefs alone.
		FilterReference allAdminRefs = new FilterReference("allAdminRefs", FilterReference.FILTER_REF_DEFAULT_INIT_SIZE);
		allAdminRefs.addRecords(baseAdminRefs);
		allAdminRefs.addRecords(zoneAdminRefs);

		// admins referenced by neighboring links
		if (includeNeighbFeatures) {
			// Neighbour mode adds the left and right admin places of every final link and expands
			// them again to full hierarchies.
			allAdminRefs.addRecords(createFilterReference("adminsRefdByLinks", tables.get("RDF_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"LEFT_ADMIN_PLACE_ID", "RIGHT_ADMIN_PLACE_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE));
			allAdminRefs = collectAdminHierarchy(allAdminRefs);
		}

		// ADMINs
		clipTable(tables.get("RDF_ADMIN_PLACE"), new String[]{"ADMIN_PLACE_ID" }, allAdminRefs, 1, false);
		// The admin graph is kept by child, so edges from a kept place to any parent remain.
		clipTable(tables.get("RDF_ADMIN_GRAPH"), new String[]{"CHILD_ID" }, allAdminRefs, 1, false);
		clipTable(tables.get("RDF_ADMIN_HIERARCHY"), new String[]{"ADMIN_PLACE_ID" }, allAdminRefs, 1, false);
		clipTable(tables.get("RDF_ADMIN_ATTRIBUTE"), new String[]{"ADMIN_PLACE_ID" }, allAdminRefs, 1, false);
		// Daylight-saving rows are those referenced by the kept admin places.
		FilterReference dayLightSavingRefs = createFilterReference("dayLightSavingRefs", tables.get("RDF_ADMIN_PLACE"), new String[]{"ADMIN_PLACE_ID" }, allAdminRefs, 1, false, new String[]{"DST_ID" });
		clipTable(tables.get("RDF_ADMIN_DST"), new String[]{"DST_ID" }, dayLightSavingRefs, 1, false);

		// POSTAL_AREAs
		clipTable(tables.get("RDF_PLACE_POSTAL"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false);
		FilterReference postalAreaRefs = new FilterReference("postalAreaRefs", tables.get("RDF_PLACE_POSTAL"), new String[]{"POSTAL_AREA_ID" });
		clipTable(tables.get("RDF_ZONE_POSTAL"), new String[]{"POSTAL_AREA_ID" }, postalAreaRefs, 1, false, "ZONE_ID", zoneRefs);

		// countries of the selected admins
		FilterReference countryRefs = createFilterReference("countryRefs", tables.get("RDF_ADMIN_HIERARCHY"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"COUNTRY_ID" });

		// plus other referenced postal areas and countries
		if (includeNeighbFeatures) {
			// Neighbour mode also keeps postal areas on either side of the final links, plus the
			// countries of those postal areas.
			postalAreaRefs.addRecords(createFilterReference("postalRefdByLinks", tables.get("RDF_LINK"), new String[]{"LINK_ID" }, linkRefs, 1, false, new String[]{"LEFT_POSTAL_AREA_ID", "RIGHT_POSTAL_AREA_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE));
			countryRefs.addRecords(createFilterReference("countriesRefdByPostal", tables.get("RDF_POSTAL_AREA"), new String[]{"POSTAL_AREA_ID" }, postalAreaRefs, 1, false, new String[]{"COUNTRY_ID" }, FilterReference.FILTER_REF_LARGE_INDEX_INIT_SIZE));
		}
		// Last use of linkRefs; no later step may refer to it.
		linkRefs = null;

		// POSTAL_AREA
		clipTable(tables.get("RDF_POSTAL_AREA"), new String[]{"POSTAL_AREA_ID" }, postalAreaRefs, 1, false);

		// RDF_COUNTRY, RDF_COUNTRY_TRANS, RDF_ORDER_LEVEL
		clipTable(tables.get("RDF_COUNTRY"), new String[]{"COUNTRY_ID" }, countryRefs, 1, false);
		clipTable(tables.get("RDF_COUNTRY_TRANS"), new String[]{"COUNTRY_ID" }, countryRefs, 1, false);
		clipTable(tables.get("RDF_ORDER_LEVEL"), new String[]{"COUNTRY_ID" }, countryRefs, 1, false);

		// RDF_COUNTRY_PROFILE
		FilterReference isoCountryCodeRefs = createFilterReference("isoCountryCodeRefs", tables.get("RDF_ADMIN_HIERARCHY"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"ISO_COUNTRY_CODE" });
		// ISO codes of base admins drive the country profile and road sign tables, and later the
		// language code map.
		clipTable(tables.get("RDF_COUNTRY_PROFILE"), new String[]{"ISO_COUNTRY_CODE" }, isoCountryCodeRefs, 1, false);
		clipTable(tables.get("RDF_COUNTRY_ROAD_SIGN"), new String[]{"ISO_COUNTRY_CODE" }, isoCountryCodeRefs, 1, false);

		// ANNOTATION
		FilterReference annotationRefs = createFilterReference("annotationRefs", tables.get("RDF_ANNOTATION"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"ANNOTATION_ID" });
		// Annotations are kept by admin place; their IDs also join the file-feature union.
		clipTable(tables.get("RDF_ANNOTATION"), new String[]{"ANNOTATION_ID" }, annotationRefs, 1, false);


		// FILE_FEATUREs
		FilterReference featureFileRefs = new FilterReference("featureFileRefs");
		// RDF_FILE_FEATURE's FEATURE_ID mixes IDs of several kinds, so the kept set is the union
		// of cartos, facilities, road names and conditions with file rows, complex features,
		// annotations and sign elements; the FILE_IDs of those rows then select RDF_FILE.
		featureFileRefs.addRecords(applicableCartoRefs);
		featureFileRefs.addRecords(facilityRefs);
		featureFileRefs.addRecords(roadNamesWithFileRefs);
		featureFileRefs.addRecords(complFeatRefsToIncl);
		featureFileRefs.addRecords(conditionsWithFileRefs);
		featureFileRefs.addRecords(annotationRefs);
		featureFileRefs.addRecords(signElementRefs);
		clipTable(tables.get("RDF_FILE_FEATURE"), new String[]{"FEATURE_ID" }, featureFileRefs, 1, false);

		// FILEs
		FilterReference fileRefs = createFilterReference("fileRefs", tables.get("RDF_FILE_FEATURE"), new String[]{"FEATURE_ID" }, featureFileRefs, 1, false, new String[]{"FILE_ID" });
		clipTable(tables.get("RDF_FILE"), new String[]{"FILE_ID" }, fileRefs, 1, false);

		// AREA_TMCs
		FilterReference areaTMCRefs = new FilterReference("areaTMCRefs");
		// Area TMC rows are kept when their FEATURE_ID is a base admin, an applicable carto or a
		// kept zone.
		areaTMCRefs.addRecords(baseAdminRefs);
		areaTMCRefs.addRecords(applicableCartoRefs);
		areaTMCRefs.addRecords(zoneRefs);
		clipTable(tables.get("RDF_AREA_TMC"), new String[]{"FEATURE_ID" }, areaTMCRefs, 1, false);

		// RDF_FEATURE_NAMEs
		FilterReference featureRefs = new FilterReference("featureRefs");
		// Feature names are keyed by admins (the wider allAdminRefs), cartos, complex features and
		// zones; their NAME_IDs select names, translations and later phonetics.
		featureRefs.addRecords(allAdminRefs);
		featureRefs.addRecords(applicableCartoRefs);
		featureRefs.addRecords(complFeatRefsToIncl);
		featureRefs.addRecords(zoneRefs);
		clipTable(tables.get("RDF_FEATURE_NAMES"), new String[]{"FEATURE_ID" }, featureRefs, 1, true);
		FilterReference featureNameRefs = createFilterReference("featureNameRefs", tables.get("RDF_FEATURE_NAMES"), new String[]{"FEATURE_ID" }, featureRefs, 1, false, new String[]{"NAME_ID" });
		clipTable(tables.get("RDF_FEATURE_NAME"), new String[]{"NAME_ID" }, featureNameRefs, 1, true);
		clipTable(tables.get("RDF_FEATURE_NAME_TRANS"), new String[]{"NAME_ID" }, featureNameRefs, 1, true);

		// ASSOs
		FilterReference assoComplFeatRefsToExcl = createFilterReference("assoComplFeatRefsToExcl", tables.get("RDF_ASSO_CF"), new String[]{"CF_ID" }, complFeatRefsToExcl, 1, false, new String[]{"ASSO_ID" });
		// Association IDs tied to excluded complex features, kept buildings, facilities, cartos,
		// feature points and links are merged; complex features here use mode 1 and the rest mode
		// 2.
		FilterReference assoFacilityRefsToExcl = createFilterReference("assoFacilityRefsToExcl", tables.get("RDF_ASSO_POI"), new String[]{"POI_ID" }, facilityRefs, 2, false, new String[]{"ASSO_ID" });
		FilterReference assoCartoRefsToExcl = createFilterReference("assoCartoRefsToExcl", tables.get("RDF_ASSO_CARTO"), new String[]{"CARTO_ID" }, applicableCartoRefs, 2, false, new String[]{"ASSO_ID" });
		FilterReference assoFeaturePointRefsToExcl = createFilterReference("assoFeaturePointRefsToExcl", tables.get("RDF_ASSO_FEAT_POINT"), new String[]{"FP_ID" }, featurePointRefs, 2, false, new String[]{"ASSO_ID" });

		FilterReference assoRefsToExcl = new FilterReference("assoRefsToExcl");
		assoRefsToExcl.addRecords(assoComplFeatRefsToExcl);
		assoRefsToExcl.addRecords(assoBuildingRefsToExcl);
		assoRefsToExcl.addRecords(assoFacilityRefsToExcl);
		assoRefsToExcl.addRecords(assoCartoRefsToExcl);
		assoRefsToExcl.addRecords(assoFeaturePointRefsToExcl);
		assoRefsToExcl.addRecords(assoLinkRefsToExcl);

		// The merged set is run against RDF_ASSO with mode 2 to get kept associations, whose names
		// and date-time IDs are gathered before the association tables are written.
		FilterReference assoRefs = createFilterReference("assoRefs", tables.get("RDF_ASSO"), new String[]{"ASSO_ID" }, assoRefsToExcl, 2, false, new String[]{"ASSO_ID" });
		FilterReference assoNameRefs = createFilterReference("assoNameRefs", tables.get("RDF_ASSO_NAMES"), new String[]{"ASSO_ID" }, assoRefs, 1, false, new String[]{"NAME_ID" });
		FilterReference assoDateTimeRefs = createFilterReference("assoDateTimeRefs", tables.get("RDF_ASSO_DT"), new String[]{"ASSO_ID" }, assoRefs, 1, false, new String[]{"DT_ID" });
		clipTable(tables.get("RDF_ASSO"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_CF"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_BUILDING"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_POI"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_CARTO"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_LINK"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_FEAT_POINT"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_DT"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_NAMES"), new String[]{"ASSO_ID" }, assoRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_NAME"), new String[]{"NAME_ID" }, assoNameRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_NAME_TRANS"), new String[]{"NAME_ID" }, assoNameRefs, 1, true);
		clipTable(tables.get("RDF_ASSO_NATURAL_GUIDANCE"), new String[]{"ASSO_ID" }, assoRefs, 1, true);

		// VCE (phonetics)
		copyWithoutClip(tables.get("VCE_META_PREPOSITION"));

		copyWithoutClip(tables.get("VCE_META"));
		// Phonetic IDs are gathered from every kept name set, road names, street types, signs,
		// sign elements, geo overrides and the two copied metadata tables, then merged to clip
		// VCE_PHONETIC_TEXT.
		FilterReference phonemeFacilityNameRefs = createFilterReference("phonemeFacilityNameRefs", tables.get("VCE_POI_NAME"), new String[]{"NAME_ID" }, facilityNameRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeNamedPlaceNameRefs = createFilterReference("phonemeNamedPlaceNameRefs", tables.get("VCE_CITY_POI_NAME"), new String[]{"NAME_ID" }, namedPlaceNameRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeChainRefs = createFilterReference("phonemeChainRefs", tables.get("VCE_CHAIN_NAME"), new String[]{"CHAIN_ID" }, poiChainRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeStreetTypeRefs = createFilterReference("phonemeStreetTypeRefs", tables.get("VCE_STREET_TYPE"), new String[]{"STREET_TYPE_ID" }, streetTypeRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeFeatureNameRefs = createFilterReference("phonemeFeatureNameRefs", tables.get("VCE_FEATURE_NAME"), new String[]{"NAME_ID" }, featureNameRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeFeaturePointNameRefs = createFilterReference("phonemeFeaturePointNameRefs", tables.get("VCE_FEATURE_POINT_NAME"), new String[]{"NAME_ID" }, featurePointNameRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeAssoNameRefs = createFilterReference("phonemeAssoNameRefs", tables.get("VCE_ASSO_NAME"), new String[]{"NAME_ID" }, assoNameRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeRoadNameRefs = new FilterReference("phonemeRoadNameRefs", tables.get("VCE_ROAD_NAME"), new String[]{"PHONETIC_ID"});
		FilterReference phonemeSignDestRefs = createFilterReference("phonemeSignDestRefs", tables.get("VCE_SIGN_DESTINATION"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeSignElementRefs = createFilterReference("phonemeSignElementRefs", tables.get("VCE_SIGN_ELEMENT"), new String[]{"SIGN_ELEMENT_ID" }, signElementRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeGeoOverrideRefs = createFilterReference("phonemeGeoOverrideRefs", tables.get("VCE_GEO_OVERRIDE"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"PHONETIC_ID" });
		FilterReference phonemeMetaRefs = new FilterReference("phonemeMetaRefs", tables.get("VCE_META"), new String[]{"PHONETIC_ID"});
		FilterReference phonemeMetaPrePosRefs = new FilterReference("phonemeMetaPrePosRefs", tables.get("VCE_META_PREPOSITION"), new String[]{"PHONETIC_ID"});

		FilterReference phonemeRefs = new FilterReference("phonemeRefs");
		phonemeRefs.addRecords(phonemeFacilityNameRefs);
		phonemeRefs.addRecords(phonemeNamedPlaceNameRefs);
		phonemeRefs.addRecords(phonemeChainRefs);
		phonemeRefs.addRecords(phonemeRoadNameRefs);
		phonemeRefs.addRecords(phonemeStreetTypeRefs);
		phonemeRefs.addRecords(phonemeFeatureNameRefs);
		phonemeRefs.addRecords(phonemeFeaturePointNameRefs);
		phonemeRefs.addRecords(phonemeAssoNameRefs);
		phonemeRefs.addRecords(phonemeSignDestRefs);
		phonemeRefs.addRecords(phonemeSignElementRefs);
		phonemeRefs.addRecords(phonemeMetaRefs);
		phonemeRefs.addRecords(phonemeMetaPrePosRefs);
		phonemeRefs.addRecords(phonemeGeoOverrideRefs);
		// Each phonetic link table is then clipped by the key set that produced its phonetic IDs,
		// so text and link tables stay aligned.
		clipTable(tables.get("VCE_PHONETIC_TEXT"), new String[]{"PHONETIC_ID" }, phonemeRefs, 1, true);
		clipTable(tables.get("VCE_POI_NAME"), new String[]{"NAME_ID" }, facilityNameRefs, 1, true);
		clipTable(tables.get("VCE_CITY_POI_NAME"), new String[]{"NAME_ID" }, namedPlaceNameRefs, 1, true);
		clipTable(tables.get("VCE_CHAIN_NAME"), new String[]{"CHAIN_ID" }, poiChainRefs, 1, true);
		clipTable(tables.get("VCE_STREET_TYPE"), new String[]{"STREET_TYPE_ID" }, streetTypeRefs, 1, true);
		clipTable(tables.get("VCE_FEATURE_NAME"), new String[]{"NAME_ID" }, featureNameRefs, 1, true);
		clipTable(tables.get("VCE_FEATURE_POINT_NAME"), new String[]{"NAME_ID" }, featurePointNameRefs, 1, true);
		clipTable(tables.get("VCE_ASSO_NAME"), new String[]{"NAME_ID" }, assoNameRefs, 1, true);
		clipTable(tables.get("VCE_SIGN_DESTINATION"), new String[]{"SIGN_ID" }, signRefsToExcl, 2, true);
		clipTable(tables.get("VCE_SIGN_ELEMENT"), new String[]{"SIGN_ELEMENT_ID" }, signElementRefs, 1, true);
		clipTable(tables.get("VCE_GEO_OVERRIDE"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, true);
		clipTable(tables.get("VCE_LANGUAGE_CODE_MAP"), new String[]{"ISO_COUNTRY_CODE" }, isoCountryCodeRefs, 1, true);

		// DATE_TIMEs
		FilterReference conditionDateTimeRefs = new FilterReference("conditionDateTimeRefs", tables.get("RDF_CONDITION_DT"), new String[]{"DT_ID" }, FilterReference.FILTER_REF_MEDIUM_INDEX_INIT_SIZE);
		FilterReference dateTimeRefs = new FilterReference("dateTimeRefs");
		dateTimeRefs.addRecords(conditionDateTimeRefs);
		dateTimeRefs.addRecords(assoDateTimeRefs);
		clipTable(tables.get("RDF_DATE_TIME"), new String[]{"DT_ID" }, dateTimeRefs, 1, true);

		// RDF_TIME_DOMAINs
		FilterReference conditionsWithDateTimeRefs = new FilterReference("conditionsWithDateTimeRefs", tables.get("RDF_CONDITION_DT"), new String[]{"CONDITION_ID" });
		FilterReference timeDomainRefs = new FilterReference("timeDomainRefs");
		timeDomainRefs.addRecords(conditionsWithDateTimeRefs);
		timeDomainRefs.addRecords(assoRefs);
		timeDomainRefs.addRecords(baseAdminRefs);
		clipTable(tables.get("RDF_TIME_DOMAIN"), new String[]{"FEATURE_ID" }, timeDomainRefs, 1, true);


		// LOCATIONs
		clipTable(tables.get("SDO_LOCATION"), new String[]{"LOCATION_ID" }, allLocRefs, 1, false);
		// Location geometry uses the location set from facilities and named places built in the
		// POI steps.
		if (tables.get("WKT_LOCATION") != null) {
			clipTable(tables.get("WKT_LOCATION"), new String[]{"LOCATION_ID" }, allLocRefs, 1, false);
		}

		// CENSUSs
		FilterReference zoneCensusRefs = createFilterReference("zoneCensusRefs", tables.get("RDF_ZONE_CENSUS"), new String[]{"ZONE_ID" }, zoneRefs, 1, false, new String[]{"CENSUS_ID" });
		// Census rows are kept when reached from either a kept zone or a base admin.
		FilterReference adminCensusRefs = createFilterReference("adminCensusRefs", tables.get("RDF_ADMIN_CENSUS"), new String[]{"ADMIN_PLACE_ID" }, baseAdminRefs, 1, false, new String[]{"CENSUS_ID" });
		FilterReference censusRefs = new FilterReference("censusRefs");
		censusRefs.addRecords(zoneCensusRefs);
		censusRefs.addRecords(adminCensusRefs);
		clipTable(tables.get("RDF_CENSUS"), new String[]{"CENSUS_ID" }, censusRefs, 1, true);
		clipTable(tables.get("RDF_ZONE_CENSUS"), new String[]{"CENSUS_ID" }, censusRefs, 1, true);
		clipTable(tables.get("RDF_ADMIN_CENSUS"), new String[]{"CENSUS_ID" }, censusRefs, 1, true);

		// TMC
		FilterReference ebuCountryCodeRefs = createFilterReference("ebuCountryCodeRefs", tables.get("RDF_COUNTRY"), new String[]{"COUNTRY_ID" }, countryRefs, 1, false, new String[]{"EBU_COUNTRY_CODE" });
		// TMC tables are keyed by the EBU country codes of the kept countries, each tested with
		// allColumnsMustMatch true.
		clipTable(tables.get("TR_POINT_LOCATION"), new String[]{"EBU_COUNTRY_CODE" }, ebuCountryCodeRefs, 1, true);
		clipTable(tables.get("TR_LINEAR_LOCATION"), new String[]{"EBU_COUNTRY_CODE" }, ebuCountryCodeRefs, 1, true);
		clipTable(tables.get("TR_M_LOCATION_TABLE"), new String[]{"EBU_COUNTRY_CODE" }, ebuCountryCodeRefs, 1, true);
		clipTable(tables.get("TR_AREA_LOCATION"), new String[]{"EBU_COUNTRY_CODE" }, ebuCountryCodeRefs, 1, true);

		// Tables that do not require clipping but need to get copied
		// RDF_VERSION_INFO
		copyWithoutClip(tables.get("RDF_VERSION_INFO"));

		// RDF_META
		copyWithoutClip(tables.get("RDF_META"));
		// Metadata and product tables are copied whole; the SC_RULE and SC_PRODUCT_RULE copies are
		// skipped when the source lacks them.
		copyWithoutClip(tables.get("RDF_META_TRANS"));

		// RDF_META_PREMIUM*
		copyWithoutClip(tables.get("RDF_META_PREMIUM_ID"));
		copyWithoutClip(tables.get("RDF_META_PREMIUM_RULE"));
		copyWithoutClip(tables.get("RDF_META_PREMIUM_OBJECT"));
		copyWithoutClip(tables.get("RDF_META_PREMIUM_SUPPRESS"));
		copyWithoutClip(tables.get("RDF_META_PREMIUM_FEATURE"));
		copyWithoutClip(tables.get("RDF_META_PREMIUM_PACKAGE"));

		// SC_*
		copyWithoutClip(tables.get("SC_PRODUCT"));
		copyWithoutClip(tables.get("SC_PRODUCT_CARTO"));
		copyWithoutClip(tables.get("SC_PRODUCT_EXCEPTION"));
		copyWithoutClip(tables.get("SC_PRODUCT_SELECTION"));
		if (tables.get("SC_RULE") != null) {
			copyWithoutClip(tables.get("SC_RULE"));
		}
		if (tables.get("SC_PRODUCT_RULE") != null) {
			copyWithoutClip(tables.get("SC_PRODUCT_RULE"));
		}
		copyWithoutClip(tables.get("SC_SELECTION"));
		copyWithoutClip(tables.get("SC_STATS_TABLE_ROW_COUNT"));

		// RDF_META_PREPOSITION
		copyWithoutClip(tables.get("RDF_META_PREPOSITION"));

		// SCHEMA*
		copyWithoutClip(tables.get("SCHEMA_CHK_CONSTRAINTS"));
		copyWithoutClip(tables.get("SCHEMA_DEFINITION"));
		copyWithoutClip(tables.get("SCHEMA_PK_CONSTRAINTS"));
		copyWithoutClip(tables.get("SCHEMA_ORACLE"));
		copyWithoutClip(tables.get("SCHEMA_FK_CONSTRAINTS"));

        // recalculate RDF_LAYER_BOUNDARIES
        recalculateBoundingBox();

        // update RDF_STATS_TABLE_ROW_COUNT
        regenerateStatsTableRowCount();

		// Copies every remaining file of the source tree, control files included, but skips names
		// containing ".txt." and ending in ".gz", which the clip steps already wrote.
		copyDirectory(new File(sourceDirectory), new File(targetDirectory), false);

		// Any parsed table that no step wrote or copied is reported on stdout.
		for (Table t : tables.values()) {
			if (!t.clipping_isClipped) {
				System.out.println(t.name + " not clipped!");
			}
		}
		// Elapsed time is truncated to whole minutes: 119999 ms logs 1.
		log.info("File clipping finished after " + (System.currentTimeMillis() - start) / (60 * 1000) + " minutes");

		// The clipped files are loaded into a temporary SQLite database under the target
		// directory, written back out from it as loader files, and the database and install
		// directory are then deleted.
		if (needSqlPostProcessing) {
			start = System.currentTimeMillis();
			log.info("Loading clip into database for SQL post processing");
			// The timestamp in the name keeps repeated runs from reusing a database file.
			String sqliteDbFilePath = targetDirectory + "\\clip_temp_" + System.currentTimeMillis() + ".db";
			com.velvorix.rdf_psf_lite.Map map = new com.velvorix.rdf_psf_lite.Map("jdbc:sqlite:" + sqliteDbFilePath, "", "", false, false);
			String installTempDir = targetDirectory + "/install_temp";
			RDFInstaller.installRDF(map, log, targetDirectory, installTempDir, true, true, true, false, false, false);
			// Must run before map.close, since it reads every table through the open connection.
			dumpTablesIntoLoaderfiles(map);
			map.close();
			boolean deleted = new File(sqliteDbFilePath).delete();
			if (!deleted) {
				log.warn("Coludn't delete '" + new File(sqliteDbFilePath).getAbsolutePath() + "', please delete it manually");
			}
			FileUtils.deleteDirectory(new File(installTempDir));
			log.info("SQL clipping finished after " + (System.currentTimeMillis() - start) / (60 * 1000) + " minutes");
		}
	}

	/**
	 * For each table, the first of its clipped data files receives every row of the table's
	 * database copy as tab-separated UTF-8 text, gzip-compressed when its name ends in ".gz".
	 * Every later clipped file of that table is reopened and closed without writing, which leaves
	 * it empty.
	 */
	private void dumpTablesIntoLoaderfiles(com.velvorix.rdf_psf_lite.Map map) throws Exception {
		for (Table t : tables.values()) {
			boolean first = true;
			boolean isSdoTable = t.name.startsWith("SDO_");
			for (ControlFile cf : t.getControlFiles().values()) {
				for (String df : cf.clipping_clippedDatafiles) {
					// Opening a FileOutputStream truncates the file, so the earlier clipped
					// content is replaced even for files that receive no rows.
					try (OutputStream fos = df.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(df)) : new FileOutputStream(df)) {
						if (first) {
							try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"))) {
								try (PreparedStatement s = map.prepareForAnyDB("select * from " + t.name)) {
									try (ResultSet r = s.executeQuery()) {
										while (r.next()) {
											for (int c = 0; c < t.columns.size(); c++) {
												String value = r.getString(c + 1);
												if (value == null) {
													value = "";
												}
												// Columns are joined by tabs with a newline after
												// the last; null becomes empty. For SDO_ tables the
												// commas in column index 1 become tabs: row ("5",
												// "1,2,3") is written as "5\t1\t2\t3\n".
												bw.append((c == 0 ? "" : "\t") + ((c == 1 && isSdoTable) ? value.replace(",", "\t") : value) + (c == t.columns.size() - 1 ? "\n" : ""));
											}
										}
									}
								}
							}
						}
						first = false;
					}
				}
			}
		}
	}

	/**
	 * Chains three single-column lookups: region names to PRODUCT_IDs in SC_PRODUCT, those to
	 * SELECTION_IDs in SC_PRODUCT_SELECTION, and those to ADMIN_PLACE_IDs in SC_SELECTION.
	 * Duplicates are kept, and names with no match contribute nothing.
	 */
	private String[] convertProductRegionsToAdminPlacesIds(String[] productRegionCodes) throws Exception {
		log.info("Converting product-region / VSAM codes ...");
		FilterReference inputProductRegionCodes = new FilterReference("inputProductRegionCodes", productRegionCodes);

		// Retrieve IDs of given product regions
		Table scProductTable = tables.get("SC_PRODUCT");
		DataSet scProductResult = query(scProductTable, new String[]{ "NAME" }, inputProductRegionCodes, 0, 1);

		FilterReference productIdRefs = new FilterReference("productIdRefs", new String[0]);
		for(int i=0; i<scProductResult.rows(); i++) {
			String productId = scProductResult.getData(i, "PRODUCT_ID");
			productIdRefs.addRecord(productId);
		}

		// Retrieve selection IDs of selected product regions
		Table scProductSelectionTable = tables.get("SC_PRODUCT_SELECTION");
		DataSet scProductSelectionResult = query(scProductSelectionTable, new String[]{ "PRODUCT_ID" }, productIdRefs, 0, 1);

		FilterReference selectionIdRefs = new FilterReference("selectionIdRefs", new String[0]);
		for(int i=0; i<scProductSelectionResult.rows(); i++) {
			String selectionId = scProductSelectionResult.getData(i, "SELECTION_ID");
			selectionIdRefs.addRecord(selectionId);
		}

		// Locate corresponding admin place IDs
		Table scSelectionTable = tables.get("SC_SELECTION");
		DataSet scSelectionResult = query(scSelectionTable, new String[]{ "SELECTION_ID" }, selectionIdRefs, 0, 1);
		ArrayList<String> adminPlaceIdList = new ArrayList<String>(0);

		for(int i=0; i<scSelectionResult.rows(); i++) {
			String adminPlaceId = scSelectionResult.getData(i, "ADMIN_PLACE_ID");
			adminPlaceIdList.add(adminPlaceId);
		}

		log.info("Done ( found " + adminPlaceIdList.size() + " admin reference(s) ... )");
		String[] adminRefs = new String[adminPlaceIdList.size()];

		for(int el=0; el<adminPlaceIdList.size(); el++) {
			adminRefs[el] = adminPlaceIdList.get(el);
		}

		return adminRefs;
	}

	/**
	 * Maps region names to PRODUCT_IDs, then returns the CARTO_ID of every matching
	 * SC_PRODUCT_CARTO row, duplicates included.
	 */
	private String[] getProductCartoAssigments(String[] productRegionCodes) throws Exception {
		log.info("Retrieving cartographic features from product-region / VSAM codes ...");
		FilterReference inputProductRegionCodes = new FilterReference("inputProductRegionCodes", productRegionCodes);

		// Retrieve IDs of given product regions
		Table scProductTable = tables.get("SC_PRODUCT");
		DataSet scProductResult = query(scProductTable, new String[]{ "NAME" }, inputProductRegionCodes, 0, 1);

		FilterReference productIdRefs = new FilterReference("productIdRefs", new String[0]);
		for(int i=0; i<scProductResult.rows(); i++) {
			String productId = scProductResult.getData(i, "PRODUCT_ID");
			productIdRefs.addRecord(productId);
		}

		// Retrieve carto features of the selected products
		Table scProductCartoTable = tables.get("SC_PRODUCT_CARTO");
		DataSet scProductCartoResult = query(scProductCartoTable, new String[]{ "PRODUCT_ID" }, productIdRefs, 0, 1);
		ArrayList<String> productCartoAssignments = new ArrayList<String>(0);

		for(int i=0; i<scProductCartoResult.rows(); i++) {
			String cartoId = scProductCartoResult.getData(i, "CARTO_ID");
			productCartoAssignments.add(cartoId);
		}

		log.info("Done ( found " + productCartoAssignments.size() + " assignments ... )");
		String[] cartoRefs = new String[productCartoAssignments.size()];

		for(int el=0; el<productCartoAssignments.size(); el++) {
			cartoRefs[el] = productCartoAssignments.get(el);
		}

		return cartoRefs;
	}

	/**
	 * Maps region names to PRODUCT_IDs, then returns LINK_IDs of SC_PRODUCT_EXCEPTION rows for
	 * those products whose ACTION matches exactly; clipRdf calls it once with "I" and once with
	 * "E".
	 */
	private String[] getProductExceptionLinks(String[] productRegionCodes, String action) throws Exception {
		log.info("Retrieving exception links from product-region / VSAM codes ...");
		FilterReference inputProductRegionCodes = new FilterReference("inputProductRegionCodes", productRegionCodes);

		// Retrieve IDs of given product regions
		Table scProductTable = tables.get("SC_PRODUCT");
		DataSet scProductResult = query(scProductTable, new String[]{ "NAME" }, inputProductRegionCodes, 0, 1);

		FilterReference productIdRefs = new FilterReference("productIdRefs", new String[0]);
		for(int i=0; i<scProductResult.rows(); i++) {
			String productId = scProductResult.getData(i, "PRODUCT_ID");
			productIdRefs.addRecord(productId);
		}


		// Retrieve exception links with the given action
		Table scProductExceptionTable = tables.get("SC_PRODUCT_EXCEPTION");
		DataSet scProductExceptionResult = query(scProductExceptionTable, new String[]{ "PRODUCT_ID" }, productIdRefs, 0, 1);
		ArrayList<String> productExceptionLinks = new ArrayList<String>(0);

		for(int i=0; i<scProductExceptionResult.rows(); i++) {
			String linkId = scProductExceptionResult.getData(i, "LINK_ID");

			if(scProductExceptionResult.getData(i, "ACTION").equals(action)) { 
					productExceptionLinks.add(linkId);
			}
		}

		log.info("Done ( found " + productExceptionLinks.size() + " exception link(s) ... )");
		String[] linkRefs = new String[productExceptionLinks.size()];

		for(int el=0; el<productExceptionLinks.size(); el++) {
			linkRefs[el] = productExceptionLinks.get(el);
		}

		return linkRefs;
	}

	/**
	 * Reduces each given admin place to its lowest levels. An ID that is a built-up area is kept
	 * as is; otherwise all hierarchy rows below it at its level are fetched, and each contributes
	 * its BUILTUP_ID if set, else its ORDER8_ID. Example: for an ORDER1 place, rows (order8 200,
	 * no built-up) and (order8 200, built-up 300) give 200 and 300.
	 */
	private FilterReference createAdminIdBasedFilter(String[] adminIds) throws Exception {
		FilterReference inputAdminRef = new FilterReference("inputAdminRef", adminIds);

		Table adminHierarchyTable = tables.get("RDF_ADMIN_HIERARCHY");
		DataSet result = query(adminHierarchyTable, new String[]{"ADMIN_PLACE_ID" }, inputAdminRef, 0, 1);

		FilterReference lowestAdminRef = new FilterReference("lowestAdminRef");
		for (int i = 0; i < result.rows(); i++) {
			String adminPlaceId = result.getData(i, "ADMIN_PLACE_ID");
			String levelColumn = null;
			// A row whose ADMIN_PLACE_ID equals its BUILTUP_ID is the built-up place itself and
			// needs no sub-query.
			if (adminPlaceId.equals(result.getData(i, "BUILTUP_ID"))) {
				lowestAdminRef.addRecord(result.getData(i, "BUILTUP_ID"));
			} else {
				// The level is found by testing ORDER8, ORDER2, ORDER1 and COUNTRY columns in that
				// order against the row's own ID.
				if (adminPlaceId.equals(result.getData(i, "ORDER8_ID"))) {
					levelColumn = "ORDER8_ID";
				} else if (adminPlaceId.equals(result.getData(i, "ORDER2_ID"))) {
					levelColumn = "ORDER2_ID";
				} else if (adminPlaceId.equals(result.getData(i, "ORDER1_ID"))) {
					levelColumn = "ORDER1_ID";
				} else if (adminPlaceId.equals(result.getData(i, "COUNTRY_ID"))) {
					levelColumn = "COUNTRY_ID";
				}

				FilterReference subRef = new FilterReference("subRef", new String[]{ adminPlaceId });
				DataSet subResult = query(adminHierarchyTable, new String[]{ levelColumn }, subRef, 0, 1);
 
				for (int j = 0; j < subResult.rows(); j++) {
					String order8Id = subResult.getData(j, "ORDER8_ID");
					String builtupId = subResult.getData(j, "BUILTUP_ID");

					// Blank checks use trim, so whitespace-only IDs count as empty.
					if (builtupId.trim().length() > 0) {
						lowestAdminRef.addRecord(builtupId);
					} else if (order8Id.trim().length() > 0) {
						lowestAdminRef.addRecord(order8Id);
					}
				}
			}
		}

		return lowestAdminRef;
	}

	/**
	 * Normalises each code in place in the caller's array to trimmed upper case and requires
	 * exactly three characters: " deu" becomes "DEU", "DE" throws. Returns every ADMIN_PLACE_ID
	 * whose hierarchy row carries one of the codes.
	 */
	private FilterReference createCountryBasedFilter(String[] isoCountryCodes) throws Exception {
		for (int i = 0; i < isoCountryCodes.length; i++) {
			String c = isoCountryCodes[i].trim().toUpperCase();
			if (c.length() != 3) {
				throw new Exception("invalid ISO country code '" + c + "'");
			}
			isoCountryCodes[i] = c;
		}

		FilterReference isoCountryCodeRef = new FilterReference("isoCountryCodeRef", isoCountryCodes);
		DataSet admins = query(tables.get("RDF_ADMIN_HIERARCHY"), new String[]{ "ISO_COUNTRY_CODE" }, isoCountryCodeRef, 0, 1);
		FilterReference adminRef = new FilterReference("productIdRefs", new String[0]);
		for (int i = 0; i < admins.rows(); i++) {
			adminRef.addRecord(admins.getData(i, "ADMIN_PLACE_ID"));
		}

		return adminRef;
	}

	/**
	 * Starts from the input IDs and adds each non-empty BUILTUP, ORDER8, ORDER2, ORDER1 and
	 * COUNTRY ID of their hierarchy rows. Example: built-up 300 under order8 200, order2 150,
	 * order1 100 and country 1 yields {300, 200, 150, 100, 1}.
	 */
	private FilterReference collectAdminHierarchy(FilterReference inputAdminRefs) throws Exception {
		FilterReference outPutAdminRefs = new FilterReference("outPutAdminRefs", inputAdminRefs.filter);
		DataSet result = query(tables.get("RDF_ADMIN_HIERARCHY"), new String[]{"ADMIN_PLACE_ID" }, inputAdminRefs, 0, 1);

		for (int i = 0; i < result.rows(); i++) {
			// Unlike createAdminIdBasedFilter, emptiness is tested without trim.
			if (result.getData(i, "BUILTUP_ID").length() > 0) {
				outPutAdminRefs.addRecord(result.getData(i, "BUILTUP_ID"));
			}
			if (result.getData(i, "ORDER8_ID").length() > 0) {
				outPutAdminRefs.addRecord(result.getData(i, "ORDER8_ID"));
			}
			if (result.getData(i, "ORDER2_ID").length() > 0) {
				outPutAdminRefs.addRecord(result.getData(i, "ORDER2_ID"));
			}
			if (result.getData(i, "ORDER1_ID").length() > 0) {
				outPutAdminRefs.addRecord(result.getData(i, "ORDER1_ID"));
			}
			if (result.getData(i, "COUNTRY_ID").length() > 0) {
				outPutAdminRefs.addRecord(result.getData(i, "COUNTRY_ID"));
			}
		}

		return outPutAdminRefs;
	}

	/**
	 * Recursively mirrors the source tree; with copyLoaderFiles false, "RDF_LINK.txt.001.gz" is
	 * skipped while "RDF_LINK.ctl" is copied. copyFile overwrites existing targets.
	 */
	private void copyDirectory(File sourceDirectory, File targetDirectory, boolean copyLoaderFiles) throws Exception {
		if (!targetDirectory.exists()) {
			targetDirectory.mkdirs();
		}

		File[] files = sourceDirectory.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			File targetFile = new File(targetDirectory, fileName);

			if (f.isDirectory()) {
				copyDirectory(f, targetFile, copyLoaderFiles);
			} else if (copyLoaderFiles || !fileName.toLowerCase().contains(".txt.") || !fileName.toLowerCase().endsWith(".gz")) {
				// loader data files (*.txt.*.gz) are skipped unless requested
				copyFile(f, targetFile);
			}
		}
	}

	/**
	 * Copies bytes in 30000-byte chunks until read returns -1, creating the parent directory
	 * first; both streams are closed by try-with-resources even on failure.
	 */
	private static void copyFile(File sourceFile, File targetFile) throws IOException {
		if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}

		try (InputStream fIn = new BufferedInputStream(new FileInputStream(sourceFile))) {
			try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(targetFile))) {
				byte buf[] = new byte[30000];
				while (true) {
					int n = fIn.read(buf);
					if (n < 0) {
						break;
					} else {
						fOut.write(buf, 0, n);
					}
				}
			}
		}
	}

	/**
	 * Writes RDF_STATS_TABLE_ROW_COUNT through RdfStatsTableRowCountUpdatingFilter, which gets the
	 * whole tables map and the TABLE_NAME, GROUP_TYPE and SOURCE_COUNT column indexes; clipRdf
	 * calls it after every other table has been written or copied, so their accumulated counts are
	 * complete.
	 */
	private void regenerateStatsTableRowCount() throws Exception {
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		Table table = getTable("RDF_STATS_TABLE_ROW_COUNT");
		long cnt = 0;
		for (ControlFile ldrfile : table.getControlFiles().values()) {
			for (String df : ldrfile.datafiles) {
				// Same source-to-target path mapping and refusal of existing files as clipTable.
				String targetFile = targetDirectory + df.substring(sourceDirectory.length());
				if (new File(targetFile).exists()) {
					throw new Exception("File " + targetFile + " already exists");
				}

                RdfStatsTableRowCountUpdatingFilter f = new RdfStatsTableRowCountUpdatingFilter(df, targetFile, ldrfile,  tables, 1, table.getColumnIndex("TABLE_NAME"), table.getColumnIndex("GROUP_TYPE"), table.getColumnIndex("SOURCE_COUNT"));
                Long _cnt = f.getResultCount();
                cnt += _cnt;
                table.clipping_addToCount(ldrfile.module, _cnt);
				log.info(new File(targetFile).getName() + " written");
				ldrfile.clipping_clippedDatafiles.add(targetFile);
			}
		}
		log.info("Clipped " + table.name + " -> " + cnt + " rows");
		table.clipping_isClipped = true;
	}

    /**
     * Writes RDF_LAYER_BOUNDARIES through LayerBoundaryCalculationFilter, which receives the whole
     * tables map; clipRdf calls it after all clip and copy steps, and the result is recorded in
     * the same way as clipTable.
     */
    private void recalculateBoundingBox() throws Exception {
        if (cancelled) {
            throw new Exception("Cancelled");
        }

        Table table = getTable("RDF_LAYER_BOUNDARIES");
        long cnt = 0;
        for (ControlFile lf : table.getControlFiles().values()) {
            for (String df : lf.datafiles) {
                String targetFile = targetDirectory + df.substring(sourceDirectory.length());
                if (new File(targetFile).exists()) {
                    throw new Exception("File " + targetFile + " already exists");
                }

                LayerBoundaryCalculationFilter f = new LayerBoundaryCalculationFilter(df, targetFile, lf, tables, 1);
                Long _cnt = f.getResultCount();
                cnt += _cnt;
                table.clipping_addToCount(lf.module, _cnt);
                log.info(new File(targetFile).getName() + " written");
                lf.clipping_clippedDatafiles.add(targetFile);
            }
        }
        log.info("Clipped " + table.name + " -> " + cnt + " rows");
        table.clipping_isClipped = true;
    }

	private Table getTable(String name) {
		return tables.get(name);
	}

	/**
	 * Reads every RDF_COUNTRY row, keeps each ISO code once, sorts them and joins them with single
	 * spaces: rows DEU, AUT, DEU give "AUT DEU". Needs readRdf first.
	 */
	public String getAvailableCountries() throws Exception {
		String countries = "";

		Table countryTable = tables.get("RDF_COUNTRY");
		DataSet result = query(countryTable, null, null, 0, 1);
		int columnIndex = countryTable.getColumnIndex("ISO_COUNTRY_CODE");
		List<String> sorted = new ArrayList<String>();
		for (int i = 0; i < result.data.size(); i++) {
			if (!sorted.contains(result.data.get(i)[columnIndex])) {
				sorted.add(result.data.get(i)[columnIndex]);
			}
		}
		Collections.sort(sorted);
		for (String c : sorted) {
			countries += (countries.isEmpty() ? "" : " ") + c;
		}
		return countries;
	}

	/**
	 * Lists SC_PRODUCT names whose DESCRIPTION starts with "Region", sorted and space-joined;
	 * unlike getAvailableCountries it keeps duplicate names.
	 */
	public String getAvailableProductRegions() throws Exception {
		String productRegions = "";

		Table productRegionTable = tables.get("SC_PRODUCT");
		DataSet result = query(productRegionTable, null, null, 0, 1);
		int nameColumnIndex = productRegionTable.getColumnIndex("NAME");
		int descriptionColumnIndex = productRegionTable.getColumnIndex("DESCRIPTION");
		List<String> sorted = new ArrayList<String>();
		for (int i = 0; i < result.data.size(); i++) {
			if (result.data.get(i)[descriptionColumnIndex].startsWith("Region")) {
				sorted.add(result.data.get(i)[nameColumnIndex]);
			}
		}
		Collections.sort(sorted);
		for (String c : sorted) {
			productRegions += (productRegions.isEmpty() ? "" : " ") + c;
		}
		return productRegions;
	}

	/**
	 * Writes one table: for each control file, rows of each source data file are tested on the
	 * given columns against ref and the survivors go to the mirrored target path. The row count is
	 * added to the table's per-module total, the target recorded in clipping_clippedDatafiles, and
	 * clipping_isClipped set so the final report and progress log see it.
	 */
	private void clipTable(Table table, String[] columnNames, FilterReference ref, int compareMode, boolean allColumnsMustMatch) throws Exception {
		long start = System.currentTimeMillis();
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		long cnt = 0;
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(columnNames));

			for (String df : lf.datafiles) {
				// Example: source "/data/rdf", data file "/data/rdf/x/RDF_LINK.txt.gz" and target
				// "/out" give "/out/x/RDF_LINK.txt.gz".
				String targetFile = targetDirectory + df.substring(sourceDirectory.length());
				// Refusing existing files means no table may be written twice in one run, and a
				// non-empty target tree fails here.
				if (new File(targetFile).exists()) {
					throw new Exception("File " + targetFile + " already exists");
				}

				Long _cnt = new MultiColumnFilter(condition, df, targetFile, compareMode, allColumnsMustMatch).getResultCount();
				cnt += _cnt;
				table.clipping_addToCount(lf.module, _cnt);
				log.info(new File(targetFile).getName() + " written");
				lf.clipping_clippedDatafiles.add(targetFile);
			}
		}
		table.clipping_isClipped = true;
		log.info("Clipped " + table.name + " -> " + cnt + " rows");
		// Progress counts all tables written so far, so "120th of 300" means 120 tables done;
		// elapsed time is whole minutes and the heap figure is total, not used, memory in MB.
		int numTablesClipped = 0;
		for (Table t : tables.values()) {
			if (t.clipping_isClipped) {
				numTablesClipped++;
			}
		}
		long end = System.currentTimeMillis();
		log.info(numTablesClipped + "th of " + tables.size() + " tabs done in " + (end - start) / (60 * 1000) + " min, heap " + (Runtime.getRuntime().totalMemory()) / 1024 / 1024 + "MB");
	}


	/**
	 * Same as clipTable, but hands MultiColumnFilter the valid references, the column indexes of
	 * LEFT_ADMIN_PLACE_ID, RIGHT_ADMIN_PLACE_ID, LEFT_POSTAL_AREA_ID and RIGHT_POSTAL_AREA_ID in
	 * that order, and clipType; clipRdf uses it only for RDF_LINK.
	 */
	private void clipTableAndPatchReferences(Table table, String[] columnNames, FilterReference ref, int compareMode, boolean allColumnsMustMatch, FilterReference validReferences) throws Exception {
		long start = System.currentTimeMillis();
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		long cnt = 0;
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(columnNames));

			for (String df : lf.datafiles) {
				int[] patchColumnIndexes = new int[4];
				patchColumnIndexes[0] = table.getColumnIndex("LEFT_ADMIN_PLACE_ID");
				patchColumnIndexes[1] = table.getColumnIndex("RIGHT_ADMIN_PLACE_ID");
				patchColumnIndexes[2] = table.getColumnIndex("LEFT_POSTAL_AREA_ID");
				patchColumnIndexes[3] = table.getColumnIndex("RIGHT_POSTAL_AREA_ID");

				String targetFile = targetDirectory + df.substring(sourceDirectory.length());
				if (new File(targetFile).exists()) {
					throw new Exception("File " + targetFile + " already exists");
				}

				Long _cnt = new MultiColumnFilter(condition, df, targetFile, compareMode, allColumnsMustMatch, validReferences, patchColumnIndexes, clipType).getResultCount();
				cnt += _cnt;
				table.clipping_addToCount(lf.module, _cnt);
				log.info(new File(targetFile).getName() + " written");
				lf.clipping_clippedDatafiles.add(targetFile);
			}
		}
		table.clipping_isClipped = true;
		log.info("Clipped " + table.name + " -> " + cnt + " rows");
		int numTablesClipped = 0;
		for (Table t : tables.values()) {
			if (t.clipping_isClipped) {
				numTablesClipped++;
			}
		}
		long end = System.currentTimeMillis();
		log.info(numTablesClipped + "th of " + tables.size() + " tabs done in " + (end - start) / (60 * 1000) + " min, heap " + (Runtime.getRuntime().totalMemory()) / 1024 / 1024 + "MB");
	}
	/**
	 * Same as clipTable, but each row is also checked against additionalFilterReferences on the
	 * named extra column, as for carto links, link zones and zone-postal rows.
	 */
	private void clipTable(Table table, String[] columnNames, FilterReference ref, int compareMode, boolean allColumnsMustMatch, String additionalFilterColumnName, FilterReference additionalFilterReferences) throws Exception {
		long start = System.currentTimeMillis();
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		long cnt = 0;
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(columnNames));

			for (String df : lf.datafiles) {
				int additionalFilterColumnIndex = table.getColumnIndex(additionalFilterColumnName);

				String targetFile = targetDirectory + df.substring(sourceDirectory.length());
				if (new File(targetFile).exists()) {
					throw new Exception("File " + targetFile + " already exists");
				}

				Long _cnt = new MultiColumnFilter(condition, df, targetFile, compareMode, allColumnsMustMatch, additionalFilterReferences, additionalFilterColumnIndex).getResultCount();
				cnt += _cnt;
				table.clipping_addToCount(lf.module, _cnt);
				log.info(new File(targetFile).getName() + " written");
				lf.clipping_clippedDatafiles.add(targetFile);
			}
		}
		table.clipping_isClipped = true;
		log.info("Clipped " + table.name + " -> " + cnt + " rows");
		int numTablesClipped = 0;
		for (Table t : tables.values()) {
			if (t.clipping_isClipped) {
				numTablesClipped++;
			}
		}
		long end = System.currentTimeMillis();
		log.info(numTablesClipped + "th of " + tables.size() + " tabs done in " + (end - start) / (60 * 1000) + " min, heap " + (Runtime.getRuntime().totalMemory()) / 1024 / 1024 + "MB");
	}

	/**
	 * Scans every source data file of the table, tests rows on the condition columns against ref,
	 * and collects the target-column values of matching rows into a new set. Nothing is written,
	 * so it may run before or after the table's clip with the same result.
	 */
	private FilterReference createFilterReference(String filterRefenceName, Table table, String[] conditionColumnNames, FilterReference ref, int compareMode, boolean allColumnsMustMatch, String[] targetColumnNames) throws Exception {
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		FilterReference targetRefs = new FilterReference(filterRefenceName, FilterReference.FILTER_REF_DEFAULT_INIT_SIZE);

		long start = System.currentTimeMillis();
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(conditionColumnNames));

			int[] targetColumnIndexes = table.getColumnIndexes(targetColumnNames);
			for (String df : lf.datafiles) {
				// Only the constructor's side effect is needed: it fills targetRefs, and the
				// filter object itself is discarded.
				new MultiColumnFilter(condition, df, targetRefs, compareMode, allColumnsMustMatch, targetColumnIndexes);
			}
		}
		long end = System.currentTimeMillis();
		log.info("Ref " + filterRefenceName + " has " + targetRefs.getLength() + " " + table.name + " records, " + (end - start) / (60 * 1000) + " min");

		return targetRefs;
	}

	/**
	 * Same as the other overload, but sizes the new set with initFilterRefSize, which clipRdf uses
	 * for the large link and admin sets.
	 */
	private FilterReference createFilterReference(String filterRefenceName, Table table, String[] conditionColumnNames, FilterReference ref, int compareMode, boolean allColumnsMustMatch, String[] targetColumnNames, int initFilterRefSize) throws Exception {
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		FilterReference targetRefs = new FilterReference(filterRefenceName, initFilterRefSize);

		long start = System.currentTimeMillis();
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(conditionColumnNames));

			int[] targetColumnIndexes = table.getColumnIndexes(targetColumnNames);
			for (String df : lf.datafiles) {
				new MultiColumnFilter(condition, df, targetRefs, compareMode, allColumnsMustMatch, targetColumnIndexes);
			}
		}
		long end = System.currentTimeMillis();
		log.info("Ref " + filterRefenceName + " has " + targetRefs.getLength() + " " + table.name + " records, " + (end - start) / (60 * 1000) + " min");

		return targetRefs;
	}

	/**
	 * Reads rows with every column of the table into one DataSet. Null column names and null ref
	 * together select every row; otherwise rows are tested on the given columns. Tables with more
	 * than one control file are rejected, and maxResultSize 0 means no limit, as all callers pass.
	 */
	private static DataSet query(Table table, String[] columnNames, FilterReference ref, long maxResultSize, int compareMode) throws Exception {
		if (table.getControlFiles().size() > 1) {
			throw new Exception("More than one loader file not supported.");
		}

		DataSet result = null;
		for (ControlFile lf : table.getControlFiles().values()) {
			Condition condition;
			if (columnNames == null && ref == null) {
				condition = new AlwaysTrueCondition();
			} else {
				condition = new FixedReferenceListCondition(ref, table.getColumnIndexes(columnNames));
			}

			// all columns will be returned
			String[] columns = new String[table.columns.size()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = table.columns.get(i).getName();
			}

			for (String df : lf.datafiles) {
				QueryFilter f = new QueryFilter(condition, columns, maxResultSize, df, compareMode);

				if (result == null) {
					result = f.result;
				} else {
					result.data.addAll(f.result.data);
				}
				// The limit is checked only between data files, so the result may exceed it by the
				// size of the last file read.
				if (maxResultSize != 0 && result.data.size() >= maxResultSize) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Copies a table's data files unchanged to the mirrored target paths, refusing existing files
	 * like clipTable. A null table, or one without control files, is only logged with a stack
	 * trace and skipped.
	 */
	private void copyWithoutClip(Table table) throws Exception {
		if (cancelled) {
			throw new Exception("Cancelled");
		}

		if (table == null) {
			log.info("Cannot clip a table that does not exist", new IllegalArgumentException());
			return;
		} else if (table.getControlFiles() == null) {
			log.info("Table \"" + table.name + "\" does not have any loader files. Cannot clip or copy it.", new IllegalArgumentException());
			return;
		}

		log.info("Copying without clipping: " + table.name);
		for (ControlFile lf : table.getControlFiles().values()) {
			for (String df : lf.datafiles) {
				String targetFile = targetDirectory + df.substring(sourceDirectory.length());
				if (new File(targetFile).exists()) {
					throw new Exception("File " + targetFile + " already exists");
				}

				copyFile(new File(df), new File(targetFile));
				lf.clipping_clippedDatafiles.add(targetFile);
			}
			// -2 is added as each module's count instead of a row count, since no rows are read
			// here.
			table.clipping_addToCount(lf.module, -2L);
		}
		log.info("Copied datafiles of table " + table.name + ".\n");
		table.clipping_isClipped = true;
	}

	/**
	 * Takes effect at the next step boundary, where the step throws "Cancelled" and clipRdf stops.
	 */
	public void cancel() {
		cancelled = true;
	}
}
