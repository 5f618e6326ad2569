/*
 * Shows a modal dialog where the user types or browses to a zip archive, given as a URL or a local
 * path, then unpacks it into the toolkit's devices directory on a background thread. The
 * constructor builds the dialog. The public methods ok, cancel and newskin_zip_browse carry the
 * lowercased names of the dialog's buttons, which all share one ActionReflector built on this
 * object. A URL is first downloaded into a temporary file and then extracted exactly like a local
 * file. After extraction the device name is recorded with a timestamp in devicesList.properties.
 * Failures show an error dialog, and cancelling a progress monitor ends the work silently.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.ktools.ToolLoader;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ResourceButton;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.border.Border;

/**This class is responsible for reading from a zip file,
  * given as a URL or a local path, and then properly storing
  * the information into the tools's library for future use.
  */
public class Newskin extends ToolLoader {
    
    /**
     * Extension handed to the file chooser filter, so the browse dialog offers only zip files.
     */
    public static final String NEWSKIN_FILE_EXT = "zip";
    private Frame   frame;
    private JDialog dialog;
    private ActionReflector actionListener;
    private JTextField      zipPath;
    private static final Debug debug = Debug.create(Stubgen.class);
    private boolean retValue = false; 
    private boolean isFromProject;

    private static final String DEFAULT_PREFS_LOC = ToolkitDirs.LIB +
	File.separator + "emulator.properties";

    /**
     * The dialog is modal, so the setVisible(true) call below blocks until ok or cancel hides it.
     */
    public Newskin(Frame parent, boolean fromProject) {
	// Create dialog
	frame = parent;
	isFromProject = fromProject;
	dialog = new JDialog(frame, true);
	dialog.setTitle(ToolkitResources.getString("NEWSKIN_DIALOG"));

	// Accessibility support
	AccessibleContext ac = dialog.getAccessibleContext();
	ac.setAccessibleName(ToolkitResources.getString("NEWSKIN_ACCESSIBLE_NAME"));
	ac.setAccessibleDescription(ToolkitResources.getString("NEWSKIN_ACCESSIBLE_DESCRIPTION"));    
	
	// Must exist before any makeButton call, because makeButton attaches this listener to each
	// button it creates.
	actionListener = new ActionReflector(this);
	
	JButton ok    = makeButton("OK");
	JButton cancel = makeButton("CANCEL");
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	buttons.add(ok);
	buttons.add(cancel);
	
	// Besides building the panel, this call assigns the zipPath field that ok and
	// newskin_zip_browse read later.
	JComponent zipComp = createZIPComponent(); 

	dialog.getContentPane().add(BorderLayout.SOUTH, buttons);
	dialog.getContentPane().add(BorderLayout.CENTER, zipComp);

	// Adds 30 pixels of slack to each dimension of the preferred size.
	dialog.setSize(dialog.getPreferredSize().width+30, dialog.getPreferredSize().height+30);
	dialog.setResizable(true);
	
	WindowUtils.center(dialog, frame);
	dialog.setVisible(true);
	ok.requestFocus();
    }


    public JComponent createZIPComponent() {
	JLabel zipLabel = new ResourceLabel("NEWSKIN_ZIP_LABEL");
	zipLabel.setBorder(margin());

	JButton zipBrowse = makeButton("NEWSKIN_ZIP_BROWSE");
	zipPath   = new JTextField(20);
	
	JPanel zipPanel = new JPanel(new BorderLayout());
	zipPanel.setBorder(margin());
	
	zipPanel.add(zipLabel,   BorderLayout.NORTH);
	zipPanel.add(zipPath,    BorderLayout.CENTER);
	zipPanel.add(zipBrowse,  BorderLayout.EAST);
	
	return zipPanel;
    }

    /**
     * The name is a resource key: "OK" looks up "OK_HELP" and "OK_SHORTCUT", whose first character
     * becomes the mnemonic, so that string must not be empty; the lowercased name, such as
     * "newskin_zip_browse", matches a method of this class.
     */
    private JButton makeButton(String name) {
	JButton button = new ResourceButton(name, name.toLowerCase());
	button.setFocusable(true);
	button.setToolTipText(ToolkitResources.getString(name + "_HELP"));
	button.setMnemonic(ToolkitResources.getString(name + "_SHORTCUT").charAt(0));
	button.addActionListener(actionListener);
	return button;
    }

    
    public Border margin() {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }
    
    /**
     * Text without a known protocol, such as "/home/skins/phone.zip", is not a URL and yields
     * null.
     */
    private static URL checkZipURL(String zipPath) {
	try {
	    return new URL(zipPath);
	} catch (MalformedURLException e) {}
	return null;
    }
    
    /**
     * canRead is false for a missing file, so this also checks existence; a readable directory
     * passes as well.
     */
    private static boolean isExistingFile(String file) {
	File f = new File(file);
	return f.canRead();
    }

    /**
     * Validation runs before the dialog is hidden, so on bad input the dialog stays open for
     * correction. A string that parses as a URL, including a "file:" URL, takes the download path.
     */
    public void ok() {
	String zipPathText = zipPath.getText();
	URL downloadPath = checkZipURL(zipPathText);
	if (downloadPath == null) { // not a valid URL
	    // Maybe it is just a valid path?
	    if (!isExistingFile(zipPath.getText())) {
		// not a valid path either
		String msg = ToolkitResources.getString("NEWSKIN_ERROR_MESSAGE") +
		    "\nInvalid URL/path";
		String title = ToolkitResources.getString("NEWSKIN_ERROR_TITLE");
		JOptionPane.showMessageDialog(frame, msg, title,
					      JOptionPane.ERROR_MESSAGE);
		return;
	    }	
	}

	// unzip starts its own thread, so ok returns right after the dialog closes.
	dialog.setVisible(false);
	dialog.dispose();

	if (downloadPath != null) {
	    unzip(downloadPath);
	} else {
	    unzip(zipPathText);	
	}
    }
    
    /* Get a string from the specified time to store in the file */
    public String getClockString(long time) {
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(time);
	StringBuffer sb = new StringBuffer(25);
	sb.append(cal.get(Calendar.YEAR));
	
	int month = cal.get(Calendar.MONTH) + 1;
	if ( month < 10 ) {
	    sb.append("0");
	}
	sb.append(month);
	
	int day = cal.get(Calendar.DAY_OF_MONTH);
	if (day < 10 ) {
	    sb.append("0");
	}
	sb.append(day);

	sb.append(" ");

	int hour = cal.get(Calendar.HOUR_OF_DAY);
	if (hour < 10 ) {
	    sb.append("0");
	}
	sb.append(hour);

	int minute = cal.get(Calendar.MINUTE);
	if (minute < 10 ) {
	    sb.append("0");
	}
	sb.append(minute);

	int second = cal.get(Calendar.SECOND);
	if (second < 10 ) {
	    sb.append("0");
	}
	sb.append(second);
	
	return sb.toString();
    }

    /*
     * Add the device info to the devicesList.properties file
     * That will let the devices show up correctly in the list
     */
    private void addToDevicesList(String deviceName) throws IOException {
	// The key is the device folder name and the value is the install time from getClockString.
	File deviceListFile = new File(ToolkitDirs.LIB, "devicesList.properties"); 
	try {
	    PropertiesFile devicePF = new PropertiesFile(deviceListFile);
	    devicePF.setProperty(deviceName, getClockString(System.currentTimeMillis()));
	    devicePF.saveAs(deviceListFile);
	} catch (IOException ioe) {
	    // A failed write is printed and passed on, so the caller shows its error message and not
	    // the success message.
	    ioe.printStackTrace();
	    throw ioe;
	}
    }
    


    public void cancel() { 
	dialog.setVisible(false);
	dialog.dispose(); 
    }
    
    /**
     * Opens the chooser at the current text; only an approved choice replaces the field, with the
     * file's absolute path.
     */
    public void newskin_zip_browse() {
	String startWithFN = zipPath.getText();
	SmartFileChooser jfc = new SmartFileChooser(startWithFN);
	jfc.setAcceptAllFileFilterUsed(false);
	jfc.addExtFilter(NEWSKIN_FILE_EXT, ToolkitResources.getString("NEWSKIN_FILE_FILTER_DESC"));
	int returnVal = jfc.showOpenDialog(dialog);
	if(returnVal == JFileChooser.APPROVE_OPTION) {
	    zipPath.setText(jfc.getSelectedFile().getAbsolutePath());
	}
    }    
    
    private void assurePathExists(File dest) {
	if (dest != null) {
	    assurePathExists(dest.getParentFile());
	    if (dest.isDirectory()) {
		if (!dest.exists()) {
		    dest.mkdirs();
		}
	    }
	}
    }

    /**
     * Both streams are closed even when a read or write fails, so callers hand over ownership of
     * both. The loop ends when read returns -1.
     */
    private void copyInputStream(InputStream in, OutputStream out) throws IOException {
	byte[] buffer = new byte[4096];
        int len;
        try {
            while((len = in.read(buffer)) >= 0) {
	        out.write(buffer, 0, len);
	    }
        } finally {
            in.close();
            out.close();
        }
    }


    public void doUnzip(URL downloadPath) {
	
	try {

	    String fileName = null;
	    StringTokenizer parse = new StringTokenizer(downloadPath.getFile(), "/");
	    while (parse.hasMoreTokens()) {
		fileName = parse.nextToken();
	    }

	    // The temp file keeps that name in a new temporary directory, so no file of the user's is
	    // overwritten; both are removed only when the JVM exits.
	    File tempDir = java.nio.file.Files.createTempDirectory("newskin").toFile();
	    tempDir.deleteOnExit();
	    File tempFile = new File(tempDir, fileName);
	    tempFile.deleteOnExit();
		
	    // The connection is used only for the content length; the data comes through a separate
	    // openStream.
	    URLConnection conn = downloadPath.openConnection();
	    InputStream downloadIn = downloadPath.openStream();

	    FileOutputStream tempFileOut = new FileOutputStream(tempFile);

	    ProgressMonitorInputStream inWithProgress = new ProgressMonitorInputStream(frame,
									   "Downloading " + downloadPath, 
									   downloadIn);
	    // getContentLength is -1 when the server sends no length.
	    inWithProgress.getProgressMonitor().setMaximum(conn.getContentLength());
	    
	    copyInputStream(inWithProgress, tempFileOut);
	    
	    // Extraction runs on this same thread once the download has finished and both streams are
	    // closed.
	    doUnzip(tempFile.getAbsolutePath());
	    
	} catch (InterruptedIOException ioe) {
	    // User cancelled download.
	} catch (Exception e) {
	    String msg = ToolkitResources.getString("NEWSKIN_ERROR_MESSAGE") +
		"\nError extracting from ZIP file";
	    String title = ToolkitResources.getString("NEWSKIN_ERROR_TITLE");
	    JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
	}
	
    }
    
    /**
     * Runs off the caller's thread, so the dialog closes at once and the progress monitor can
     * update.
     */
    public void unzip(final URL downloadPath) {
	new Thread() {
	    public void run() {
		doUnzip(downloadPath); 
	    }
	}.start();
    }
    
    /**
     * Every entry must lie in the folder rootDir, so with rootDir "Phone" an entry "PhoneX/a" does
     * not count. An archive with no entries returns true.
     */
    private boolean hasRootDir(Enumeration zipEntries, String rootDir) {
	while (zipEntries.hasMoreElements()) {
	    ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
	    String entryName = zipEntry.getName();
	    if (!entryName.startsWith(rootDir + "/")) {
		return false;
	    }
	}
	return true;
    }

    /**
     * The device name comes from the archive file name, with ".zip" removed in any letter case:
     * "Phone.ZIP" gives "Phone".
     */
    private void doUnzip(String zipFileName) {
	ZipFile zipFile = null;
	ProgressMonitor monitor = null;
	try {
	    // unzip
	    zipFile = new ZipFile(zipFileName);
	    Enumeration zipEntries = zipFile.entries();
	    
	    String rootDir = new File(zipFileName).getName();
	    if (rootDir.toLowerCase().endsWith(".zip")) {
		rootDir = rootDir.substring(0, rootDir.length() - 4);
	    }
	    // Entry names are appended to outDir without adding a separator, so outDir has to end with
	    // one.
	    String outDir     = ToolkitDirs.DEVICES;

	    // Do the zip entries already have a root directory?
	    boolean hasRoot   = hasRootDir(zipFile.entries(), rootDir);
	    if (!hasRoot) {
		outDir = outDir + rootDir + File.separator;
	    }
	    // Comparing canonical paths resolves "..", so the check below sees where each entry really
	    // lands.
	    String outDirCanonical = new File(outDir).getCanonicalPath();

	    // One progress step per entry, up to the entry count of the archive.
	    monitor = new ProgressMonitor(frame, "Unzipping " + zipFileName, "", 0, zipFile.size());
	    int counter = 0;
	    while (zipEntries.hasMoreElements()) {
		// Checked before each entry; entries already written stay on disk.
		if (monitor.isCanceled()) {
		    throw new InterruptedIOException();
		}
		ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
		String entryName = outDir + zipEntry.getName();
		// refuse entries that would land outside the output directory
		String entryCanonical = new File(entryName).getCanonicalPath();
		// With outDir ".../devices/Phone/", an entry "../x" resolves to ".../devices/x" and aborts
		// the whole extraction with the error dialog. The equality test admits a directory entry
		// that names outDir itself.
		if (!entryCanonical.equals(outDirCanonical)
			&& !entryCanonical.startsWith(outDirCanonical + File.separator)) {
		    throw new IOException("Entry outside target directory: " + zipEntry.getName());
		}
		if (zipEntry.isDirectory()) {
		    monitor.setNote("Creating Directory " + entryName);
		    new File(entryName).mkdirs();
		} else {
		    monitor.setNote("Extracting " + entryName);
		    // create directories leading up to entryName
		    // if they do not exist	
		    if (new File(entryName).getParentFile() != null) {
			new File(entryName).getParentFile().mkdirs();
		    }
		    copyInputStream(zipFile.getInputStream(zipEntry),
				    new BufferedOutputStream(new FileOutputStream(entryName)));
		}
		counter++;
		monitor.setProgress(counter);
	    }
	    monitor.close();

	    
	    // Add to Devices List
	    addToDevicesList(rootDir);
	    
	    String msg = "Restart KToolbar to see new device";
	    String title = ToolkitResources.getString("NEWSKIN_SUCCESS");
	    JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.INFORMATION_MESSAGE);
	    
	} catch (InterruptedIOException ioe) {
	    // User cancelled the unpacking.
	} catch (java.io.IOException e) {
	    String msg = ToolkitResources.getString("NEWSKIN_ERROR_MESSAGE") +
		"\nError extracting from ZIP file";
	    String title = ToolkitResources.getString("NEWSKIN_ERROR_TITLE");
	    JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
	} finally {
	    if (monitor != null) {
		monitor.close();
	    }
	    if (zipFile != null) {
		try {
		    zipFile.close();
		} catch (IOException e1) {
		}
	    }
	}
    }
    
    /**
     * Same threading as the URL overload: the dialog has already closed, and extraction and its
     * dialogs run on the new thread.
     */
    public void unzip(final String zipFileName) {
	new Thread() {
	    public void run() {
		doUnzip(zipFileName);
	    }
	}.start();
    }
}
