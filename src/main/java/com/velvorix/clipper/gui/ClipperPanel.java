/*
 * Builds a Swing form that collects an RDF source directory, a clip mode, a blank-separated id
 * list, a bordering-features option and a target directory, prefilling each from a shared
 * Properties object. "Start Clipping" runs the panel's own run() on a background thread, which
 * writes the current inputs back into those properties, builds an RdfClipper, calls readRdf then
 * clipRdf, and reports success or a stack trace in a dialog. "Cancel" forwards to the clipper
 * stored by the latest run. The "List" buttons start an RdfDirectorySearchThread that fills the id
 * area through foundCountriesOrVsams.
 */
package com.velvorix.clipper.gui;

import com.velvorix.clipper.RdfClipper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ClipperPanel extends JPanel implements Runnable {
	private static final long serialVersionUID = -8056094990431491051L;

	/**
	 * Package-private so RdfDirectorySearchThread can log through the panel's logger.
	 */
	Logger log = Logger.getLogger(getClass());

	JTextField textRdfDirectory;
	private JTextField txtTargetDirectory;
	/**
	 * Package-private because RdfDirectorySearchThread writes its progress message here before the
	 * search result replaces it.
	 */
	JTextArea idArea;
	private JCheckBox chbxIncludeNeighbFeat;
	private JCheckBox chcxCreateMultClips;
	@SuppressWarnings("unused")
	boolean createMultClips = false;
	private JRadioButton clipModeChkBoxCountry;
	private JRadioButton clipModeChkBoxAdmin;
	private JRadioButton clipModeChkBoxProductRegion;

	/**
	 * Read here to prefill the fields and mutated by run() and shutdown(); the caller keeps the
	 * same object.
	 */
	private Properties userSessionProperties;
	/**
	 * Replaced by each run() and read by Cancel; it stays null until the first clip starts, so
	 * Cancel before that only logs.
	 */
	private RdfClipper rdfClipper;
	/**
	 * Kept so a second Start click can see whether the previous clip thread is still alive.
	 */
	private Thread clipperThread;

	public ClipperPanel(Properties userSessionPropes) {
		this.userSessionProperties = userSessionPropes;
		setLayout(new BorderLayout());

		JPanel upperPanel = new JPanel(new GridLayout(0, 1));

		JPanel sourcePanel = new JPanel(new BorderLayout());
		sourcePanel.add(new JLabel("1. RDF Directory: "), BorderLayout.WEST);
		this.textRdfDirectory = new JTextField(userSessionProperties.getProperty("CLIP_INPUT_DIR"));
		sourcePanel.add(this.textRdfDirectory, BorderLayout.CENTER);
		JButton b = new JButton("Search ...");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClipperPanel.this.textRdfDirectory.setText(
						getDirectoryByFilechooser(ClipperPanel.this.textRdfDirectory.getText(),
								"Select RDF directory"));
			}
		});
		sourcePanel.add(b, BorderLayout.EAST);
		upperPanel.add(sourcePanel);

		JPanel modePanel = new JPanel(new BorderLayout());
		modePanel.add(new JLabel("2. Clip by "), BorderLayout.WEST);
		JPanel modePanel1 = new JPanel();
		ButtonGroup clipModeButtonGroup = new ButtonGroup();
		String prevClipMode = userSessionProperties.getProperty("CLIP_MODE");
		// With no stored mode, Country starts selected; a stored value matching none of the three
		// constants leaves every button unselected, and run() then falls through to product
		// region.
		if (prevClipMode == null)
			prevClipMode = RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE;
		this.clipModeChkBoxCountry = new JRadioButton("Country", prevClipMode.equals(RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE));
		clipModeButtonGroup.add(this.clipModeChkBoxCountry);
		modePanel1.add(this.clipModeChkBoxCountry);
		b = new JButton("List");
		b.setToolTipText("List the countries mentioned in this RDF");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				ClipperPanel.this.clipModeChkBoxCountry.setSelected(true);
				try {
					// The search thread's constructor checks the directory and starts itself, so
					// an empty directory throws here and becomes an error dialog without any
					// thread being started.
					new RdfDirectorySearchThread(ClipperPanel.this.textRdfDirectory.getText(), RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE, ClipperPanel.this);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(ClipperPanel.this, e.getMessage(),
							"Error looking up countries in RDF", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		});
		modePanel1.add(b);
		this.clipModeChkBoxAdmin = new JRadioButton("Admin IDs", prevClipMode.equals(RdfClipper.CLIP_TYPE_ADMIN));
		clipModeButtonGroup.add(this.clipModeChkBoxAdmin);
		modePanel1.add(this.clipModeChkBoxAdmin);
		this.clipModeChkBoxProductRegion = new JRadioButton("Product Region (VSAM)", prevClipMode.equals(RdfClipper.CLIP_TYPE_PRODUCT_REGION));
		clipModeButtonGroup.add(this.clipModeChkBoxProductRegion);
		modePanel1.add(this.clipModeChkBoxProductRegion);
		b = new JButton("List");
		b.setToolTipText("List the VSAMs mentioned in this RDF");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				ClipperPanel.this.clipModeChkBoxProductRegion.setSelected(true);
				try {
					new RdfDirectorySearchThread(ClipperPanel.this.textRdfDirectory.getText(), RdfClipper.CLIP_TYPE_PRODUCT_REGION, ClipperPanel.this);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(ClipperPanel.this, e.getMessage(),
							"Error looking up regions in RDF", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		});
		modePanel1.add(b);
		modePanel.add(modePanel1, BorderLayout.EAST);

		upperPanel.add(modePanel);

		upperPanel.add(new JLabel("3. Specify country/VSAM/admin ids: (blank separated)"));
		add(upperPanel, BorderLayout.NORTH);

		this.idArea = new JTextArea(10, 50);
		this.idArea.setText(userSessionProperties.getProperty("CLIP_IDS"));
		this.idArea.setWrapStyleWord(true);
		this.idArea.setLineWrap(true);
		add(this.idArea, BorderLayout.CENTER);

		JPanel lowerPanel = new JPanel(new GridLayout(0, 1));

		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.add(new JLabel("4. Options"), BorderLayout.WEST);
		JPanel optionsPanel2 = new JPanel();
		
		// The null check covers a missing key; only the exact string "true" checks the box, which
		// is what shutdown() writes.
		this.chbxIncludeNeighbFeat  = new JCheckBox("Include bordering features", 
				userSessionProperties.getProperty("CLIP_INCLUDE_MODE")!=null && userSessionProperties.getProperty("CLIP_INCLUDE_MODE").equals("true"));
		optionsPanel2.add(this.chbxIncludeNeighbFeat);
		this.chcxCreateMultClips = new JCheckBox("Create multiple clips (batch)");
		this.chcxCreateMultClips.setEnabled(false);
		optionsPanel2.add(this.chcxCreateMultClips);
		optionsPanel.add(optionsPanel2, BorderLayout.EAST);
		lowerPanel.add(optionsPanel);

		JPanel targetPanel = new JPanel(new BorderLayout());
		targetPanel.add(new JLabel("5. Target Directory: "), BorderLayout.WEST);
		this.txtTargetDirectory = new JTextField(userSessionProperties.getProperty("CLIP_OUTPUT_DIR"));
		targetPanel.add(this.txtTargetDirectory, BorderLayout.CENTER);
		b = new JButton("Search ...");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClipperPanel.this.txtTargetDirectory.setText(
						getDirectoryByFilechooser(ClipperPanel.this.txtTargetDirectory.getText(),
								"Select target directory"));
			}
		});
		targetPanel.add(b, BorderLayout.EAST);
		lowerPanel.add(targetPanel);

		JPanel runPanel = new JPanel(new BorderLayout());
		runPanel.add(new JLabel("6. Start clipping"), BorderLayout.WEST);
		JPanel runPanel1 = new JPanel();
		b = new JButton("Start Clipping");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clipping runs off the event thread so the UI stays responsive and Cancel stays
				// clickable; a click while a clip runs starts no second one.
				if (ClipperPanel.this.clipperThread != null && ClipperPanel.this.clipperThread.isAlive())
					return;
				// The panel itself is the Runnable, so each accepted click gets a fresh thread
				// running run().
				ClipperPanel.this.clipperThread = new Thread(ClipperPanel.this, "RDFClipper");
				ClipperPanel.this.clipperThread.start();
			}
		});
		runPanel1.add(b);
		b = new JButton("Cancel");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.info("User cancelled clipping");
				// The call goes to the clipper of the most recent run, even if that run has
				// already finished.
				if (ClipperPanel.this.rdfClipper != null)
					ClipperPanel.this.rdfClipper.cancel();
			}
		});
		runPanel1.add(b);
		runPanel.add(runPanel1, BorderLayout.EAST);
		lowerPanel.add(runPanel);

		add(lowerPanel, BorderLayout.SOUTH);
	}

	/**
	 * Shows a chooser and returns the picked absolute path, or actualFile unchanged when the
	 * dialog is dismissed.
	 */
	@SuppressWarnings("serial")
	String getDirectoryByFilechooser(String actualFile, String dialogTitle) {
		// start the chooser at the nearest existing ancestor directory
		File file = new File(actualFile);
		// Walks up to the nearest existing directory: for "/data/rdf/new" where only "/data"
		// exists it tries "/data/rdf", then stops at "/data"; at a root, getParentFile is null and
		// the loop ends there.
		while (file.getParentFile() != null && !(file.exists() && file.isDirectory())) {
			file = file.getParentFile();
		}

		JFileChooser fc = new JFileChooser();

		fc.setDialogTitle(dialogTitle);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setCurrentDirectory(file);
		fc.setMultiSelectionEnabled(false);

		int rc = fc.showDialog(ClipperPanel.this, dialogTitle);
		if (rc == JFileChooser.APPROVE_OPTION) {

			// A pick containing a blank is refused and the chooser reopens by recursion, starting
			// again from actualFile; each refusal adds a stack frame until a blank-free path is
			// chosen or the dialog is dismissed.
			if (fc.getSelectedFile().getAbsolutePath().indexOf(' ') != -1) {
				JOptionPane.showMessageDialog(ClipperPanel.this,
						"Please choose a path without blanks", "Blanks are not allowed",
						JOptionPane.ERROR_MESSAGE);
				return getDirectoryByFilechooser(actualFile, dialogTitle);
			}

			return fc.getSelectedFile().getAbsolutePath();
		} else {
			return actualFile;
		}
	}

	/**
	 * Runs on the "RDFClipper" thread, not the event thread, and reads the Swing fields and shows
	 * its dialogs from there.
	 */
	@Override
	public void run() {
		try {
			// Inputs are saved to the session properties before clipping starts, so they persist
			// even when clipping fails.
			String inputDir = this.textRdfDirectory.getText();
			this.userSessionProperties.setProperty("CLIP_INPUT_DIR", inputDir);
			
			String outputDir = this.txtTargetDirectory.getText();
			this.userSessionProperties.setProperty("CLIP_OUTPUT_DIR", outputDir);
			
			String ids = this.idArea.getText();
			this.userSessionProperties.setProperty("CLIP_IDS", ids);
			
			// A chain of checks where no selection at all yields product region.
			String clipType = this.clipModeChkBoxCountry.isSelected() ? RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE : 
				this.clipModeChkBoxAdmin.isSelected() ? RdfClipper.CLIP_TYPE_ADMIN : RdfClipper.CLIP_TYPE_PRODUCT_REGION;
			this.userSessionProperties.setProperty("CLIP_MODE", clipType);
			
			// Ids are split on single blanks only: "DE  FR" gives "DE", "", "FR", trailing empties
			// are dropped, and a newline typed in the area is not a separator, so "DE\nFR" stays
			// one id.
			this.rdfClipper = new RdfClipper(inputDir, outputDir, clipType, ids.split(" "), 
					this.chbxIncludeNeighbFeat.isSelected());			
			// readRdf must come before clipRdf; the search thread likewise calls readRdf before
			// querying results.
			this.rdfClipper.readRdf();
			this.rdfClipper.clipRdf();
			JOptionPane.showMessageDialog(ClipperPanel.this, "Clipping done", "Clipping done",
					JOptionPane.INFORMATION_MESSAGE);

		} catch (Throwable e) {
			// Any Throwable, errors included, is logged with its stack, shown in a dialog and
			// logged again as a one-line summary, so the thread never ends silently.
			this.log.error(e.getMessage(), e);
			showException(e);
			this.log.error("Failed: " + e.getMessage());
		}

	}

	/**
	 * Shared with RdfDirectorySearchThread, which reports its failures through this dialog.
	 */
	void showException(Throwable ex) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Closing the writer flushes it into buf; reading buf before the close could give an empty
		// or partial trace.
		try (PrintWriter pw = new PrintWriter(buf)) {
			ex.printStackTrace(pw);
		}
		String stackTrace = buf.toString();
		// Read-only 25 by 100 text area so the whole trace can be read and copied.
		JTextArea exceptionTextArea = new JTextArea(25, 100);
		exceptionTextArea.append(stackTrace);
		exceptionTextArea.setEditable(false);
		exceptionTextArea.setAutoscrolls(true);
		JOptionPane.showMessageDialog(ClipperPanel.this, exceptionTextArea, "Error - clipping failed",
				JOptionPane.ERROR_MESSAGE);
	}

	public void foundCountriesOrVsams(String list) throws Exception {
		// Replaces the progress message the search thread put in the area; the list goes in as
		// returned.
		this.idArea.setText(list);
		this.log.info("Countries /Product Regions listed");
	}

	public void shutdown() {
		// Only the bordering-features flag is saved here, as "true" or "false"; the other fields
		// are saved by run().
		if (this.chbxIncludeNeighbFeat!=null)
			this.userSessionProperties.setProperty("CLIP_INCLUDE_MODE", this.chbxIncludeNeighbFeat.isSelected()?"true":"false");
	}

}
