/*
 * Main frame of a toolkit that creates, imports, opens, builds, packages, signs, cleans and runs
 * MIDlet projects, with output shown in an HTML console. The constructor starts the OTA server,
 * loads emulator preferences into the shared configuration and assembles menus, toolbars and tabs
 * through WindowConstructor. run() then starts helper servers, shows the frame and sends
 * System.out and System.err to the console. Each menu item and button carries an action command
 * equal to an ActionHandler method name. Project state in currentProjectName, properties and
 * newProjectDirectory feeds every path helper, and builds and cleans run on worker threads behind
 * modal dialogs.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DebuggingOptions;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.ktools.Finder;
import com.sun.kvem.ktools.OTAServer;
import com.sun.kvem.ktools.ToolLoader;
import com.sun.kvem.midletsuite.InvalidJadException;
import com.sun.kvem.midletsuite.MIDletSuite;
import com.sun.kvem.plaf.LG.LGMenuItemUI;
import com.sun.kvem.plaf.LG.LGMenuUI;
import com.sun.kvem.plaf.LG.LGTabbedPaneUI;
import com.sun.kvem.preferences.DefaultDeviceWindow;
import com.sun.kvem.preferences.Utilities;
import com.sun.kvem.rss.RssParser;
import com.sun.kvem.security.SEKeyTool;
import com.sun.kvem.util.AboutDialog;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.PathUtils;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.metal.MetalButtonUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import org.jvnet.lafwidget.utils.LafConstants;

/**
 * Several widgets and the build and clean helpers are static fields, so they are shared by every
 * instance; the static helpers such as enableButtons, getSelectedPlatform and updateBuildProgress
 * act on whatever the most recently built window stored there.
 */
public class MainWindow extends JFrame {
    /**
     * Image stretched behind the News tab panels. Those panels read this field each time they
     * paint, so loadProject and newProject switch later repaints to news-bg.png by reassigning it.
     */
    private ImageIcon background;
	private final static Debug debug = Debug.create(MainWindow.class);
	private static final String TITLE =
      	    ToolkitResources.format("TITLE_VERSIONED");

	/**
	 * Installed as System.out and System.err by run() unless kvem.console is true. ConsolePrint
	 * raises j2seOutput around its own prints so that ConsoleStream can tell that text apart when
	 * choosing a colour.
	 */
	private PrintStream consoleOutput = new ConsolePrint(
			new ConsoleStream());

	/**
	 * One shared placeholder that makeItem returns for items whose guard property is unset;
	 * build() compares each entry with it by identity and leaves it out of the menu.
	 */
	private static final DummyItem dummyItem = new DummyItem();

	private JDialog aboutDialog;
	/**
	 * Builds the about dialog at minimum priority while the window starts. helpAbout joins it once
	 * and then sets it to null, so aboutDialog is only read after this thread has assigned it.
	 */
	private Thread loadAboutDialog = null;

	private JMenu projectMenu;
	private JButton newProjButton;
    /**
     * Assigned in initializeToolbar; enableButtons dereferences each one, so it may only be called
     * after the toolbar has been built.
     */
    private static JButton runButton, runOTA, buildButton, packageButton, settingsButton; 
    private static JButton signButton;
    private static JButton sprintButton;
	/**
	 * Filled at the end of WindowConstructor.build(); enableComponents walks these arrays, so it
	 * must not run earlier. They are switched off while no project is open and on by setProject.
	 */
	private JMenuItem[] disabledMenuItems;
	private JComponent[] disabledComponents;

	private JComboBox deviceSelector;
	private JTabbedPane tabPane;
	private DevicesPanel devicesPanel;

	private static JComboBox platformSelector;
	private static JComboBox networkSelector;

	private JSplitPane horizontalSplit;
	private JSplitPane verticalSplit;

	/**
	 * Device the emulator is started with. setDefaultDevice fills it from the kvem.device
	 * preference or the first template, updateDevice replaces it with the Devices tab selection,
	 * and processComplexProperties may swap it for a skin variant right before a run.
	 */
	private String defaultDevice;
	private Settings settings;
	/**
	 * Starts true and is only ever set to false, by the News tab's connection probe; while false
	 * the News tab shows just its background image.
	 */
	static boolean connected=true;

	/**
	 * emulator.properties in the toolkit lib directory. updatePreferences reads it into
	 * preferences, and each setPreferences...FromDevice call and debugApplication write it back
	 * with saveAs.
	 */
	private File preferencesLocation =
		   new File(ToolkitDirs.LIB, "emulator.properties");
	/**
	 * Holds the last directory chosen in the jad prompt. setLastOpenDirectory writes a new
	 * PropertiesFile containing only that key over this file.
	 */
	private File settingsFile =
		   new File(System.getProperty("kvem.home"), ".j2mewtk.properties");

	private static String LAST_OPEN_DIR = "last_open_dir";

	/**
	 * Device names cached by getTemplateList on first use. applicableDeviceList is rebuilt by
	 * loadProject from the project's device.list entry, or set to all templates when that entry is
	 * absent.
	 */
	private String[] deviceList;
	private String[] applicableDeviceList;

    private ImageIcon toolbarBg = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
            ToolkitResources.getString("LG_TOOLBAR_BG_IMAGE"));
    private ImageIcon plankBg = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
    "plank_bg.png");
    /**
     * A horizontal gap of -7 makes neighbouring toolbar buttons overlap by seven pixels. paint
     * draws the background image across the whole panel first and then lets super.paint draw the
     * children on top; initializeToolbar makes the panel non-opaque so super.paint does not fill
     * over the image.
     */
    private JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, -7, 0)){
        @Override
		public void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.drawImage(toolbarBg.getImage(), 0, 0, w, h, null);
            super.paint(g);
        }
    };
    private JPanel certificateToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /**
     * Holds the platform and network selectors; like the toolbar it stretches its own image under
     * its children and is made non-opaque in initializeToolbar.
     */
    private JPanel selectorToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT)) {
        @Override
		public void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.drawImage(plankBg.getImage(), 0, 0, w, h, null);
            super.paint(g);
        }
    };

    private JPanel consoleToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /**
     * Each build and each clean creates a fresh dialog and worker thread here. The worker disposes
     * its dialog through invokeLater, which ends the modal setVisible call in buildProjectImpl or
     * cleanProject.
     */
    private static BuildProgressIndicator buildIndicator;
    private static CompilerThread builder;
    private static CleanProgressIndicator cleanIndicator;
    private static CleaningThread cleaner;
    private static Open open;
    /**
     * Only valid after buildProjectImpl has created an indicator; before the first build
     * buildIndicator is null.
     */
    public static void DisposeBuildIndicator(){buildIndicator.dispose();}

	/**
	 * Every menu item and button gets actionListener. Their action commands, such as build,
	 * deploy, runOTA or open, are the names of the ActionHandler methods below.
	 */
	private ActionHandler actionHandler = new ActionHandler();
	private ActionListener actionListener =
				new ActionReflector(actionHandler);

	/**
	 * Console output lives here as an HTML document; clearConsole resets it to an empty html body
	 * and ConsoleStream appends to its end.
	 */
	private JEditorPane console = new Console();
	private JPanel consolePanel;
	private JTree projTree;
	private JScrollPane consoleScrollPane;
    /**
     * SESSION directory, used as the starting directory for the jad import and console save
     * choosers.
     */
    protected final String defaultOpenDir = ToolkitDirs.SESSION;
    private static final String HTML_FILE_EXT = "html";
    private static final String JAD_FILE_EXT = "jad";

    private static final String JAVA_VERSION = System.getProperty("java.version");

    /**
     * The third character of a "1.x" java.version, for example '5' for "1.5.0_22" and '6' for
     * "1.6.0_45"; any later version, such as "17" or "17.0.15", gives '.'. It selects the package
     * SwingUtilities2 is loaded from: only '5' picks com.sun.java.swing; anything else picks
     * sun.swing.
     */
    private static final char JAVA_MINOR = JAVA_VERSION.startsWith("1.") ? JAVA_VERSION.charAt(2) : '.';

    /**
     * Reflective handles filled by the static initializer and used by the custom button UI in
     * makeButton to draw labels. Any failure in the lookup leaves them null, and each later
     * paintText call then fails inside its own try and draws no label.
     */
    private static Class cls;
    private static Object swingUtilities2;
    private static Method getFontMetrics;
    private static Method drawStringUnderlineCharAt;

    static {
	// The class name depends on JAVA_MINOR; every step must succeed, the class, a no-argument
	// instance, getFontMetrics(JComponent, Graphics) and drawStringUnderlineCharAt(JComponent,
	// Graphics, String, int, int, int), otherwise the empty catch leaves the remaining handles
	// unset.
	try {
	    if (JAVA_MINOR == '5') {
		cls = Class.forName("com.sun.java.swing.SwingUtilities2");
	    } else {
		cls = Class.forName("sun.swing.SwingUtilities2");
	    }
	    swingUtilities2 = cls.newInstance();
	    getFontMetrics = cls.getMethod("getFontMetrics", 
			       new Class[]{JComponent.class, Graphics.class});
	    drawStringUnderlineCharAt = cls.getMethod("drawStringUnderlineCharAt",
			       new Class[]{JComponent.class, 
					   Graphics.class, 
					   String.class,
					   int.class,
					   int.class,
					   int.class});
	} catch (Exception ex) {
	    // this exception is ignored by design
	}
    }

	/**
	 * currentProjectName is null while no project is open. properties holds the open project's jad
	 * and manifest attributes. newProjectDirectory, when non-null, is the parent directory of the
	 * project and is read by dirpath for every project path.
	 */
	private String currentProjectName;
	private PropertiesFile properties;
	private String newProjectDirectory = null;

	/**
	 * Preferences loaded from preferencesLocation and copied into configuration by
	 * updatePreferences; runApplication and run(String[]) also copy every key into the system
	 * properties before starting the emulator.
	 */
	private PropertiesFile preferences;

	private ProfileConfiguration configuration;
	private ProfileEnvironment profileEnv;
	private Utilities utilitiesWindow = null;
	/**
	 * Set from the WMA bridge call in run(); when true, exit waits two seconds before ending the
	 * JVM.
	 */
	private boolean weLaunchedWMAServer = false;
	private static final String DEBUG_PORT_PROPERTY = "kvem.debug.port";
	/**
	 * Debug port used when kvem.debug.port is missing, not a number or not positive.
	 */
	private static final int DEBUG_PORT_DEFAULT = 5000;
    /**
     * Shared between ConsolePrint and ConsoleStream: true only while one of ConsolePrint's
     * overridden print methods is passing text to the stream, which ConsoleStream reads to pick
     * black Arial text.
     */
    private boolean j2seOutput;
    private SEKeyTool tool;

    /**
     * Returns null before initializeToolbar has created the selector; otherwise the selected item
     * must be a Platform, whose name() is returned.
     */
    public static String getSelectedPlatform(){
        if(platformSelector != null){
            return ((Platform)platformSelector.getSelectedItem()).name();
        }else{
            return null;
        }
    }

    /**
     * Switches all seven static toolbar buttons together, including sprintButton, which is created
     * but never placed in a panel.
     */
    public static void enableButtons(boolean value){
        runButton.setEnabled(value);
        runOTA.setEnabled(value);
        buildButton.setEnabled(value);
        packageButton.setEnabled(value);
        settingsButton.setEnabled(value);
        signButton.setEnabled(value);
        sprintButton.setEnabled(value);
    }

    /**
     * Returns one of All, 3G, CDMA or GSM, or null before the selector exists.
     */
    public static String getSelectedNetwork() {
     if(networkSelector != null) {
       return  networkSelector.getSelectedItem().toString();
     }else{
         return null;
     }
    }

	/**
	 * Each override sets j2seOutput, prints through PrintStream and clears the flag, all while
	 * holding this stream's monitor, so prints from different threads cannot interleave their flag
	 * changes. Only these print overloads and println(String) mark their output; other inherited
	 * methods such as write or printf reach ConsoleStream with the flag false.
	 */
	private class ConsolePrint extends PrintStream {
		public ConsolePrint(OutputStream out) {
			super(out);
		}

		public void print(boolean b) {
			synchronized (this) {
				j2seOutput = true;
				super.print(b);
				j2seOutput = false;
			}
		}

		public void print(char c) {
			synchronized (this) {
				j2seOutput = true;
				super.print(c);
				j2seOutput = false;
			}
		}

		public void print(char[] s) {
			synchronized (this) {
				j2seOutput = true;
				super.print(s);
				j2seOutput = false;
			}
		}

		public void print(double d) {
			synchronized (this) {
				j2seOutput = true;
				super.print(d);
				j2seOutput = false;
			}
		}

		public void print(float f) {
			synchronized (this) {
				j2seOutput = true;
				super.print(f);
				j2seOutput = false;
			}
		}

		public void print(int i) {
			synchronized (this) {
				j2seOutput = true;
				super.print(i);
				j2seOutput = false;
			}
		}

		public void print(long l) {
			synchronized (this) {
				j2seOutput = true;
				super.print(l);
				j2seOutput = false;
			}
		}

		public void print(Object obj) {
			synchronized (this) {
				j2seOutput = true;
				super.print(obj);
				j2seOutput = false;
			}
		}

		public void print(String s) {
			synchronized (this) {
				j2seOutput = true;
				super.print(s);
				j2seOutput = false;
			}
		}

		public void println(String x) {
			synchronized (this) {
				j2seOutput = true;
				super.println(x);
				j2seOutput = false;
			}
		}
	}

	/**
	 * Turns each chunk of bytes into an HTML FONT element and inserts it at the end of the console
	 * document through the pane's HTMLEditorKit. length adds up the bytes written; unflushedBytes
	 * only matters for being non-zero, which flush uses to decide whether to scroll.
	 */
	private class ConsoleStream extends OutputStream{
		private int length = 0;
		private int unflushedBytes = 0;

		public ConsoleStream() {
		}

		/**
		 * A single byte becomes its own one-character String and its own FONT element, decoded
		 * alone with the platform charset.
		 */
		public void write(int b) {
			try {
				String text = new String(new byte[] {(byte) b});
				StringBuffer html = new StringBuffer();
				String color = "\"#000000\"";
				String face = "\"Arial\"";
				// Colour rule: output from ConsolePrint's overrides, or any chunk starting with
				// vm-, is black Arial; everything else is blue in the second face. For example
				// println("Build complete") is black, while an inherited write of the same text is
				// blue.
				if(!j2seOutput && !text.startsWith("vm-")){
				    color = "\"#0000FF\"";
				    face = "\"David\"";
				}
				html.append("<FONT COLOR=" + color + " FACE=" + face + ">" + escape(text) +
						"</FONT>");

				// read parses the fragment and inserts it at d.getLength(), the end of the
				// document, so output always appends.
				HTMLEditorKit k = (HTMLEditorKit)console.getEditorKit();
				Document d = console.getDocument();
				
				k.read(new StringReader(html.toString()),
						 d, d.getLength());					
			} catch (Exception ex){
		 		ex.printStackTrace();
			}
			
			// Scrolling is deferred to the event thread so it runs after the insert; setting the
			// value to the full console height is clamped by the scroll bar's model to its
			// maximum, which shows the bottom.
			SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    consoleScrollPane.getVerticalScrollBar().setValue(console.getHeight());
                }
            });
	
			length += 1;
			unflushedBytes += 1;
		}

		/**
		 * The whole chunk is decoded at once with the platform charset, so a line printed through
		 * PrintStream arrives as one FONT element.
		 */
		public void write(byte[] b, int off, int len) {
			String text = new String(b, off, len);
			
			try {
				StringBuffer html = new StringBuffer();
				String color = "\"#000000\"";
				String face = "\"Arial\"";
				if(!j2seOutput && !text.startsWith("vm-")){
				    color = "\"#0000FF\"";
				    face = "\"David\"";
				}
				html.append("<FONT COLOR=" + color + " FACE=" + face + ">" + escape(text) + "</FONT>");
				Document d = console.getDocument();
				HTMLEditorKit k = (HTMLEditorKit)console.getEditorKit();
				k.read(new StringReader(html.toString()),
						 d, d.getLength());
			} catch (Exception ex){
		 		ex.printStackTrace();
			}
			
			SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    consoleScrollPane.getVerticalScrollBar().setValue(console.getHeight());
                }
            });			
			
			length += len;
			// Counts one per call rather than per byte; flush only checks whether it is non-zero.
			unflushedBytes += 1;
		}

		/** The text as HTML, so that '<', '>' and '&' show as themselves. */
		private String escape(String text) {
			// Ampersands are replaced first so the entities produced for angle brackets are not
			// escaped again; for example a<b&c becomes a&lt;b&amp;c.
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		/**
		 * Scrolls so the bottom of the console lines up with the bottom of the visible area: with
		 * a console 1200 pixels high and 300 visible, the value becomes 900. It runs on the
		 * calling thread, not through invokeLater.
		 */
		public void flush() {
			if (unflushedBytes != 0) {
				unflushedBytes = 0;

				consoleScrollPane.getVerticalScrollBar().setValue(console.getHeight() - console.getVisibleRect().height);
				
			}
		}
	}

	/**
	 * Worker for the Clean command: it first calls releaseTmplib, then deletes tmpclasses, classes
	 * and tmplib under the project, the shared tmplib under APPS, and bin/<project>.jar, moving
	 * the dialog to 30, 45, 70 and 90 percent. The jad and manifest in bin are kept.
	 */
	private class CleaningThread extends Thread {
		public void run() {
			try {
				yield();
				releaseTmplib();
                String cleanMessage = ToolkitResources.getString("CLEANING_MESSAGE");
                cleanIndicator.update(cleanMessage, 30);
                // dirpath follows newProjectDirectory, so projects outside APPS are cleaned in
                // place.
                String dir = dirpath(currentProjectName);
                FileUtils.deleteDir(new File(dir + File.separator + "tmpclasses"));
                cleanIndicator.update(cleanMessage, 45);
                FileUtils.deleteDir(new File(dir + File.separator + "classes"));
                cleanIndicator.update(cleanMessage, 70);
                FileUtils.deleteDir(new File(dir + File.separator + "tmplib"));
                // This tmplib is under APPS whatever directory the project itself lives in.
                FileUtils.deleteDir(new File(ToolkitDirs.APPS + File.separator + "tmplib"));
                cleanIndicator.update(cleanMessage, 90);
				File jar = new File(dir + File.separator + "bin" + File.separator + currentProjectName + ".jar");
				jar.delete();
				System.out.println(ToolkitResources.getString("CLEAN_MESSAGE"));
			} finally {
				// Must stay the last step, also when cleaning throws. cleanProject is blocked in
				// setVisible(true) on this modal dialog until it is disposed; disposing on the event
				// thread comes after the dialog is shown, even when cleaning ends first.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						cleanIndicator.dispose();
					}
				});
			}
		}
		
		/**
		 * Creates an empty Dummy.java in the lib directory if none is there, compiles it with the
		 * toolkit compiler and deletes both the source and the resulting class. Any exception is
		 * only logged, so cleaning continues with the deletions either way.
		 */
		private void releaseTmplib(){
			com.sun.kvem.ktools.Compiler comp = new com.sun.kvem.ktools.Compiler();
			File targetFile = new File(ToolkitDirs.LIB, "Dummy.java");
			try{
				boolean success = targetFile.createNewFile();
                debug.println(1, "dummy file created "+success);
				String[] args = {
					targetFile.toString()
                        };
				com.sun.kvem.ktools.Compiler.compile(args, false, null);
				targetFile.delete();
				new File(ToolkitDirs.LIB, "Dummy.class").delete();
			} catch (Exception e){
        		        debug.exception(1, e);
				debug.warning(e.toString());
		      	}
			
		}
	}

	private class CompilerThread extends Thread {
		int rc = 1; // stays a failure when the build throws
		private boolean deploy;
		private boolean obfuscate; 
		public CompilerThread(boolean deploy, boolean obfuscate) {
			this.deploy = deploy;
			this.obfuscate = obfuscate;
		}
		public void run() {
			try {
				yield();
				System.out.println(ToolkitResources.format("BUILDING",
							currentProjectName));
				System.out.flush();
                if(profileEnv.getJavaSourceEncoding() == null){
                    String[] args = {
                            deploy ? "-deploy" : "",
                            obfuscate ? "-obfuscate" : "",
                            obfuscate ? profileEnv.getStubAPIClassPath(configuration) : "",
                            "-classpath",
                            profileEnv.getAPIClassPath(configuration),
                            path(currentProjectName)
                    };
                    // rc 0 means success and 1 means failure; buildProjectImpl accepts any value
                    // of zero or below as success.
                    rc = new com.sun.kvem.ktools.Main("ktools").run(args);
                }else{
                    String[] args = {
                            deploy ? "-deploy" : "",
                            obfuscate ? "-obfuscate" : "",
                            obfuscate ? profileEnv.getStubAPIClassPath(configuration) : "",
                            "-encoding",
                            profileEnv.getJavaSourceEncoding(),
                            "-classpath",
                            profileEnv.getAPIClassPath(configuration),
                            path(currentProjectName)
                    };
                    rc = new com.sun.kvem.ktools.Main("ktools").run(args);
                }
				// After a successful build the jad and manifest are reread into properties, since
				// properties is what saveProject and the settings dialog work from.
				if(rc == 0){
				    System.out.println(ToolkitResources.getString("BUILD_COMPLETE"));
				    updateProperties();
				} else if (rc == 1) {
				    System.out.println(ToolkitResources.getString("BUILD_FAILED"));
				}
			} finally {
				// Disposing unblocks buildProjectImpl, which then reads rc. Keep this call after rc is
				// assigned; on the event thread it comes after the dialog is shown, even when the build
				// ends first or throws.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						buildIndicator.dispose();
					}
				});
			}
		}
	}


	/**
	 * Modal and closing through the window decoration is disabled, so only CleaningThread's
	 * dispose closes it; that dispose is what lets cleanProject return.
	 */
	private class CleanProgressIndicator extends JDialog {
		private JProgressBar progress = new JProgressBar(0, 100);
		private JLabel stage = new JLabel(
	 		 ToolkitResources.getString("INITIALIZING"));

		public CleanProgressIndicator(JFrame parent) {
    			super(parent, true);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setTitle(ToolkitResources.format("CLEANING", currentProjectName));
			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			progress.setValue(0);
			getContentPane().add(stage);
			getContentPane().add(progress);
			pack();
		}

		/**
		 * CleaningThread calls this from its own thread with the stage text and a percentage from
		 * 0 to 100.
		 */
		public void update(String stg, int prc) {
			stage.setText(stg);
			progress.setValue(prc);
		}
	}


	/**
	 * Same modal pattern as the clean dialog. It is updated through updateBuildProgress, and
	 * setProject retitles an existing one when another project is loaded.
	 */
	private class BuildProgressIndicator extends JDialog {
		private JProgressBar progress = new JProgressBar(0, 100);
		private JLabel stage = new JLabel(
	 		 ToolkitResources.getString("INITIALIZING"));

		public BuildProgressIndicator(JFrame parent) {
    			super(parent, true);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setTitle(ToolkitResources.format("BUILDING", currentProjectName));
			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			progress.setValue(0);
			getContentPane().add(stage);
			getContentPane().add(progress);
			pack();
		}

		public void update(String stg, int prc) {
			stage.setText(stg);
			progress.setValue(prc);
		}
	}

	// Revalidates and repaints a window when it is activated
	private class WindowPaintListener extends WindowAdapter  {
	    /**
	     * Lays the window out again and repaints it each time it becomes active.
	     */
	    public void windowActivated(WindowEvent ev) {
		ev.getWindow().invalidate();
		ev.getWindow().validate();
		ev.getWindow().repaint();
	    }
	}


	// News tab: shows the RSS feed when it is configured and reachable
	private class WelcomeScreen extends JPanel{
		private ImageIcon banner;
		private ImageIcon banner2;
		private ImageIcon javaLogo;
		private ImageIcon lgLogo;
		
		private Icon buttonIcon;
		private int imageHeight, imageWidth;
		private Icon buttonIconRollover;
		private Font mainButtonFont, subButtonFont;
		
		/**
		 * background is assigned here but loadProject and newProject later replace it, which the
		 * painting panels pick up. rss.url comes from emulator.properties read separately from the
		 * preferences field. Any exception thrown while this panel is built, including from the
		 * lookups below, is caught in build(), which then leaves out the News tab.
		 */
		public WelcomeScreen(){
		    background = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
                                               "background.png");
	            banner = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
                                               "banner.png");
		    mainButtonFont = new Font("Arial", Font.BOLD, 17);
		    subButtonFont = new Font("Arial", Font.PLAIN, 12);
		    buttonIcon = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
                                               "button-gray.png");
		    buttonIconRollover = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
					"button-over.png");
		    lgLogo = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+"lgLogo.png");
		    javaLogo = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+"java-logo.png");
		    setLayout(new BorderLayout());
		    JEditorPane rssTextArea = null;
		    boolean useRSS = true;
			PropertiesFile f = null;
			File file = new File (ToolkitDirs.LIB, "emulator.properties");
		    try {
				   f = new PropertiesFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if("".equals(f.getProperty("rss.url").trim()))
				useRSS =false;
            try {
               // Only opening the connection is tested; any exception marks the static connected
               // flag false for good, and no response code is examined.
               URL url = new URL("http://www.vendor.example/");
               HttpURLConnection conn = (HttpURLConnection) url.openConnection();
               conn.setRequestMethod("GET");
               conn.connect();
	    } catch(Exception e) {
		  connected=false;
	    }
	    // This branch and the next one test opposite conditions, so the centre holds either the
	    // plain background panel or the RSS pane, never both.
	    if(!connected || !useRSS )
	    {
	       // News cannot be shown without an Internet connection or feed URL
	        JPanel backgroundPanel = new JPanel() {
				@Override
				public void paintComponent(Graphics g){
	        		    int w = getWidth();
	        		    int h = getHeight();
	        		    g.drawImage(background.getImage(), 0, 0, w, h, null);
	        		    super.paintComponent(g);   
				}
	        	};
	            backgroundPanel.setOpaque(false);
	            add(backgroundPanel, BorderLayout.CENTER);
	    }

	    if(connected && useRSS)
	    {
			rssTextArea = createRssTextArea();
	    	// The parser reads the feed from the configured URL and writes it into the HTML pane
	    	// created just above.
	    	RssParser parser = new RssParser();
	    	parser.setInputXML(f.getProperty("rss.url").trim());
	    	parser.parseXMLDocument();
	    	parser.addRssFeedToScreen(rssTextArea);
	    	
	    	if(rssTextArea != null)
	    	{
	    		// The scroll pane paints the background image and its viewport is made
	    		// transparent, so the image shows behind the transparent feed text.
	    		JScrollPane pane = new JScrollPane(rssTextArea)
	    		{
					@Override
					public void paintComponent(Graphics g) {
					    		int w = getWidth();
					    		int h = getHeight();
					    		g.drawImage(background.getImage(), 0, 0, w, h, null);
					    		super.paintComponent(g);
					}
	    		};
	    		pane.setOpaque(false);
	    		pane.getViewport().setOpaque(false);
	        	add(pane, BorderLayout.CENTER);
	    	}
	    	
	    }
	    
		// Banner strip at the top: its preferred height is the banner image height, while
		// BorderLayout supplies the width. The banner is stretched to the full strip, and the
		// second logo is drawn at the top left only when the strip is wider than both logo widths
		// together; with logos 120 and 90 pixels wide the strip must exceed 210 pixels.
		add(
	        	new JPanel() {
	        		public Dimension getPreferredSize() {
	        		    Dimension d = super.getPreferredSize();
	        		    return new Dimension(d.width, banner.getIconHeight());
	        		}

	        		public void paintComponent(Graphics gc) {
	        	    		int w = getWidth();
	        	    		int h = getHeight();
	        		    gc.drawImage(banner.getImage(), 0, 0, getWidth(), getHeight(), this);
					if (w >  (javaLogo.getIconWidth() + lgLogo.getIconWidth())) {
						gc.drawImage(lgLogo.getImage(), 0, 0, lgLogo.getIconWidth(), lgLogo.getIconHeight(), null);
					} 
	        		}
	        		
	        	},
	        	BorderLayout.NORTH);
	}

	private JLabel createBanner(JLabel jlabel, String text) {
		return new JLabel() {

			public void paint(Graphics g) {
				super.paint(g);
				int width = getWidth ();
				int height = getHeight ();
				int x = getX ();
				int y = getY ();
				Font boldFont = new Font(null, Font.BOLD, 14);
		
				g.setFont(boldFont);
		
				g.setColor(new Color(0xffffff));
			}
		};
	    }

	private void addButton(JComponent b, JComponent prev, int y) {
	    SpringLayout l = (SpringLayout) this.getLayout();
	    
	    l.putConstraint(SpringLayout.WEST, b, -310, SpringLayout.EAST, this);
	    
	    if (prev != this)
		l.putConstraint(SpringLayout.SOUTH, b, y, SpringLayout.NORTH, prev);
	    else
		l.putConstraint(SpringLayout.SOUTH, b, y, SpringLayout.SOUTH, prev);
	    
	    this.add(b);
	}

	/**
	 * Transparent icon button: no border, fill or focus ring, text to the right of the icon, and
	 * the rollover image used for both the hover and pressed states.
	 */
	private JButton createButton(String text, Font font) {
	    JButton b = new JButton(text);
	    b.setUI(new MetalButtonUI());
	    b.setOpaque(false);
	    b.setFont(font);
	    b.setBorderPainted(false);
	    b.setContentAreaFilled(false);
	    b.setFocusPainted(false);
	    b.setHorizontalTextPosition(JButton.RIGHT);
	    b.setRolloverEnabled(true);
	    b.setIcon(buttonIcon);
	    b.setRolloverIcon(buttonIconRollover);
	    b.setPressedIcon(buttonIconRollover);
	    return b;
	}
	
	/**
	 * Read-only, transparent HTML pane without a border, so the painted background of the
	 * enclosing scroll pane shows through the feed.
	 */
	private JEditorPane createRssTextArea() {
		JEditorPane textArea = new JEditorPane();
		textArea.setContentType("text/html");
		textArea.setOpaque(false);
		textArea.setEditable(false);
		HTMLEditorKit kit = new HTMLEditorKit();
		textArea.setEditorKit(kit);
		textArea.setBorder(null);
		return textArea;
	}
	
	private JButton createSubButton(String text) {
	    return createButton(text, subButtonFont);
	}
	
	private JButton createMainButton(String text) {
	    return createButton(text, mainButtonFont);
	}

	}


	/*
	 * Helper construction class
	 */
	private class WindowConstructor {
		/**
		 * menuNames, menuShortcuts and the rows of menuItems are parallel by index: File, Edit,
		 * Project and Help. Each shortcut is the first character of its resource string, and
		 * build() reads menus[2] as the Project menu.
		 */
		private final String[] menuNames = {
			ToolkitResources.getString("FILE"),
			ToolkitResources.getString("EDIT"),
			ToolkitResources.getString("PROJECT"),
			ToolkitResources.getString("HELP")
		};

		private final char[] menuShortcuts = {
			ToolkitResources.getString("FILE_SHORTCUT").charAt(0),
			ToolkitResources.getString("EDIT_SHORTCUT").charAt(0),
			ToolkitResources.getString("PROJECT_SHORTCUT").charAt(0),
			ToolkitResources.getString("HELP_SHORTCUT").charAt(0)
		};

		/**
		 * Must be declared before icons: field initializers run in textual order, and makeIcon
		 * reads imageRoot while icons is being filled.
		 */
		private String imageRoot = ToolkitDirs.LIB + "images" + File.separator;

		/**
		 * Read by fixed index everywhere, so the order is part of the contract: for example 0 new,
		 * 1 open, 4 and 5 settings enabled and disabled, 7 and 8 build, 9 and 10 run, 15 the frame
		 * icon, and 26 to 45 rollover and pressed pairs for the toolbar buttons.
		 */
		private final Icon[] icons = {
			makeIcon("new.png"), makeIcon("open.png"), makeIcon("utils.gif"),
			makeIcon("prefs.gif"), makeIcon("settings.png"), makeIcon("settings_disable.png"),
			makeIcon("clear.png"), makeIcon("build.png"), makeIcon("build_disable.png"),
			makeIcon("run.png"), makeIcon("run_disable.png"), makeIcon("package.png"),
			makeIcon("debug.gif"), makeIcon("about.gif"), makeIcon("exit.gif"),
			makeIcon("ktoolbar.png"), makeIcon("cleanPro.gif"), makeIcon("package_disable.png"),
			makeIcon("sprintButton.GIF"), makeIcon("lg_black_symbol.png"), makeIcon("sign.png"),
			makeIcon("sign_disable.png"), makeIcon("runOTA.png"), makeIcon("runOTA_disable.png"),
			makeIcon("saveas.png"), makeIcon("saveas.png"),
			makeIcon("new-rollover.png"), makeIcon("new-pressed.png"),
			makeIcon("open-rollover.png"), makeIcon("open-pressed.png"),
			makeIcon("settings-rollover.png"), makeIcon("settings-pressed.png"),
			makeIcon("build-rollover.png"), makeIcon("build-pressed.png"),
			makeIcon("package-rollover.png"), makeIcon("package-pressed.png"),
			makeIcon("sign-rollover.png"), makeIcon("sign-pressed.png"),
			makeIcon("run-rollover.png"), makeIcon("run-pressed.png"),
			makeIcon("runOTA-rollover.png"), makeIcon("runOTA-pressed.png"),
			makeIcon("clear-rollover.png"), makeIcon("clear-pressed.png"),
			makeIcon("saveas-rollover.png"), makeIcon("saveas-pressed.png")
		};

		/**
		 * Deploy submenu placed inside the Project row of menuItems; build() adds its two items
		 * before the menu bar is assembled.
		 */
		private final JMenu packageMenu = makeMenu(ToolkitResources.getString("DEPLOY"),
				ToolkitResources.getString("DEPLOY_SHORTCUT").charAt(0));

		private final JMenuItem runPackage = makeItem(null,
				ToolkitResources.getString("BUILD_PACKAGE"), "deploy",
				ToolkitResources.getString("BUILD_PACKAGE_HELP"), 0,
				ToolkitResources.getString("BUILD_PACKAGE_SUB_MENU_SHORTCUT").charAt(0));

		private final JMenuItem runPackageObf = makeItem(null,
				ToolkitResources.getString("BUILD_PACKAGE_OBF"), "obfuscate",
				ToolkitResources.getString("BUILD_PACKAGE_OBF_HELP"), 0,
				ToolkitResources.getString("BUILD_PACKAGE_OBF_SHORTCUT").charAt(0));

		KtoolbarProperties ktoolbarProperties = KtoolbarProperties.getInstance();

		// A null entry is a separator
		private final JMenuItem[][] menuItems = {
			{
				makeItem(icons[0], ToolkitResources.getString("NEW_PROJECT") + " ...", "newProject",
						ToolkitResources.getString("NEW_PROJECT_HELP"), 0,
						ToolkitResources.getString("NEW_PROJECT_SHORTCUT").charAt(0)),
				makeItem(icons[0], ToolkitResources.getString("NEW_PROJECT_FROM_JAD") + " ...", "newProjectFromJadJar",
						ToolkitResources.getString("NEW_PROJECT_FROM_JAD_HELP"), 0,
						ToolkitResources.getString("NEW_PROJECT_FROM_JAD_SHORTCUT").charAt(0)),
				makeItem(icons[1], ToolkitResources.getString("OPEN_PROJECT") + " ...", "open",
						ToolkitResources.getString("OPEN_PROJECT_HELP"), 0,
						ToolkitResources.getString("OPEN_PROJECT_SHORTCUT").charAt(0)),
				makeItem(icons[3], ToolkitResources.getString("CLOSE_PROJECT"), "close",
						ToolkitResources.getString("CLOSE_PROJECT"), 0,
						ToolkitResources.getString("CLOSE_SHORTCUT").charAt(0)),
				makeItem(icons[1], ToolkitResources.getString("SAVE_CONSOLE") + " ...", "saveConsole",
						ToolkitResources.getString("SAVE_CONSOLE_TOOLTIP"), 0,
						ToolkitResources.getString("SAVE_CONSOLE_SHORTCUT").charAt(0)),
				null,
				makeItem(icons[2], ToolkitResources.getString("UTILITIES") + " ...", "utilities",
						ToolkitResources.getString("UTILS_HELP"), 0,
						ToolkitResources.getString("UTILS_SHORTCUT").charAt(0)),
				null,
				makeItem(icons[14], ToolkitResources.getString("EXIT"), "exit",
						ToolkitResources.getString("EXIT_HELP"), 0,
						ToolkitResources.getString("EXIT_SHORTCUT").charAt(0))
			},
			{
				makeItem(icons[4], ToolkitResources.getString("PREFERENCES") + " ...", "preferences",
						ToolkitResources.getString("PREFERENCES_HELP"), 0,
						ToolkitResources.getString("PREFERENCES_SHORTCUT").charAt(0)),
				null,
				makeItem(icons[6], ToolkitResources.getString("CLEAR_CONSOLE"), "clear",
						ToolkitResources.getString("CLEAR_CONSOLE_HELP"), 0,
						ToolkitResources.getString("CLEAR_CONSOLE_SHORTCUT").charAt(0))
			},
			{
				makeItem(icons[7], ToolkitResources.getString("BUILD"), "build",
						ToolkitResources.getString("BUILD_HELP"), 0,
						ToolkitResources.getString("BUILD_SHORTCUT").charAt(0)),
				makeItem(icons[16], ToolkitResources.getString("CLEAN"), "clean",
						ToolkitResources.getString("CLEAN_HELP"), 0,
						ToolkitResources.getString("CLEAN_SHORTCUT").charAt(0)),
				makeItem(icons[9], ToolkitResources.getString("RUN"), "run",
						ToolkitResources.getString("RUN_HELP"), 0,
						ToolkitResources.getString("RUN_SHORTCUT").charAt(0)),
				packageMenu,
				makeItem(null, ToolkitResources.getString("SIGN"), "sign",
						ToolkitResources.getString("SIGN_HELP"), 0,
						ToolkitResources.getString("SIGN_SHORTCUT").charAt(0)),
				makeItem(icons[22], ToolkitResources.getString("RUN_OTA"), "runOTA",
						ToolkitResources.getString("RUN_OTA_HELP"), 0,
						ToolkitResources.getString("RUN_OTA_SHORTCUT").charAt(0)),
				makeItem(icons[12], ToolkitResources.getString("DEBUG"), "debug",
						ToolkitResources.getString("DEBUG_HELP"), 0,
						ToolkitResources.getString("DEBUG_SHORTCUT").charAt(0)),
				makeItem(null, ToolkitResources.getString("STUBGEN") + " ...", "stubgen",
						ToolkitResources.getString("STUBGEN_HELP"), 0,
						ToolkitResources.getString("STUBGEN_SHORTCUT").charAt(0),
						"StubgenExtension"),
				null,
				makeItem(icons[4], ToolkitResources.getString("SETTINGS") + " ...", "settings",
						ToolkitResources.getString("SETTINGS_HELP"), 0,
						ToolkitResources.getString("SETTINGS_SHORTCUT").charAt(0))
			},
			{
				makeItem(null, ToolkitResources.getString("ABOUT_DOCUMENTATION"), "helpDocumentation",
						ToolkitResources.getString("ABOUT_DOCUMENTATION_TOOLTIP"), 0,
						ToolkitResources.getString("ABOUT_DOCUMENTATION_SHORTCUT").charAt(0)),
				makeItem(icons[19], "Handset Partner Portal", "lgMobileSite",
						"Handset Partner Portal", 0, KeyEvent.VK_L),
				null,
				makeItem(icons[13], ToolkitResources.getString("EMULATOR_ABOUT"), "helpAbout",
						ToolkitResources.getString("ABOUT_HELP"), 0,
						ToolkitResources.getString("ABOUT_SHORTCUT").charAt(0))
			}
		};

		/**
		 * Every menu gets the same custom UI and has animations switched off through the client
		 * property; the mnemonic arrives as the character widened to int.
		 */
		private JMenu makeMenu(String name, int mnemonic) {
			JMenu menu = new JMenu(name);
			menu.setUI(new LGMenuUI());
			menu.putClientProperty("lafwidgets.animationKind", LafConstants.AnimationKind.NONE);
			menu.setActionCommand(name);
			menu.setMnemonic(mnemonic);
			return menu;
		}

		private JMenuItem makeItem(Icon icon, String name, String command, String help,
				int accelerator, int mnemonic) {
			return makeItem(icon, name, command, help, accelerator, mnemonic, null);
		}

		/*
		 * Items guarded by a system property are only created when that
		 * property is set; otherwise the dummy item is returned and skipped.
		 */
		private JMenuItem makeItem(Icon icon, String name, String command, String help,
				int accelerator, int mnemonic, String property) {
			// Example: the stubgen item is guarded by StubgenExtension, so unless that system
			// property is set at launch it becomes dummyItem and build() leaves it out.
			if (property != null && System.getProperty(property) == null)
				return dummyItem;
			JMenuItem item = new JMenuItem();
			item.setUI(new LGMenuItemUI());
			item.putClientProperty("lafwidgets.animationKind", LafConstants.AnimationKind.NONE);
			item.setText(name);
			item.setActionCommand(command);
			// Every call in this class passes 0, so no menu item gets a Ctrl accelerator; only
			// mnemonics are set.
			if (accelerator != 0)
				item.setAccelerator(KeyStroke.getKeyStroke(accelerator, InputEvent.CTRL_MASK));
			// Mnemonics are character codes, apart from the portal item, which passes
			// KeyEvent.VK_L directly.
			if (mnemonic != 0)
				item.setMnemonic(mnemonic);
			item.addActionListener(actionListener);
			return item;
		}

		/**
		 * The mnemonic is the first character of the given string, and the single icon is also
		 * used as the disabled icon.
		 */
		private JButton makeButton(Icon icon, String name, String command, String help, String mnemonic) {
			return makeButton(icon, icon, name, command, help, mnemonic.charAt(0));
		}

		private JButton makeButton(Icon icon, String name, String command, String help, int mnemonic) {
			return makeButton(icon, icon, name, command, help, mnemonic);
		}

		private JButton makeButton(Icon icon, Icon disabledIcon, String name, String command,
				String help, String mnemonic) {
			return makeButton(icon, disabledIcon, name, command, help, mnemonic.charAt(0));
		}

		/**
		 * Toolbar variant: adds rollover and pressed icons, the gap between icon and label and the
		 * label colour. With the label below the icon, a gap of -20 pulls the label twenty pixels
		 * up into the icon area.
		 */
		private JButton makeButton(Icon icon, Icon disabledIcon, Icon rolloverIcon, Icon pressedIcon,
				String name, String command, String help, String mnemonic, int gap, Color color) {
			JButton b = makeButton(icon, disabledIcon, name, command, help, mnemonic.charAt(0));
			b.setRolloverIcon(rolloverIcon);
			b.setPressedIcon(pressedIcon);
			b.setIconTextGap(gap);
			b.setForeground(color);
			return b;
		}

		/**
		 * Like the previous variant but reuses the normal icon as the disabled icon, for buttons
		 * that are never disabled.
		 */
		private JButton makeButton(Icon icon, Icon rolloverIcon, Icon pressedIcon,
				String name, String command, String help, String mnemonic, int gap, Color color) {
			JButton b = makeButton(icon, icon, name, command, help, mnemonic.charAt(0));
			b.setRolloverIcon(rolloverIcon);
			b.setPressedIcon(pressedIcon);
			b.setIconTextGap(gap);
			b.setForeground(color);
			return b;
		}

		/**
		 * Core builder. Its UI draws the label itself through the reflective SwingUtilities2
		 * methods, in the button's foreground colour and with the mnemonic character underlined,
		 * so labels keep the colour set by the caller.
		 */
		private JButton makeButton(Icon icon, Icon disabledIcon, String name, String command,
				String help, int mnemonic) {
			final JButton b = new JButton();
			b.setBackground(new Color(115, 115, 115));
			b.setUI(new BasicButtonUI() {
				protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
					try {
						AbstractButton button = (AbstractButton) c;
						// SwingUtilities2 is looked up by reflection to stay compatible across JDKs
						FontMetrics fm = (FontMetrics) getFontMetrics.invoke(swingUtilities2, c, g);
						// -1 when the mnemonic character does not occur in the label, which draws
						// no underline; Build with mnemonic B gives 0.
						int mnemonicIndex = button.getDisplayedMnemonicIndex();
						g.setColor(button.getForeground());
						// The shift offset moves the label when the button is pressed; the
						// baseline is the text rectangle's top plus the font ascent.
						drawStringUnderlineCharAt.invoke(swingUtilities2, c, g, text,
								Integer.valueOf(mnemonicIndex),
								Integer.valueOf(textRect.x + getTextShiftOffset()),
								Integer.valueOf(textRect.y + fm.getAscent() + getTextShiftOffset()));
					} catch (Exception ex) {
					}
				}
			});
			b.setIcon(icon);
			b.setSelectedIcon(icon);
			b.setDisabledIcon(disabledIcon);
			b.setDisabledSelectedIcon(disabledIcon);
			b.setVerticalTextPosition(JButton.BOTTOM);
			b.setHorizontalTextPosition(JButton.CENTER);
			b.setText(name);
			b.setBorderPainted(false);
			b.setActionCommand(command);
			b.setToolTipText(help);
			b.setMnemonic(mnemonic);
			b.addActionListener(actionListener);
			b.setFocusable(true);
			// Both fonts are taken once, at creation, so mouseExited always restores this original
			// font.
			final Font unFocusFont = b.getFont();
			final Font focusFont = unFocusFont.deriveFont(Font.BOLD);
			// Bold text while the mouse is over an enabled button
			b.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					// Disabled buttons never turn bold, while leaving the button always restores
					// the normal font.
					if (b.isEnabled())
						b.setFont(focusFont);
				}

				public void mouseExited(MouseEvent e) {
					b.setFont(unFocusFont);
				}
			});
			return b;
		}

		private Icon makeIcon(String name) {
			return new ImageIcon(imageRoot + name);
		}

		/**
		 * Fills the three toolbars and both selectors and then puts the top panel in the frame's
		 * north area. Buttons enter the toolbar in the order new, open, settings, build, package,
		 * sign, run and run via OTA, and that order is their visible order.
		 */
		private void initializeToolbar() {
			toolbar.setOpaque(false);
			selectorToolbar.setOpaque(false);
			toolbar.add(newProjButton = makeButton(icons[0], icons[26], icons[27],
					ToolkitResources.getString("NEW_PROJECT"), "newProject",
					ToolkitResources.getString("NEW_HELP"),
					ToolkitResources.getString("NEW_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(makeButton(icons[1], icons[28], icons[29],
					ToolkitResources.getString("OPEN_PROJECT"), "open",
					ToolkitResources.getString("OPEN_PROJECT_HELP"),
					ToolkitResources.getString("OPEN_PROJECT_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(settingsButton = makeButton(icons[4], icons[5], icons[30], icons[31],
					ToolkitResources.getString("SETTINGS"), "settings",
					ToolkitResources.getString("SETTINGS_HELP"),
					ToolkitResources.getString("SETTINGS_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(buildButton = makeButton(icons[7], icons[8], icons[32], icons[33],
					ToolkitResources.getString("BUILD"), "build",
					ToolkitResources.getString("BUILD_HELP"),
					ToolkitResources.getString("BUILD_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(packageButton = makeButton(icons[11], icons[17], icons[34], icons[35],
					"Package", "deploy",
					ToolkitResources.getString("BUILD_PACKAGE_HELP"),
					ToolkitResources.getString("BUILD_PACKAGE_SUB_MENU_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(signButton = makeButton(icons[20], icons[21], icons[36], icons[37],
					ToolkitResources.getString("SIGN"), "sign",
					ToolkitResources.getString("SIGN_HELP"),
					ToolkitResources.getString("SIGN_SHORTCUT"), -20, Color.WHITE));
			certificateToolbar.add(makeButton(null, ToolkitResources.getString("SIGN"), "clear",
					ToolkitResources.getString("SIGN_HELP"), 0));
			certificateToolbar.add(makeButton(null, "Manage Certificates", "showCertificateManager",
					"Open the certificate manager screen", 0));
			toolbar.add(runButton = makeButton(icons[9], icons[10], icons[38], icons[39],
					ToolkitResources.getString("RUN"), "run",
					ToolkitResources.getString("RUN_HELP"),
					ToolkitResources.getString("RUN_SHORTCUT"), -20, Color.WHITE));
			toolbar.add(runOTA = makeButton(icons[22], icons[23], icons[40], icons[41],
					"Run via OTA", "runOTA", "Run using OTA", "Via", -20, Color.WHITE));
			consoleToolbar.add(makeButton(icons[6], icons[42], icons[43],
					ToolkitResources.getString("CLEAR_CONSOLE"), "clear",
					ToolkitResources.getString("CLEAR_CONSOLE_HELP"),
					ToolkitResources.getString("CLEAR_CONSOLE_SHORTCUT"), 0, new Color(196, 4, 82)));
			consoleToolbar.add(makeButton(icons[24], icons[44], icons[45],
					ToolkitResources.getString("SAVE_CONSOLE"), "saveConsole",
					ToolkitResources.getString("SAVE_CONSOLE_TOOLTIP"),
					ToolkitResources.getString("SAVE_CONSOLE_SHORTCUT"), 0, new Color(196, 4, 82)));
			// Created and sized here but added to no panel; it still has to exist because
			// enableButtons switches it.
			sprintButton = makeButton(icons[18], null, "showSprintDevSite",
					ToolkitResources.getString("SPRINT_HELP"),
					ToolkitResources.getString("SPRINT_SHORTCUT").charAt(0));
			sprintButton.setPreferredSize(new Dimension(87, 44));

			JLabel networkLabel = new JLabel("Network");
			JLabel platformLabel = new JLabel("Platform");
			// The model comes from ApiSettings and the default platform is selected as a new
			// Platform object built from its name.
			platformSelector = new JComboBox(ApiSettings.getInstance().getPlatformsModel());
			platformSelector.setSelectedItem(new Platform(ApiSettings.getInstance().getDefaultPlatform()));
			platformSelector.setFocusable(true);
			platformLabel.setLabelFor(platformSelector);
			platformLabel.setDisplayedMnemonic(ToolkitResources.getString("DEVICE_LABEL_SHORTCUT").charAt(0));

			// All is the initial choice and is restored whenever a project is opened or closed.
			String[] networks = {"All", "3G", "CDMA", "GSM"};
			networkSelector = new JComboBox(networks);
			networkSelector.setSelectedItem("All");
			networkSelector.setFocusable(true);
			// Changing the network lets the devices panel react to the event and then calls
			// setVisible(true) on the frame.
			networkSelector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					devicesPanel.actionPerformed(e);
					setVisible(true);
				}
			});
			// Records the chosen platform in ProjectSettings, disables the network filter for
			// GENERIC and marks each default API of the platform as true; for defaults {"a", "b"}
			// both keys are set to true and no existing key is cleared. The frame is then resized
			// to 900 by 700.
			platformSelector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ProjectSettings ps = ProjectSettings.getInstance();
					String platform = ((Platform) platformSelector.getSelectedItem()).name();
					ps.setProperty("platform", platform);
					if ("GENERIC".equals(platform)) {
						networkSelector.setEnabled(false);
					} else {
						networkSelector.setEnabled(true);
					}
					String[] defaults = ApiSettings.getInstance().getDefaultsFor(platform);
					for (int i = 0; i < defaults.length; i++) {
						ps.setProperty(defaults[i], "true");
					}
					setSize(new Dimension(900, 700));
				}
			});

			JPanel selectorPanel = new JPanel();
			selectorPanel.add(networkLabel);
			selectorPanel.add(networkSelector);
			selectorPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			selectorPanel.add(platformLabel);
			selectorPanel.add(platformSelector);
			selectorPanel.setOpaque(false);
			selectorToolbar.add(selectorPanel);
			selectorToolbar.setAlignmentX(0.0f);

			// Never placed in a layout, but setDefaultDevice selects on it and enableComponents
			// switches it, so it must exist before setDefaultDevice runs just below.
			deviceSelector = new JComboBox();
			// Runs before DevicesPanel is built because the panel receives defaultDevice as its
			// initial selection.
			setDefaultDevice();
			// Choosing a device in the panel calls updateDevice, which reads the selection back
			// from devicesPanel.
			devicesPanel = new DevicesPanel(MainWindow.this, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionHandler.updateDevice();
				}
			}, defaultDevice);
			// Second platform listener, refreshing the devices panel; a JComboBox notifies
			// listeners from the last added to the first, so this one runs before the listener
			// registered earlier.
			platformSelector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					devicesPanel.actionPerformed(e);
					setVisible(true);
				}
			});

			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.setAlignmentX(0.0f);
			topPanel.add(toolbar, BorderLayout.NORTH);
			JPanel plankPanel = new JPanel(new BorderLayout());
			plankPanel.setAlignmentX(0.0f);
			plankPanel.add(selectorToolbar, BorderLayout.NORTH);
			topPanel.add(plankPanel, BorderLayout.SOUTH);
			getContentPane().add(topPanel, BorderLayout.NORTH);
		}

		/**
		 * Assembles the frame. The order matters: initializeToolbar must run before
		 * disabledComponents is filled, since that array captures the buttons and selectors it
		 * creates, and pack must come before the size is read to centre the window.
		 */
		void build() {
			AccessibleContext ac = getAccessibleContext();
			ac.setAccessibleName("KToolbar");
			ac.setAccessibleDescription("Wireless Toolkit's main window");

			packageMenu.add(runPackage);
			packageMenu.add(runPackageObf);

			JMenuBar menuBar = new JMenuBar();
			JMenu[] menus = new JMenu[menuNames.length];
			for (int i = 0; i < menus.length; i++) {
				menus[i] = makeMenu(menuNames[i], menuShortcuts[i]);
				for (int j = 0; j < menuItems[i].length; j++) {
					// null entries become separators, dummyItem is skipped and every other item is
					// added in array order.
					if (menuItems[i][j] == null)
						menus[i].addSeparator();
					else if (menuItems[i][j] != dummyItem)
						menus[i].add(menuItems[i][j]);
				}
				menuBar.add(menus[i]);
			}
			projectMenu = menus[2];
			setJMenuBar(menuBar);
			setTitle(TITLE);

			addWindowListener(new WindowAdapter() {
				// Closing the frame goes through exit, which ends the JVM.
				public void windowClosing(WindowEvent e) {
					actionHandler.exit();
				}

				public void windowDeactivated(WindowEvent e) {
					// Clears an open menu when the frame loses activation so it does not stay
					// popped up behind another window.
					MenuSelectionManager.defaultManager().clearSelectedPath();
				}
			});

			initializeToolbar();

			AccessibleContext consoleContext = console.getAccessibleContext();
			consoleContext.setAccessibleName("KToolbar console");
			consoleContext.setAccessibleDescription("Text area for output messages");
			// The scroll pane is created here but only placed in the window when a project is
			// loaded or created; text printed earlier stays in the document.
			consoleScrollPane = new JScrollPane(console);
			consoleScrollPane.setOpaque(true);
			console.setContentType("text/html");
			console.setText("<html><body></body></html>");
			// Printed through ConsolePrint, so the welcome line is black.
			consoleOutput.println(ToolkitResources.getString("CREATE_OR_OPEN"));

			horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			horizontalSplit.setContinuousLayout(true);
			verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			verticalSplit.setContinuousLayout(true);

			// updateUI always installs the same tab UI, so look-and-feel changes do not replace
			// it.
			tabPane = new JTabbedPane() {
				public void updateUI() {
					setUI(new LGTabbedPaneUI());
				}
			};
			// Each optional tab is built in its own try so a failure in one does not stop the
			// others; Devices is always added last, which open() relies on when it selects the
			// last tab.
			try {
				tabPane.add("News", new WelcomeScreen());
			} catch (Exception ex) {
				System.out.println("Problem with parsing News xml file");
			}
			try {
				tabPane.add("Skins Update Center", new SkinsUpdateScreen());
			} catch (Exception ex) {
				System.out.println("Problem with parsing skin's packages xml file");
			}
			tabPane.add("Devices", new JScrollPane(devicesPanel));

			horizontalSplit.setRightComponent(tabPane);
			verticalSplit.setTopComponent(horizontalSplit);
			getContentPane().add(verticalSplit, BorderLayout.CENTER);

			if (icons[15] != null)
				setIconImage(((ImageIcon) icons[15]).getImage());

			console.setEditable(false);
			// Content is packed at 700 by 550 and the frame is placed a third of the free space
			// from the top left: with a 1920 by 1080 screen and a 716 by 610 frame it lands at
			// 401, 156.
			getContentPane().setPreferredSize(new Dimension(700, 550));
			pack();

			Dimension size = getSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screen.width - size.width) / 3, (screen.height - size.height) / 3);

			// Only the Project menu is disabled as a whole; File, Edit and Help stay usable
			// without a project.
			disabledMenuItems = new JMenuItem[] { projectMenu };
			disabledComponents = new JComponent[] {
				settingsButton, buildButton, runButton, runOTA, packageButton, signButton,
				deviceSelector, platformSelector, networkSelector
			};
		}
	}

	/**
	 * Rereads the jad and manifest of the current project into properties after a build; on
	 * failure a dialog names the error and properties keeps its old value.
	 */
	private void updateProperties() {
		try {
			debug.println(3, "Updating properties : " + currentProjectName);
			File jad = new File(path(currentProjectName));
			properties = BuildSettings.getInstance().load(jad,
					new File(manifestPath(currentProjectName)));
		} catch (IOException ex) {
			message(ToolkitResources.format("UPDATE_SETTINGS_ERR", currentProjectName), ex);
		}
	}

	/**
	 * Rereads emulator.properties and applies it to configuration; on failure only a message goes
	 * to System.err and the previous preferences object stays in place.
	 */
	private void updatePreferences() {
		try {
			preferences = new PropertiesFile(preferencesLocation);
			configuration.setFromProperties(preferences.getPropertiesList());
		} catch (IOException ex) {
			String msg = ToolkitResources.format("ERROR_PREFERENCES", preferencesLocation);
			System.err.println(msg);
		}
	}

	/**
	 * Order matters here: configuration must exist before updatePreferences applies to it, and
	 * preferences must be loaded before WindowConstructor.build, whose setDefaultDevice reads
	 * them. Components are disabled last because no project is open yet.
	 */
	public MainWindow() {
		ProfileEnvironment.setJavaSourceEncoding(Resources.getResources().getProperty("javac.encoding"));
		setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
		Resources res = Resources.getResources();

		// Build the about dialog in the background
		loadAboutDialog = new Thread(new Runnable() {
			public void run() {
				aboutDialog = new AboutDialog(MainWindow.this);
			}
		});
		loadAboutDialog.setPriority(Thread.MIN_PRIORITY);
		loadAboutDialog.start();

		// Starts from -dir APPS and appends each optional setting as a flag and value pair; with
		// ota.host and ota.port set the server gets six arguments. toArray allocates a larger
		// array when the list outgrows the two-element one.
		String[] otaArgs = { "-dir", ToolkitDirs.APPS };
		List argList = new LinkedList(Arrays.asList(otaArgs));
		if (res.getProperty("ota.host") != null) {
			argList.add("-host");
			argList.add(res.getProperty("ota.host"));
		}
		if (res.getProperty("ota.port") != null) {
			argList.add("-port");
			argList.add(res.getProperty("ota.port"));
		}
		if (res.getProperty("ota.httpsport") != null) {
			argList.add("-https_port");
			argList.add(res.getProperty("ota.httpsport"));
		}
		try {
			OTAServer.start((String[]) argList.toArray(otaArgs));
		} catch (Exception ex) {
			debug.exception(1, ex);
		}

		addWindowListener(new WindowPaintListener());
		profileEnv = new ProfileEnvironment();
		configuration = (ProfileConfiguration) profileEnv.createConfiguration();
		updatePreferences();
		open = new Open(this);
		new WindowConstructor().build();
		enableComponents(false);

		// At debug level 4 every mouse and focus event, and every event the queue dispatches, is
		// printed.
		if (debug.level(4)) {
			getToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent e) {
					System.out.println(e + "\n");
				}
			}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
			// push replaces the system event queue with this subclass, which prints and then
			// dispatches as usual.
			getToolkit().getSystemEventQueue().push(new EventQueue() {
				protected void dispatchEvent(AWTEvent e) {
					System.out.println(e.toString());
					super.dispatchEvent(e);
				}
			});
		}

		// The internal HTTP and HTTPS servers are the OTA server's host and ports, known only
		// after OTAServer.start above; https.url is set as a system property with the same HTTPS
		// address.
		configuration.setInternalHttpServer("http://" + OTAServer.getHostName() + ":" + OTAServer.getServerPort());
		configuration.setInternalHttpsServer("https://" + OTAServer.getHostName() + ":" + OTAServer.getHttpsServerPort());
		System.setProperty("https.url", "https://" + OTAServer.getHostName() + ":" + OTAServer.getHttpsServerPort());
	}

	private void enableComponents(boolean enable) {
		for (int i = 0; i < disabledComponents.length; i++)
			disabledComponents[i].setEnabled(enable);
		for (int i = 0; i < disabledMenuItems.length; i++)
			disabledMenuItems[i].setEnabled(enable);
	}

	/**
	 * Completes start-up. It builds a class loader over the default kvem class path and calls
	 * three static no-argument methods through it; if the loader cannot be built it returns
	 * without ever showing the window. Failures of the first and third calls are ignored; the WMA
	 * call prints the exception type before streams are redirected, so that goes to the original
	 * console.
	 */
	public void run() {
		ClassLoader cl;
		try {
			cl = PathUtils.createClassLoader(PathUtils.parsePathElements(ProfileEnvironment.getDefaultKvemClassPath()));
		} catch (Exception ex) {
			debug.warning("Failed to create class loader");
			debug.exception(1, ex);
			return;
		}

		try {
			cl.loadClass("com.sun.kvem.midp.MIDP$StorageManager")
					.getMethod("cleanupAll", (Class[]) null).invoke(null, (Object[]) null);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
		}

		try {
			Boolean launched = (Boolean) cl.loadClass("com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge")
					.getMethod("ensureWMAServerIsPresent", (Class[]) null).invoke(null, (Object[]) null);
			weLaunchedWMAServer = launched;
			debug.println(3, "WMA Server has been launched? {0}", launched);
		} catch (ClassNotFoundException ex) {
			System.out.println("ClassNotFoundException");
			debug.println(2, ex.getMessage());
		} catch (NoSuchMethodException ex) {
			System.out.println("NoSuchMethodException");
			debug.println(2, ex.getMessage());
		} catch (IllegalAccessException ex) {
			System.out.println("IllegalAccessException");
			debug.println(2, ex.getMessage());
		} catch (InvocationTargetException ex) {
			System.out.println("InvocationTargetException");
			debug.println(2, ex.getMessage());
		}

		try {
			cl.loadClass("com.sun.kvem.comcon.share.Client")
					.getMethod("ensureServerIsPresent", (Class[]) null).invoke(null, (Object[]) null);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
		}

		// Device presets, making the frame visible and focusing the New button happen before the
		// redirect, so start-up output before this point stays on the original streams.
		setDefaultDevice();
		setVisible(true);
		newProjButton.requestFocus();

		// Boolean.getBoolean is true only when the kvem.console system property equals true,
		// ignoring case; any other value sends both standard streams to the console pane.
		if (!Boolean.getBoolean("kvem.console")) {
			System.setOut(consoleOutput);
			System.setErr(consoleOutput);
		}
	}

	/**
	 * Backslashes become forward slashes, so C:\wtk\apps is stored as C:/wtk/apps. Write failures
	 * are ignored.
	 */
	private void setLastOpenDirectory(String dir) {
		try {
			PropertiesFile pf = new PropertiesFile();
			pf.setProperty(LAST_OPEN_DIR, dir.replace('\\', '/'));
			pf.save(new FileOutputStream(settingsFile));
		} catch (IOException ex) {
		}
	}

	/**
	 * Falls back to the toolkit home when the settings file is unreadable or has no entry.
	 */
	private String getLastOpenDirectory() {
		String defaultDir = ToolkitDirs.HOME;
		try {
			String dir = new PropertiesFile(settingsFile).getProperty(LAST_OPEN_DIR);
			if (dir == null)
				dir = defaultDir;
			return dir;
		} catch (IOException ex) {
			return defaultDir;
		}
	}

	/**
	 * Shows only directories and names ending in .jad in any case, and remembers the chosen file's
	 * folder. Cancelling ends the JVM with status 0, so the method never returns null to
	 * run(String[]).
	 */
	private String promptUserForJadFile() {
		JFileChooser chooser = new JFileChooser(getLastOpenDirectory());
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".jad");
			}

			public String getDescription() {
				return "*.jad";
			}
		});
		chooser.setDialogTitle(ToolkitResources.format("SELECT_JAD_FILE"));
		if (chooser.showDialog(this, ToolkitResources.format("RUN")) == JFileChooser.APPROVE_OPTION) {
			setLastOpenDirectory(chooser.getSelectedFile().getParentFile().getAbsolutePath());
			return chooser.getSelectedFile().getAbsolutePath();
		}
		System.exit(0);
		return null;
	}

	/**
	 * Runs a jad without the project UI: with two or more arguments the second is the jad path,
	 * otherwise the user is prompted. Every preference is copied into the system properties,
	 * synchronous mode is set and the result of startInternal is returned; an IOException leaves
	 * the result at 1.
	 */
	public int run(String[] args) {
		int rc = 1;
		String jadFile;
		if (args.length > 1) {
			jadFile = args[1];
		} else {
			jadFile = promptUserForJadFile();
		}
		if (defaultDevice == null)
			setDefaultDevice();
		try {
			Enumeration keys = preferences.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = preferences.getProperty(key);
				System.getProperties().put(key, value);
			}
			URL url = new File(jadFile).toURI().toURL();
			try {
				configuration.setDeviceName(defaultDevice);
			} catch (PropertyVetoException ex) {
			}
			ProfileEnvironment.setSynchronousMode(true);
			rc = profileEnv.startInternal(configuration, url);
		} catch (IOException ex) {
			System.out.println(ex);
		}
		return rc;
	}

	/**
	 * Public methods are found by action command name, so renaming one breaks the menu item or
	 * button that names it. They run on the event thread as listener callbacks.
	 */
	public class ActionHandler {

		/**
		 * When run() reported launching the WMA server, the handler waits two seconds, then hides
		 * and disposes the frame and ends the JVM with status 0.
		 */
		public void exit() {

			// Did we launch it? 
			if (weLaunchedWMAServer) {
				debug.println(2, "We launched it.");
				try {
					Thread.currentThread().sleep(2000);
				} catch (Throwable e) {}
			}
			
		    setVisible(false);
		    dispose();
			System.exit(0);
		}

		/**
		 * The utilities window is created once and reused; edit runs only when it is not already
		 * visible, so a second request while it is open does nothing.
		 */
		public void utilities() {
			if (utilitiesWindow == null)
				utilitiesWindow = new Utilities(null, configuration,
						getTemplateList());
			if(!utilitiesWindow.isVisible()){
				utilitiesWindow.edit();
			}
		}

		/**
		 * The class loader is created before the project check; without a project nothing is
		 * opened. The dialog class is loaded through that loader and built with this frame and the
		 * project name; reflection errors are only logged.
		 */
		public void miaManager() {
			ClassLoader cl = PathUtils.createClassLoader(PathUtils.parsePathElements(ProfileEnvironment.getDefaultKvemClassPath()));
		
			if (currentProjectName == null)
				return;

			try {
				Class c = Class.forName("com.sun.kvem.global.ui.MIAManagerDialog", true, cl);
				debug.println(2, "ResourceManagerFrame loaded");
				Constructor constr = c.getConstructor(new Class[] {Frame.class, String.class});
				Object o = constr.newInstance(new Object[] {MainWindow.this, currentProjectName});
				Method m = c.getMethod("setVisible", new Class[] {boolean.class});
				m.invoke(o, new Object[] {Boolean.TRUE});	
			} catch (ClassNotFoundException e) {
				debug.exception(1, e);
			} catch (InvocationTargetException e) {
				debug.exception(1, e);
			} catch (NoSuchMethodException e) {
				debug.exception(1, e);
			} catch (InstantiationException e) {
				debug.exception(1, e);
			} catch (IllegalAccessException e) {
				debug.exception(1, e);
			}
		}
		
		/**
		 * Shares the lazily created utilities window with utilities().
		 */
		public void showCertificateManager() {
			try {
			 if (utilitiesWindow == null)
			 	utilitiesWindow = new Utilities(null, configuration, getTemplateList());
			 utilitiesWindow.showCertificateManager();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * newProjectDirectory must be set from the dialog before loadProject, because every path
		 * helper reads it. A CancelException is silent; any other error prints the trace, APPS and
		 * the chosen file.
		 */
		public void open() {
		    String file = null;
			try {
				file = open.getFile(ToolkitDirs.APPS);
				newProjectDirectory = open.getProjectPath();
				loadProject(file, false);
				networkSelector.setSelectedItem("All");
				// select the last tab (Devices)
				if(tabPane.getSelectedIndex() != (tabPane.getTabCount()-1)){
					int newIndex = tabPane.getTabCount()-1;
					tabPane.setSelectedIndex(newIndex);			  
				}
			}catch (Exception ex) {
				if(!(ex instanceof CancelException)){
					ex.printStackTrace();
					System.out.println(ToolkitDirs.APPS);
					System.out.println("File " + file);
				}

			}

		}

		public void close() {
				System.out.println("close");
				unloadProject();
		}

		/**
		 * Imported projects always go under APPS: setting newProjectDirectory to APPS makes
		 * dirpath return APPS, a separator and the project name.
		 */
		public void newProjectFromJadJar() {
			newProjectDirectory = ToolkitDirs.APPS;
			SmartFileChooser fc = new SmartFileChooser(defaultOpenDir);

			fc.addExtFilter(JAD_FILE_EXT,
					ToolkitResources.getString("JAD_FILE_DESCRIPTOR"));
			fc.setDialogTitle(
				ToolkitResources.getString("NEW_PROJECT_FROM_JAD_TITLE"));
			fc.setApproveButtonMnemonic(ToolkitResources.
				getString("OPEN_SHORTCUT").charAt(0));
			if (fc.showOpenDialog(MainWindow.this) == SmartFileChooser.APPROVE_OPTION) {
				MainWindow.this.newProjectFromJadJar(fc.getSelectedFile());
			}
		}

		/**
		 * ProjectSettings is reset before the dialog; on cancel getName throws, so
		 * newProjectDirectory and the current project stay as they were.
		 */
		public void newProject() {

			ProjectSettings.getInstance().reset();

			New create = new New(MainWindow.this);
			try {
				String name = create.getName();
				newProjectDirectory = create.getDirectoryName();
				MainWindow.this.newProject(name, create.getPackageName(), create.getCreateDemoMidlet(), create.getClassName());
			} catch (CancelException e) {
			}
		}

		/**
		 * Writes the console HTML with the platform charset, truncating any existing file. A <BR>
		 * is put before each lowercase </font>, so <font>a</font> becomes <font>a<BR></font> and
		 * each output chunk ends a line in the saved page.
		 */
		public void saveConsole() {
			SmartFileChooser fc = new SmartFileChooser(defaultOpenDir);
			fc.addExtFilter(HTML_FILE_EXT,
					ToolkitResources.getString("SAVE_FILE_DESCRIPTOR"));
			fc.setDialogTitle(
				ToolkitResources.getString("SAVE_CONSOLE_TITLE"));
			fc.setApproveButtonMnemonic(ToolkitResources.
				getString("SAVE_SHORTCUT").charAt(0));

			if(fc.showSaveDialog(MainWindow.this) ==
					SmartFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				FileOutputStream fos = null;
				// Save the file
				try {
					file.createNewFile();
					fos = new FileOutputStream(file, false);
					fos.write((console.getText().replaceAll("</font>","<BR></font>")).getBytes());
				} catch (IOException e) {
					debug.exception(1, e);
					debug.warning(e.toString());
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							debug.exception(1, e);
							debug.warning(e.toString());
						}
					}
				}
			}
		}

		/**
		 * The dialog edits a clone, so cancelling leaves properties untouched; only a confirmed
		 * edit replaces properties and saves the project.
		 */
		public void settings() {
		    PropertiesFile chProp = (PropertiesFile)
			properties.clone();
		    settings = new Settings(MainWindow.this, chProp, currentProjectName, platformSelector.getSelectedItem().toString());
		    if (settings.edit()) {
			properties = chProp;
			System.out.println(ToolkitResources.
			    getString("SETTINGS_UPDATED"));
			saveProject();
		    }			
		}
			
		public void quickGuide() {
		    String fname = ToolkitDirs.HOME + File.separator + "docs" + File.separator + "quickGuide.pdf";
		    openLocalFile(fname); 		
		}

        public void juimeGuide() {
            String fname = ToolkitDirs.HOME + File.separator + "docs" + File.separator + "lwuit_devguide.pdf";
            openLocalFile(fname);
        }
	    
		public void userGuide() {
		    String fname = ToolkitDirs.HOME + File.separator + "docs" + File.separator + "UserGuide.pdf";
		    openLocalFile(fname); 		
		}

		public void helpDocumentation() {
		    String fname = ToolkitDirs.HOME + File.separator + "index.html";
		    openLocalFile(fname); 		
		}

		public void mvmTutorialMovie() {
		    String fname = ToolkitDirs.HOME + File.separator + "docs" + File.separator + "MVMTutorialMovie/demo3.html";
		    openLocalFile(fname); 		
		}

		private void openLocalFile(String fname) {
		    URL url = null;
		    try {
			File f = new File(fname);
			f = f.getCanonicalFile();
			url = (f.toURI()).toURL();
		    } catch (IOException ex) {
			debug.println(2, "Creating URL manually.");
		    }
		    if (url == null) {
			// Construct url manually
			showURL("file:///" + fname);
		    } else {
			showURL(url.toExternalForm());
		    }
		}

		public void helpProduct() {
		    showURL("http://java.vendor.example/products/j2mewtoolkit/");
		}

		public void lgMobileSite() {
		    showURL("http://developer.handset-vendor.example/");
		}

		public void helpNetbeans() {
		    showURL("http://www.netbeans.info/downloads/download.php?type=5.0");
		}

		/**
		 * On Windows the URL is passed to cmd.exe /c start; on other systems a line asking the
		 * user to open it is printed to the console. Errors from starting the process are ignored.
		 */
		private void showURL(String url) {
		    debug.println(2, "url : \"" + url + "\"");
		    boolean isWindows = false;
		    
		    String os = System.getProperty("os.name");
		    if (os != null && os.startsWith("Windows")) {
			isWindows = true;
		    }
		    
		    try {
			if (isWindows) {
			    String cmd = "cmd.exe /c start " + url;
			    Runtime.getRuntime().exec(cmd);
			} else {
			    System.out.println("Use your browser to access " + url);
			}
		    } catch (IOException ex) {
			// ignore
		    }
		}
		
		/**
		 * The first call waits for the background loader so aboutDialog is set; later calls skip
		 * the join because the thread reference is cleared.
		 */
		public void helpAbout() {
		    if (loadAboutDialog != null) {
				try {
			    	loadAboutDialog.join();
				} catch (InterruptedException ex) {
			    	// Ignore
				}
				loadAboutDialog = null;
		    }
		    aboutDialog.setVisible(true);
		}

		public void build() {
		    buildProject(false, false);
		}

		public void deploy() {
		    buildProject(true, false);
		}

		public void obfuscate() {
		    buildProject(true, true);
		}

		/**
		 * Cleaning compiles a dummy file, so the JDK compiler class must be loadable; without it
		 * only an error dialog is shown.
		 */
		public void clean() {
		    /* Cleaning needs the JDK compiler; check that it is available */
		    Class cls = null;
		    try {
			cls = ToolLoader.toolLoader.loadClass("com.sun.tools.javac.Main");
		    } catch (Exception ex) {
		    }

		    if (cls == null) {
			// The required Java compiler was not found
			JOptionPane.showMessageDialog(MainWindow.this,
									  ToolkitResources.getString("JDK_NEEDED_CLEANING_MESSAGE"),
									  ToolkitResources.getString("JDK_NEEDED_ERROR_TITLE"),
									  JOptionPane.ERROR_MESSAGE);
		    } else {
			cleanProject();
		    }
		}

		public void run() {
            clearConsole();
            runApplication(false, 0);
		}

		public void debug() {
		    debugApplication();
		}

		public void clear() {
		    clearConsole();
		}

		public void sign() {
		    signProject();
		}

		public void runOTA() {
		    // Packages first when the jar is missing and src holds at least one entry; the exists
		    // check comes first so list() is only called on an existing directory.
		    if (!jarFile().exists() && srcFolder().exists() && srcFolder().list().length>0)
			deploy();
		    clearConsole();
		    runAppFromAMS();
		}

		private File jarFile() {
		    return new File(dirpath(currentProjectName) + File.separator + "bin",
					currentProjectName + ".jar");

		}

		private File srcFolder() {
		    return new File(dirpath(currentProjectName) + File.separator + "src");
		}

		/**
		 * On a saved edit the preferences are reread into configuration through preferencesSaved.
		 */
		public void preferences() {
		    com.sun.kvem.preferences.Preferences p =
				new com.sun.kvem.preferences.Preferences(MainWindow.this,
														 configuration,
														 getTemplateList());
		    if (p.edit())
				preferencesSaved();
		}

		/**
		 * Passes the project directory, or null without a project, and TRUE to the dialog
		 * constructor; the created object is not kept.
		 */
		public void stubgen() {
		    String pp = null;
			if (currentProjectName != null)
				pp = dirpath(currentProjectName);
		    try {
				Class c = Class.forName("com.sun.kvem.toolbar.Stubgen");
				Constructor constr = c.getConstructor(new Class[]
						{Frame.class, String.class, boolean.class});
				constr.newInstance(new Object[]
						{MainWindow.this, pp, Boolean.TRUE});
			} catch (ClassNotFoundException e) {
				debug.exception(1, e);
			} catch (InvocationTargetException e) {
				debug.exception(1, e);
			} catch (NoSuchMethodException e) {
				debug.exception(1, e);
			} catch (InstantiationException e) {
				debug.exception(1, e);
			} catch (IllegalAccessException e) {
				debug.exception(1, e);
			}
		}

		public void defaultDevice() {
		    DefaultDeviceWindow w = 
				new DefaultDeviceWindow(MainWindow.this, configuration,
										getTemplateList());
		    if (w.edit())
				preferencesSaved();
		}


        /**
         * With no selection the previous defaultDevice is kept and still pushed to kvem.device and
         * the configuration. A new selection also presets heap, storage and bytecode speed
         * preferences from that device's files.
         */
        public void updateDevice() {
	        String selected = devicesPanel.getSelected();
	        if (selected != null) {
	            defaultDevice = selected.toString();
                setPreferencesHeapSizeFromDevice(defaultDevice);
                setPreferencesStorageSizeFromDevice(defaultDevice);
                setPreferencesByteCodeSpeedFromDevice(defaultDevice);
            }
            debug.println(2, "Selected device = {0}, Default device = {1}",
			          selected, defaultDevice);

            System.getProperties().setProperty("kvem.device", defaultDevice);
            try {
	            configuration.setDeviceName(defaultDevice);
            } catch (PropertyVetoException ex) {
	        // Someone's picky about having
	        // a valid device setup
            }
	    }

	}

	/**
	 * Opens a file with a program registered for its extension under a given application name.
	 * Registrations are stored per extension, such as .png, as Properties XML in the user
	 * preferences node of this package, mapping application names to program paths. A program path
	 * ending in jar is started through the shell's ShellExec entry, anything else is run directly
	 * with the quoted file path; without a registration the default openFile is used.
	 */
	private void openFile(File file, String applicationName) {
		try{
		String extension = "";
		String fileName = file.getName().toLowerCase();
		int dotPos = fileName.lastIndexOf(".");
		if(dotPos > -1){
			extension = fileName.substring(dotPos);
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			Properties filePrefs = new Properties();
			String strPrefs = prefs.get(extension, null);
			if(strPrefs != null){
				ByteArrayInputStream stream = new ByteArrayInputStream(strPrefs.getBytes());
				filePrefs.loadFromXML(stream);
				
				String app = (String)filePrefs.get(applicationName);
				if(app != null){
					if(app.endsWith("jar"))
						Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \""+app+"\" \""+file.getCanonicalPath()+"\"");
					else
						Runtime.getRuntime().exec("\""+app+"\" \""+file.getCanonicalPath()+"\"");
					return;
				}
			}
		}
		openFile(file);
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Without a dot the whole name serves as the extension, so a file named makefile falls through
	 * to the shell. When registrations exist, the first key of the Properties set is used, and
	 * Properties does not keep insertion order. An empty stored value, as ResetNodeAction writes,
	 * fails to parse, is caught, and the built-in choices below apply.
	 */
	private void openFile(File file){
		try{
		    String fileName = file.getName().toLowerCase();
		    String extension = fileName;
		    int dotPos = fileName.indexOf(".");
		    if(dotPos > -1){
		        extension = fileName.substring(fileName.lastIndexOf("."));
		    }
		    try{
				Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
				Properties filePrefs = new Properties();
				String strPrefs = prefs.get(extension, null);
				if(strPrefs != null){
				    ByteArrayInputStream stream = new ByteArrayInputStream(strPrefs.getBytes());
				    filePrefs.loadFromXML(stream);
				    Iterator iter = filePrefs.keySet().iterator();
				    if(iter.hasNext()){
					openFile(file, (String)iter.next());
					return;
				    }
				}
		    } catch(IOException ex){
				
		    }
		    // Built-in choices by extension: .java files and .png files go to the programs named
		    // here, .res to ResourceEdit in the toolkit bin, anything else to the shell's default
		    // handler. Names are lowercased first, so Main.JAVA counts as java.
		    if(extension.endsWith("java"))
				Runtime.getRuntime().exec("notepad \""+file.getAbsolutePath()+"\"");
		    else if(extension.endsWith("png"))
				Runtime.getRuntime().exec("mspaint \""+file.getAbsolutePath()+"\"");
		    else if(extension.endsWith(".res")){
		    	String resEdit = ToolkitDirs.BIN + "ResourceEdit.exe";
		    	Runtime.getRuntime().exec(resEdit+" "+file.getAbsolutePath());
		    } else
	        	Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \""+file.getAbsolutePath()+"\"");
		} catch (Exception ex){
		    ex.printStackTrace();
		}

	}

	/**
	 * One set of six actions is shared by every popup of this tree. Each right click builds a new
	 * popup from the current selection, not the node under the pointer, and retargets the actions;
	 * setTree must come before setCurrentNode because setCurrentNode reads the tree's model. A
	 * double click on a file opens it.
	 */
	private MouseListener createProjectTreeMouseListener(final JTree projTree) {
		return new MouseAdapter() {
			private JPopupMenu menu;
			private BaseNodeAction[] menuActions = new BaseNodeAction[] {
				new OpenNodeAction(), new ChooseProgramNodeAction(), new ResetNodeAction(),
				new AddNodeAction(), new AddNewNodeAction(), 
				new RemoveNodeAction()
			};
			
			public void mouseClicked(MouseEvent evt) {
				TreePath path = projTree.getSelectionPath();
				if (path == null) return;
				Object o = path.getLastPathComponent();
				if (o == null) return;
				if (SwingUtilities.isRightMouseButton(evt)) {
					menu = new JPopupMenu();
					menu.add(menuActions[0]); // open
					// The open with submenu is offered only for files: one entry per registered
					// program, then Choose Program and Remove entries.
					if(o instanceof File && !((File)o).isDirectory()){
						JMenu openWithMenu = new JMenu("open with");
						String fileName = ((File)o).getName().toLowerCase();
						String extension = "";
						if(fileName.indexOf(".") > -1){
						    extension = fileName.substring(fileName.lastIndexOf("."));
						}
						Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
						Properties filePrefs = new Properties();
						String strPrefs = prefs.get(extension, null);
						if(strPrefs != null){
							ByteArrayInputStream stream = new ByteArrayInputStream(strPrefs.getBytes());
							try{
								filePrefs.loadFromXML(stream);
							} catch(IOException ex){
								
							}
						}
						for(Iterator iterator = filePrefs.keySet().iterator() ; iterator.hasNext() ; ){
						    String appName = (String)iterator.next();
						    BaseNodeAction openWith = new OpenWithNodeAction(appName); 
						    openWith.setTree(projTree);
						    openWith.setCurrentNode(path);
						    openWithMenu.add(openWith);
						}
						openWithMenu.addSeparator();
						openWithMenu.add(menuActions[1]); //choose program
						openWithMenu.add(menuActions[2]); //reset
						menu.add(openWithMenu);
					}
					menu.add(menuActions[3]); // add existing...
					menu.add(menuActions[4]); // add new...
					menu.add(menuActions[5]); // delete
					for(int i = 0 ; i < menuActions.length ; i++){
						menuActions[i].setTree(projTree);
						menuActions[i].setCurrentNode(path);
					}
					menu.show(projTree, evt.getX(), evt.getY());
				} else if(evt.getClickCount() == 2 && o instanceof File && !((File)o).isDirectory()){
					MainWindow.this.openFile((File)o);
				}
			}
		};
	}
	
	
	 
	 /**
	  * Loads the project's jad and manifest, builds the file tree and console panel, reads the
	  * device list and then makes the project current through setProject. Any exception shows a
	  * dialog naming the project; the parts of the UI already replaced stay as they are.
	  */
	 private void loadProject(String prjName, boolean useSettings) {
		try {
			debug.println(3, "Loading project : "+prjName);
		    File jad = new File(path(prjName));
		    PropertiesFile properties =
				BuildSettings.getInstance().load(jad,
						new File(manifestPath(prjName)));

		    projTree = new JTree(new ProjectTreeModel(prjName, this, new File(dirpath(prjName))));
		    projTree.setUI(new MetalTreeUI());
		    projTree.setCellRenderer(new ProjectTreeCellRenderer());
		    DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		    selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		    projTree.setSelectionModel(selectionModel);
		    
		    horizontalSplit.setLeftComponent(new JScrollPane(projTree));
		    horizontalSplit.setDividerLocation(0.20);
		    horizontalSplit.setResizeWeight(0.2);
		    consolePanel = new JPanel(new BorderLayout());
		    consolePanel.add(BorderLayout.CENTER, consoleScrollPane);
		    consolePanel.add(BorderLayout.SOUTH, consoleToolbar);
		    verticalSplit.setBottomComponent(consolePanel);
            background = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
                                               "news-bg.png");
		    verticalSplit.setDividerLocation(0.6);
		    verticalSplit.setResizeWeight(0.6);
		    registerTreeForDrop(projTree);
		    
			projTree.addMouseListener(createProjectTreeMouseListener(projTree));
			
			// device.list is comma separated: A,B gives {"A", "B"}. A missing project.properties
			// or key falls back to all device templates.
			File projProperties = new File(dirpath(prjName) + File.separator + "project.properties");
			if(projProperties.exists()){
				String deviceList = (new PropertiesFile(projProperties)).getProperty("device.list");
				if(deviceList != null){
					StringTokenizer tokenizer = new StringTokenizer(deviceList, ",");
					applicableDeviceList = new String[tokenizer.countTokens()];
					int index = 0;
					while(tokenizer.hasMoreTokens()){
					    applicableDeviceList[index] = tokenizer.nextToken();
					    index++;
					}
				}else{
					applicableDeviceList = getTemplateList();
				}
			}else{
				applicableDeviceList = getTemplateList();
			}
		    setProject(prjName, properties, useSettings); // Set up default device
		    debug.println(3, "Default device : {0} ", defaultDevice);

		    System.out.println(ToolkitResources.
				format("PROJECT_LOADED", prjName));
			resetSelectedSettingsTab();
				
		} catch (Exception ex) {
		    message(ToolkitResources.format("PROJECT_LOAD_ERR",
						prjName), ex);
		}
	    }

		/**
		 * Detaches the console and tree, shows the first tab, resets both selectors and clears the
		 * project, which disables the project controls.
		 */
		private void unloadProject() {

			disposeConsole();
			disposeProjectTree();
			tabPane.setSelectedIndex(0);
			networkSelector.setSelectedItem("All");
			platformSelector.setSelectedItem(new Platform(ApiSettings.getInstance().getDefaultPlatform()));
			networkSelector.transferFocusBackward();

			setProject(null, null, false);
			resetSelectedSettingsTab();
		}
		
		/**
		 * Only the panel is dropped; consoleScrollPane and its document are kept and reused by the
		 * next project.
		 */
		private void disposeConsole() {
			consolePanel = null;
			verticalSplit.setBottomComponent(null);	
		}

		/**
		 * All mouse listeners are removed before the tree is dropped, including those the tree UI
		 * installed.
		 */
		private void disposeProjectTree() {
			MouseListener[] listeners = projTree.getMouseListeners();
			for(int i = 0 , ii = listeners.length ; i < ii ; i++){
				projTree.removeMouseListener(listeners[i]);
			}
			projTree = null;
			horizontalSplit.setLeftComponent(null);					
		}

		/**
		 * The settings dialog opens on its first tab the next time it is shown.
		 */
		private void resetSelectedSettingsTab(){
			Settings.setLastOpenTab(0);
		}

	public File getSettingsFile() {
		return settingsFile;
	}

		private String path(String name) {
		    return jadpath(name);
		}

		/**
		 * With newProjectDirectory /work and project Demo the manifest is
		 * /work/Demo/bin/MANIFEST.MF and the jad /work/Demo/bin/Demo.jad.
		 */
		private String manifestPath(String prjName) {
		    return dirpath(prjName) + File.separator + "bin" + File.separator +
		   	    "MANIFEST.MF";
		}

		/**
		 * Package com.acme and class Hello give <dir>/src/com/acme/Hello.java; an empty package
		 * leaves two separators in a row, which File collapses.
		 */
		private String demoMidletPath(String prjName, String pkgName, String className) {
		    return dirpath(prjName)+ java.io.File.separatorChar+ "src" + java.io.File.separatorChar + pkgName.replace('.', java.io.File.separatorChar) + java.io.File.separatorChar + className + ".java";
		}
		
		private String jadpath(String name) {
		    return dirpath(name) +
			File.separator + "bin" + File.separator + name + ".jad";
		}
		
		private String dirpath(String name) {
			// Without an explicit directory the name is appended to APPS directly, with no
			// separator added here.
			if(newProjectDirectory == null){
				return ToolkitDirs.APPS + name;
			}else{
				return newProjectDirectory + File.separator + name;
			}
		}

		/*
		 * Update the template project
		 */
		private void updateTemplateProject(String prjName, String pkgName, String cls,
				PropertiesFile prj) {
		    // Fills the placeholders in every value of the default.prj template. With package
		    // com.acme and class Hello, a value $__PACKAGE__$$__MAIN_CLASS__$ becomes
		    // com.acme.Hello; with an empty package the placeholder and any package ; text are
		    // removed, giving Hello.
		    Enumeration keys = prj.getKeys();

		    while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = prj.getProperty(key);

			value = replaceString(value, "$__PROJECT_NAME__$", prjName);
			
			if(!pkgName.equals("") && pkgName != null){
				value = replaceString(value, "$__PACKAGE__$", pkgName+".");
			} else {
				value = replaceString(value, "$__PACKAGE__$", "");
				value = replaceString(value, "package ;", "");
			}
			
			value = replaceString(value, "$__MAIN_CLASS__$", cls);
			// Configuration and profile names are the jad forms that ApiSettings gives for the
			// current project settings.
			value = replaceString(value, "$__CONFIGURATION__$", ApiSettings.getInstance().getJadNameFor(ProjectSettings.getInstance().getConfiguration()));
			value = replaceString(value, "$__PROFILE__$", ApiSettings.getInstance().getJadNameFor(ProjectSettings.getInstance().getProfile()));
			prj.setProperty(key, value);
		    }
		}


		private String replaceString(String value, String pattern,
				String replElement) {
		    // Replaces every occurrence, scanning left to right from the start.
		    return replaceString(value, pattern, replElement, 0);
		}

		/**
		 * Each step replaces the first match at or after begPosition and recurses from just before
		 * the end of the inserted text. Replacing $X$ with ab in $X$-$X$: the match at 0 gives
		 * ab-$X$, the search resumes at 1 and finds 3, giving ab-ab, then resumes at 4 and finds
		 * nothing.
		 */
		private String replaceString(String value, String pattern,
				String replElement, int begPosition) {
		    if (begPosition >= value.length())
			return value;

		    int pos = value.indexOf(pattern, begPosition);
		    if (pos < 0)
			return value;

		    String newValue = value.substring(0, pos) + replElement +
			value.substring(pos +
					pattern.length(), value.length());
		    return replaceString(newValue, pattern, replElement,
					 pos + replElement.length() - 1);
		}

        private void reportBadJadFile(String filename) {
		    message(ToolkitResources.format("BAD_JAD_FILE", filename));
		}

		private void reportBadJarFile(String filename) {
		    message(ToolkitResources.format("BAD_JAR_FILE", filename));
		}

		/**
		 * Manifest keys are Attributes.Name objects, whose equality ignores case. A set smaller
		 * than the mandatory list cannot hold them all, so it is rejected before any lookup.
		 */
		private boolean checkForMandatoryKeys(Set keys, String[] mandatory) {
		    if (keys == null || keys.size() < mandatory.length)
			return false;

		    for (int i = 0; i < mandatory.length; i++) {
			if (!keys.contains(new Attributes.Name(mandatory[i])))
			    return false;
		    }
		    return true;
		}

		private void copyFile(File in, File out) throws IOException {
		    InputStream is = new FileInputStream(in);
		    OutputStream os = new FileOutputStream(out);
		    
		    byte buf[] = new byte[1024];
		    int len = -1;
		    while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		    }
		    is.close();
		    os.close();
		}
		
		/**
		 * The jad must parse and contain all five keys, compared as exact strings; parse errors
		 * and missing keys each show their own message and give false.
		 */
		private boolean checkJadFile(File jad) {
		    String mandatory[] = new String[] { "MIDlet-Name",
							    "MIDlet-Version",
							    "MIDlet-Vendor",
							    "MIDlet-Jar-URL",
							    "MIDlet-Jar-Size" };
		    InputStream is = null;
		    PropertiesFile pf = null;
		    try {
			is = new FileInputStream(jad);
			pf = new PropertiesFile(is);
		    } catch (Exception ex) {
			message(ToolkitResources.format("BAD_JAD_FILE", jad.getName()) +
				"\n" + ex.getMessage());
			return false;
		    } finally {
			if (is != null) {
			    try {
				is.close();
			    } catch (IOException ex) {
				// Continue
			    }
			}
		    }
		    boolean result =
			java.util.Collections.list(pf.getKeys()).containsAll(java.util.Arrays.asList(mandatory));
			if (!result) {
			    message(ToolkitResources.getString("BAD_JAD_MISSING_PROPS"));
		    }
		    return result;
		}


		/**
		 * Only the main manifest section is checked, for the three name, version and vendor keys;
		 * an unreadable jar or a jar without a manifest gives false.
		 */
		private boolean checkJarManifest(File jar) {
		    String mandatory[] = new String[] { "MIDlet-Name",
							"MIDlet-Version",
							"MIDlet-Vendor" };

		    JarFile jf = null;
		    Manifest mf = null;
		    try {
			jf = new JarFile(jar);
			mf = jf.getManifest();
			jf.close();
		    } catch (IOException ex) {
			return false;
		    }

		    if (mf == null)
			return false;

		    return checkForMandatoryKeys(
			mf.getMainAttributes().keySet(), mandatory);
		}

		/**
		 * Imports a jad and its jar as a new project under APPS. The file must end in .jad in any
		 * case, so Game.JAD gives the project Game, and the project directory must not exist yet.
		 * The jar is taken from the same path with the last character replaced by r, so Game.jad
		 * leads to Game.jar.
		 */
		private void newProjectFromJadJar(File jadFile){
			String name = jadFile.getName();

			int pos = name.lastIndexOf('.');
			if (pos == -1) {
		    		reportBadJadFile(name);
		    		return;
			}
	
			String prjName = name.substring(0, pos);
			if (!name.substring(pos+1, name.length()).equalsIgnoreCase("JAD")) {
		    		reportBadJadFile(name);
				return;
			}

			File dir = new File(dirpath(prjName));
			if (dir.exists()) {
		    		message(ToolkitResources.getString("PROJECT_EXISTS"));
		    		return;
			}

			String dirPath = null;
			try {
		    		dirPath = dir.getCanonicalPath();
			} catch (IOException ex) {
		    		dirPath = dir.getAbsolutePath();
			}

			// The jar is expected next to the jad, with the same name
			StringBuffer jarName = new StringBuffer(jadFile.toString());
			jarName.setCharAt(jarName.length()-1, 'r');
			String jarNameString = jarName.toString();

			File jarFile = new File(jarNameString);
			if (!jarFile.exists()) {
		    		message(ToolkitResources.getString("JAR_NOT_FOUND"));
		    		return;
			}

			// Both descriptors are validated before anything is written to disk.
			if (!checkJadFile(jadFile))
		    		return;

			if (!checkJarManifest(jarFile)) {
		    		reportBadJarFile(jarNameString);
		    		return;
			}
			
			dir.mkdirs();
		
			// The project becomes current before its settings and directories are written, and it
			// stays current even if the import fails below.
			currentProjectName = prjName;

			debug.println(2, "Jad's name - " +  prjName);
			
		    	ProjectSettings.getInstance().setDefaults();
        		ProjectSettings.getInstance().save(dirpath(prjName) + File.separator + "project.properties");
			
			// Same directory layout as a new project, plus classes for the extracted class files.
			String dirList[] = new String[] { "bin", "src", "res", "lib", "classes" };
			for (int i = 0; i < dirList.length; i++)
		    		new File(dirPath + File.separator + dirList[i]).mkdirs();

			try {
		    	// Copy the .jad and the .jar 
		    	FileUtils.copyFile(jadFile, new File(dirPath + File.separator + "bin" + File.separator + jadFile.getName()));
		    	FileUtils.copyFile(jarFile, new File(dirPath + File.separator + "bin" + File.separator + jarFile.getName()));

		    	// Extract files to the appropriate directories
		    	JarFile jf = new JarFile(jarFile);

		    	// Copy manifest
		    	OutputStream manifestOut = new FileOutputStream(dirPath + File.separator +
					"bin" + File.separator + "MANIFEST.MF");
		    	jf.getManifest().write(manifestOut);
		    	manifestOut.close();

		    	// Copy the rest of the files
		    	for (Enumeration e = jf.entries();
						e.hasMoreElements(); ) {
				// Directories and the manifest are skipped; .class entries go under classes and
				// everything else under res, keeping their paths inside the jar.
				JarEntry je = (JarEntry) e.nextElement();
				String subDir;
				if (je.isDirectory())
					continue;

				if (je.getName().equals("META-INF/MANIFEST.MF"))
					continue;

				if (je.getName().endsWith(".class"))
					subDir = "classes";
				else
					subDir = "res";

				String entryPath = dirPath +
			    	File.separator + subDir + File.separator + je.getName();
				// An entry whose canonical path leaves its target directory, such as ../x.png
				// resolving outside res, aborts the import with an IOException.
				if (!isWithinDirectory(new File(dirPath + File.separator + subDir), new File(entryPath)))
					throw new IOException("Invalid entry name: " + je.getName());
				writeEntryTo(jf.getInputStream(je), entryPath);
				}
				jf.close();
				loadProject(prjName, true);
		   	} catch (IOException ex) {
				// On failure the partly created project directory is deleted again.
				message(ToolkitResources.format("PROJECT_CREATE_ERR",
								new String[] { prjName, formatException(ex) }));
				debug.exception(1, ex);
				if (dir.exists())
					FileUtils.deleteDir(dir);
		    	}

		
		
		}
		
		/**
		 * Keeps the text after the first opening parenthesis and drops the last character: a.txt
		 * (denied) gives denied. Without a parenthesis the whole message is kept, and a null
		 * message gives an empty string.
		 */
		private String formatException(Exception e) {
		    String s = e.getLocalizedMessage();
		    if (s == null)
				return "";
		    int pos = s.indexOf("(");
		    if (pos == -1)
				return s;
		    return s.substring(pos + 1, s.length()-1);
		}
		
		private boolean isWithinDirectory(File dir, File f) throws IOException {
		    // Canonical paths resolve .. and links before comparing. A trailing separator is added
		    // to the base so that /p/res2/x does not pass as inside /p/res.
		    String base = dir.getCanonicalPath();
		    String path = f.getCanonicalPath();
		    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		    return path.startsWith(prefix);
		}

		/**
		 * Creates missing parent directories, copies the entry in 1 KB blocks and closes both
		 * streams.
		 */
		private void writeEntryTo(InputStream is, String fileName) 
				throws IOException{
		    File f = new File(fileName);
		    File parent = new File(f.getParent());
				if (!parent.exists()) {
			    	parent.mkdirs(); 
		    	}
		    
		    OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		    byte buf[] = new byte[1024];
		    int len = -1;
		
		    while ((len = is.read(buf)) >= 0) {
			os.write(buf, 0, len);
		    }
		    is.close();
		    os.close(); 
		}

		/**
		 * Creates a project from the default.prj template: placeholders are filled, the directory
		 * and project.properties are written, the jad and manifest saved, and the project made
		 * current. Source, resource, library and package directories follow, then an optional demo
		 * MIDlet. With popup.settings true, the default, the settings dialog opens before the tree
		 * and console panel are attached.
		 */
		private void newProject(String prjName, String packageName, boolean createDemoCheckBox, String className) {
		    try {
			currentProjectName = prjName;
			// The manifest argument names a file that does not exist, so only default.prj supplies
			// the attributes.
			PropertiesFile prj = BuildSettings.getInstance().load(
							new File(ToolkitDirs.LIB + "default.prj"), 
							new File("doesnt_exist"));

			// Project settings chosen earlier in the new project dialog are kept; defaults apply
			// only when nothing has been loaded.
			if(!ProjectSettings.getInstance().isLoaded())
				ProjectSettings.getInstance().setDefaults();
							
			updateTemplateProject(prjName, packageName, className, prj);
			File file = new File(dirpath(prjName));
			if(!file.exists()){
			    file.mkdirs();
			}
		    	ProjectSettings.getInstance().save(dirpath(prjName) + File.separator + "project.properties");
			saveProperties(prj, prjName);			
		     	
			setProject(prjName, prj, true);
			System.out.println(ToolkitResources.format("CREATING_PROJECT",
							prjName));
			String dirPath = null;
			try {
			    dirPath = file.getCanonicalPath();
			} catch (IOException ex) {
			    dirPath = file.getAbsolutePath();
			}

			String pathToSource = dirPath+File.separator+"src";
			String pathToResource = dirPath+File.separator+"res";
			String pathToLibrary = dirPath+File.separator+"lib";
			File srcDir = new File(pathToSource); 
			File resDir = new File(pathToResource);
			File libDir = new File(pathToLibrary);
			if(!srcDir.exists()){
			    srcDir.mkdirs();
			}
			if(!resDir.exists()){
			    resDir.mkdirs();
			}
			if(!libDir.exists()){
			    libDir.mkdirs();
			}
			// Package com.acme creates src/com/acme.
			if(!packageName.equals("")){
			    String stringPath = packageName.replace('.', File.separatorChar);
			    File dirs = new File(srcDir , stringPath);
			    dirs.mkdirs();
			}
			
			if (createDemoCheckBox) {
				createDemoMidlet(
						demoMidletPath(prjName, packageName, className),
						packageName, className);
			}
			System.out.println(ToolkitResources.format("PLACE_SOURCE",
							pathToSource));
			System.out.println(ToolkitResources.format("PLACE_RESOURCE",
							pathToResource));
			System.out.println(ToolkitResources.format("PLACE_LIBRARIES",
				pathToLibrary));
				
			if (Resources.getResources().getBoolean("popup.settings", true))
				actionHandler.settings();
			final JTree tree = projTree = new JTree(new ProjectTreeModel(prjName, this, file));	
			tree.setCellRenderer(new ProjectTreeCellRenderer());
			tree.setUI(new MetalTreeUI());
			final JScrollPane scrollPane = new JScrollPane(tree);
			// Repaints the tree whenever its viewport scrolls or resizes.
			scrollPane.getViewport().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
                    tree.repaint();
                }
            });
            horizontalSplit.setLeftComponent(scrollPane);
            DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
            selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.setSelectionModel(selectionModel);

            horizontalSplit.setDividerLocation(0.20);
            horizontalSplit.setResizeWeight(0.2);
            registerTreeForDrop(tree);
			tree.addMouseListener(createProjectTreeMouseListener(tree));
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(BorderLayout.CENTER, consoleScrollPane);
			panel.add(BorderLayout.SOUTH, consoleToolbar);
			verticalSplit.setBottomComponent(panel);
            background = new ImageIcon(ToolkitDirs.LIB+"images"+File.separator+
                                               "news-bg.png");
			verticalSplit.setDividerLocation(0.6);
			verticalSplit.setResizeWeight(0.6);
		    } catch (Exception ex) {
			message(ToolkitResources.format("PROJECT_CREATE_ERR",
							new String[] { prjName, formatException(ex) }));
			debug.exception(1, ex);
		    }
		}

		/**
		 * prjName receives the full path of the .java file from demoMidletPath. The template is
		 * read in 256-character chunks, the class name and package placeholders are replaced, and
		 * with an empty package the package ; text is removed before the file is written.
		 */
		private void createDemoMidlet(String prjName, String pkgName, String className) {
			try {				
				File demoMidletFile = new File(prjName);
				String midletTemplateName = ToolkitDirs.LIB + "midletTemplate.template";
				File templateFile = new File(midletTemplateName);
			    Reader in = new BufferedReader(new FileReader(templateFile));
			    StringBuffer sb = new StringBuffer();
			    char[] buf = new char[256];
			    for (int r = in.read(buf); r != -1; r = in.read(buf)) {
					sb.append(buf, 0, r);
			    }
			    in.close();
			    String sTemplate = replaceString(sb.toString(), "$__CLASS_NAME__$", className);
			    sTemplate = replaceString(sTemplate, "$__PACKAGE__$", pkgName);
				if (pkgName.equals("")) {
					sTemplate = replaceString(sTemplate, "package ;", "");
				}
				FileWriter out = new FileWriter(demoMidletFile);
				out.write(sTemplate);
				out.close();
				demoMidletFile.createNewFile();
			} catch (IOException ioe) {
				message(ToolkitResources.format("DEMO_MIDLET_CREATE_ERR",
					className));
				ioe.printStackTrace();				
			}
		}
		
		/**
		 * With a null name the project state is cleared, the project controls are disabled and the
		 * base title restored. Otherwise project.properties is loaded into ProjectSettings,
		 * controls are enabled, the devices panel is refreshed for the selected platform, the
		 * network filter follows GENERIC and the console is cleared.
		 */
		private void setProject(String prjName, PropertiesFile prj, boolean useSettings){
			if (prjName == null) {
				currentProjectName = null;
				properties = null;
				enableComponents(false);
				setTitle(TITLE);
			} else {
				currentProjectName = prjName;
				properties = prj;
				
				ProjectSettings.getInstance().load(dirpath(prjName) + File.separator + "project.properties", useSettings);
				enableComponents(true);
				String platform  = ApiSettings.getInstance().getSelectedPlatformName();
				
		        devicesPanel.updateDevices(platform); //reload device list
		        if(ToolkitResources.getString("GENERIC").equals(platformSelector.getSelectedItem().toString())){
		        	networkSelector.setEnabled(false);
		        } else {
		        	networkSelector.setEnabled(true);
		        }
				setTitle(ToolkitResources.format("TITLE_PROJECT",
				    currentProjectName));
				clearConsole();
				if(buildIndicator != null){
					buildIndicator.setTitle(ToolkitResources.format("BUILDING", currentProjectName));
				}
			}
		}
		
	/**
	 *
	 * Delete the two certificate properties from the *.jad file
	 */
	private void deleteSignatureProperties(){
	
		// Removes the certificate and signature attributes from properties and rewrites the jad
		// from it. buildProject calls this before packaging, because a rebuilt jar no longer
		// matches a signature computed over the previous one.
		FileOutputStream fos = null;
		try { 
			debug.println(3, "Delete the security properties from the *.jad file.");
				
			// Cut the properties
			properties.remove("MIDlet-Certificate-1-1");
			properties.remove("MIDlet-Jar-RSA-SHA1");

			File jadFile = new File(jadpath(currentProjectName));

			fos = new FileOutputStream(jadFile);

			properties.save(fos);
			
			debug.println(3, "The update of {0} ended succesfully.", jadFile.toString());
				
		} catch (FileNotFoundException fnfe) {
			debug.exception(1, fnfe);
			debug.warning(fnfe.toString());
		} catch (IOException e) {
			debug.exception(1, e);
			debug.warning(e.toString());
		} finally {
			if (fos != null) {
			    try {
					fos.close();
				} catch (IOException ioe) {
					debug.exception(1, ioe);
					debug.warning(ioe.toString());
				}
			}
		}
	}
	
		/**
		 * mkdirs on the jad path creates bin together with a directory named like the jad, which
		 * delete then removes; if the jad already exists as a file, delete removes it instead.
		 * Either way bin exists and the old jad and manifest are gone before BuildSettings writes
		 * both again. Errors from the project builder are only printed.
		 */
		private void saveProperties(PropertiesFile prj, String prjName) throws IOException{

			String jadPath = path(prjName);
			File jFile = new File(jadPath);
			File mFile = new File(manifestPath(prjName));
	
			jFile.mkdirs();
			jFile.delete();
			mFile.delete();

			BuildSettings.getInstance().save(prj, jFile, mFile);

			try{
				createNBProj();
			} catch(Exception ex){
			  ex.printStackTrace();
			}
	}


		/**
		 * Writes the jad, manifest and project.properties of the current project.
		 */
		private void saveProject() {
			try {
				saveProperties(properties, currentProjectName);
				ProjectSettings.getInstance().save(dirpath(currentProjectName) + File.separator + "project.properties");
				System.out.println(ToolkitResources.getString("PROJECT_SAVED"));
			} catch (IOException ex) {
				message(ToolkitResources.format("PROJECT_SAVED", currentProjectName));
			}
		}

		/**
		 * Replaces the whole document with an empty body; the next write appends to it.
		 */
		private void clearConsole() {
			console.setText("<html><body></body></html>");			
		}

		/**
		 * Saving before the build makes the compiler read the current settings; a failed build
		 * shows a dialog in addition to the console line.
		 */
		private void buildProject(boolean deploy, boolean obfuscate) {
			if (deploy) {
				deleteSignatureProperties();
			}
			saveProject();

			if (!buildProjectImpl(deploy, obfuscate)) {
				message(ToolkitResources.getString("BUILD_FAILED"));
			}
		}

	/**
	 * Validates the jad and manifest, and for packaging their required attributes, before
	 * compiling. The worker is started before setVisible(true), which blocks here until the worker
	 * disposes the dialog through invokeLater, and only then is builder.rc read. Any rc of zero or
	 * below counts as success. For packaging the jar size is checked afterwards, and an
	 * InvalidJadException from that check prints its details.
	 */
	private boolean buildProjectImpl(boolean deploy, boolean obfuscate) {

	    boolean rc = false;
	    File jad = new File(jadpath(currentProjectName));
	    File manifest = new File(manifestPath(currentProjectName));
	    MIDletSuite s;

	    try {
		s = new MIDletSuite(jad, manifest);

		if (deploy)
		    s.checkAttributes();

		buildIndicator = new BuildProgressIndicator(this);
		builder = new CompilerThread(deploy, obfuscate);
		buildIndicator.pack();
		buildIndicator.setLocation(
				getX() + getWidth()/2 - buildIndicator.getWidth()/2,
				getY() + getHeight()/2 - buildIndicator.getHeight()/2);
		builder.start();
		// the modal dialog blocks until the compiler thread disposes it
		buildIndicator.setVisible(true);
		rc = builder.rc <= 0;
		builder = null;

		if (deploy) {
		    s.setJarFile(new File(dirpath(currentProjectName) + 
			   File.separator + "bin" + File.separator +
			   currentProjectName + ".jar"));
		    s.checkJarSize(true);
		}

	    } catch (InvalidJadException e) {
		// rc is only true here when the build already succeeded, so details are printed for the
		// jar size check and not for the attribute check before the build.
		if (rc) {
		    System.out.println(e.toString());
		    System.out.println(e.getExtraData());
		}
		rc = false;
	    }
	    return rc;
	}

	/**
	 * Thread.interrupted tests and clears the calling thread's interrupt flag; an interrupted
	 * thread gets an InterruptedException instead of a progress update. Without a dialog the
	 * update is skipped.
	 */
	public static void updateBuildProgress(String stage, int progress)
				throws InterruptedException {
		debug.println(3, "Updating progress : {0}", stage);
		if (CompilerThread.interrupted())
		    throw new InterruptedException("cancel");
		if (buildIndicator != null)
		   buildIndicator.update(stage, progress);
	}

	/**
	 * The kvem.device preference wins, otherwise the first device template. With no templates a
	 * message is shown and the method returns with defaultDevice still null and the presets not
	 * applied.
	 */
	private void setDefaultDevice() {

		defaultDevice = preferences.getProperty("kvem.device");
		if (defaultDevice == null) {
		    // Get the first template
		    String[] list = getTemplateList();
		    if (list.length == 0) {
			message(ToolkitResources.
			    getString("NO_DEVICE_TEMPLATES"));
			return;
		    } else {
			defaultDevice = list[0];
		    }
		}
		deviceSelector.setSelectedItem(defaultDevice);
		setPreferencesHeapSizeFromDevice(defaultDevice);
        setPreferencesStorageSizeFromDevice(defaultDevice);
        setPreferencesByteCodeSpeedFromDevice(defaultDevice);
	}

	/*
	 * Based on the default device's jwc_properties.ini, preset the
	 * heap size value, if the device uses memory related properties.
	 *
	 * The value is taken from the property "JAVA_HEAP_SIZE".
	 *
	 * Because it is stored in bytes but the emulator expects it in
	 * kilo bytes the value is afterwards divided by 1024.
	 *
	 */
	private void setPreferencesHeapSizeFromDevice(String aDefaultDeviceNew) {
		// Example: JAVA_HEAP_SIZE 2097152 becomes 2048, and 1500 becomes 1 because integer
		// division truncates. A missing or non-numeric value leaves heap.size empty. The
		// preferences file is saved on every call.
		try {
			int defaultHeapSize = 0;
			String proposedValue = null;
			String defaultHeapSizeAsString = 
				readPropertyFromLocalIniFile(aDefaultDeviceNew, "JAVA_HEAP_SIZE");
			if (defaultHeapSizeAsString != null) {
				try {
					defaultHeapSize = Integer.parseInt(defaultHeapSizeAsString);
					defaultHeapSize = defaultHeapSize/1024;
					proposedValue = Integer.toString(defaultHeapSize);
					preferences.setProperty("heap.size", proposedValue);
					configuration.setHeapSize(proposedValue);
				} catch (NumberFormatException nfe) {
					// The device defines a non-numeric value, so this property is set
					// to an empty value
					preferences.setProperty("heap.size", "");
					configuration.setHeapSize("");
				}
			} else {
				preferences.setProperty("heap.size", "");
				configuration.setHeapSize("");
			}
			preferences.saveAs(preferencesLocation);
		} catch (IOException ioe) {
			// preferences not saved, nothing done
		}
	}

	/*
	 * Based on the default device's jwc_properties.ini, preset the
	 * storage size value, if the device uses storage size related properties.
	 *
	 * The value is taken from the property "system.jam_space".
	 *
	 * Because it is stored in bytes but the emulator expects it in
	 * kilo bytes the value is afterwards divided by 1024.
	 *
	 */
	private void setPreferencesStorageSizeFromDevice(String aDefaultDeviceNew) {
		// Example: system.jam_space 1048576 becomes storage.size 1024; a missing or non-numeric
		// value leaves it empty. The file is saved on every call.
		try {
			int defaultStorageSize = 0;
			String proposedValue = null;
			String defaultStorageSizeAsString = 
				readPropertyFromLocalIniFile(aDefaultDeviceNew, "system.jam_space");
			if (defaultStorageSizeAsString != null) {
				try {
					defaultStorageSize = Integer.parseInt(defaultStorageSizeAsString);
					defaultStorageSize = defaultStorageSize/1024;
					proposedValue = Integer.toString(defaultStorageSize);
					preferences.setProperty("storage.size", proposedValue);
					configuration.setStorageSize(proposedValue);
				} catch (NumberFormatException nfe) {
					// The device defines a non-numeric value, so this property is set
					// to an empty value
					preferences.setProperty("storage.size", "");
					configuration.setStorageSize("");
				}
			} else {
				preferences.setProperty("storage.size", "");
				configuration.setStorageSize("");
			}
			preferences.saveAs(preferencesLocation);
		} catch (IOException ioe) {
			// preferences not saved, nothing done
		}
	}

	/*
	 * Read a property from the jwc_properties.ini file for the given device.
	 * 
	 * @param aDevice, the name of the device.
	 * @param aKey, the property's name/ key
	 *
	 * @return the value as String or null if not defined.
	 */
	private String readPropertyFromLocalIniFile(String aDevice, String aKey) {
		// Reads devices/<device>/jwc_properties.ini. Lines starting with # are skipped; any other
		// line containing the key anywhere matches. The value starts after whichever comes later
		// of the first = and the first :, and reading continues to the end, so the last matching
		// line wins. JAVA_HEAP_SIZE = 2097152 gives 2097152 once leading spaces are stripped; a
		// missing file gives null.
		String result = null;
		try {
			String iniFilePath = ToolkitDirs.DEVICES + File.separator +
				aDevice + File.separator + "jwc_properties.ini";
			BufferedReader reader = new BufferedReader(new FileReader(iniFilePath));
			String attributeDefinition = null;
			boolean foundValue = true;
			while (((attributeDefinition = reader.readLine()) != null)
					&& (foundValue)) {
				if (!attributeDefinition.startsWith("#")) {
					if (attributeDefinition.indexOf(aKey) != -1) {
						int startValue = attributeDefinition.indexOf("=");
						startValue = Math.max(startValue,
							attributeDefinition.indexOf(":"));
						if (startValue > 0) {
							result = attributeDefinition.substring(startValue + 1);
							foundValue = true;
						}
					}
				}
			}
			reader.close();
		} catch(IOException ioe){
			result = null;
		}
	
		/* strip leading spaces from the value */
		while(result != null && result.startsWith(" ")){
			result = result.substring(1);
		}
		return result;
	}


	/**
	 * Preset the bytecode speed emulation preferences from the
	 * "vmspeed.bytecodespermilli" property of the device; emulation is
	 * enabled only when the device defines that property.
	 *
	 * @param aDefaultDeviceNew , the name of the default device.
	 */
	private void setPreferencesByteCodeSpeedFromDevice(String aDefaultDeviceNew) {
		// Unlike heap and storage, the value comes from the device properties that profileEnv
		// provides. Emulation is switched on only when the device defines a rate; otherwise the
		// rate is emptied and emulation switched off.
		try {
			String bytecodesPerMilliAsString = 
				profileEnv.getDeviceProperties(aDefaultDeviceNew).getProperty("vmspeed.bytecodespermilli");
			if(bytecodesPerMilliAsString != null){
				preferences.setProperty("vmspeed.bytecodespermilli", bytecodesPerMilliAsString);
				preferences.setProperty("vmspeed.enableEmulation", "true");
			} else {
				preferences.setProperty("vmspeed.bytecodespermilli", "");
				preferences.setProperty("vmspeed.enableEmulation", "false");
			}
			preferences.saveAs(preferencesLocation);
		} catch(IOException ioe){
			// preferences not saved, nothing done
		}
	}

		/**
		 * Uses kvem.debug.port when it is a positive number, otherwise 5000. The port dialog may
		 * change it; a changed port is saved and reread before the application is started in debug
		 * mode on that port. Cancelling the dialog does nothing.
		 */
		private void debugApplication(){
		    int currentDebugPort=DEBUG_PORT_DEFAULT;
		    try {
			int commandPort = Integer.parseInt(preferences.getProperty(DEBUG_PORT_PROPERTY));
			if (commandPort > 0)
			    currentDebugPort = commandPort;
		    } catch (Exception ex) {
			// Ignore
		    }
		    try {
			DebugPort dp = new DebugPort(this);
			int newDebugPort = dp.getPortValue(currentDebugPort);
			if(newDebugPort != currentDebugPort){
				preferences.setProperty(DEBUG_PORT_PROPERTY, String.valueOf(newDebugPort));
				try{
					preferences.saveAs(preferencesLocation);
					preferencesSaved();
				} catch(IOException ioe){
					System.err.println(ToolkitResources.format("ERROR_PREFERENCES_WRITE", preferencesLocation));
				}
			}
			runApplication(true, newDebugPort);
		    } catch (CancelException ex) {
			// Ignore, don't do anything
		    }
		}

		/**
		 * Prints both notices and rereads the preferences file into configuration.
		 */
		private void preferencesSaved() {
		    System.out.println(ToolkitResources.getString("PREFERENCES_UPDATED"));
		    System.out.println(ToolkitResources.getString("PREFERENCES_SAVED"));
			updatePreferences();
		}

		/**
		 * The thread starts before setVisible(true), which blocks until CleaningThread disposes
		 * the dialog; WindowUtils places the dialog relative to this frame.
		 */
		private void cleanProject() {
			cleanIndicator = new CleanProgressIndicator(this);
			cleaner = new CleaningThread();
			cleanIndicator.pack();
			WindowUtils.center(cleanIndicator, this);
			cleaner.start();
			cleanIndicator.setVisible(true);
		}

		/**
		 * One key tool is kept and pointed at the current project's jad on later uses, then shown
		 * and run on a new thread. Both exceptions and errors are only logged.
		 */
		private void signProject() {
		   // run the SE key tool
		   debug.println(3, "Running the SE key tool");
		   try {
			if (tool == null) {
			    tool = new SEKeyTool(new File(jadpath(currentProjectName)));
			} else {
			    tool.setJadFile(new File(jadpath(currentProjectName)));
			}
			tool.setVisible(true);
			(new Thread(tool)).start();

		   } catch (Exception e) {
			debug.exception(1, e);
			debug.warning(e.toString());
		   } catch (Error e) {
			debug.exception(1, e);
			debug.warning(e.toString());
		   }				
		}

        /**
         * Runs the project as an over-the-air install: it packages first when there is no classes
         * directory, writes bin/<project>.html with a link to the jad, and points JAM mode at that
         * page on the OTA server. For project Demo the page path on the server is
         * /Demo/bin/Demo.html. A device skin is resolved before the emulator starts.
         */
        private void runAppFromAMS() {
	    if (!new File(dirpath(currentProjectName) + File.separator + "classes").exists() &&
		!buildProjectImpl(true, false))
	        return;
	
	    createHTML();
	
	    if (defaultDevice == null)
		    setDefaultDevice();

	    try {
		    configuration.setJamMode("http://" +
				OTAServer.getHostName() +":"+
				OTAServer.getServerPort() + "/" +
				currentProjectName + "/bin/" + currentProjectName + ".html");
	            String filePath = jadpath(currentProjectName);
	            processComplexProperties(new File(filePath));
	            configuration.setDeviceName(defaultDevice);
	    } catch (PropertyVetoException ex) {
	            // Someone's picky about having
	            // a valid device setup
	    }		
	    String[] args = new String[0];
	    profileEnv.start(configuration, args);
	}
	   /**
	    * The page holds a single link to bin/<project>.jad on the OTA server's host and port;
	    * write failures are only logged.
	    */
	   private void createHTML() {
	       FileWriter writer = null;
	       try {
	           File f =
		       new File(dirpath(currentProjectName) + File.separator + "bin",
				currentProjectName+".html");
	           writer = new FileWriter(f);
	           StringBuffer buf = new StringBuffer("<html>\n<head>\n<title>");
		   buf.append(currentProjectName).
		       append("</title>\n</head>\n<body>\n<a href=\"http://").
			   append(OTAServer.getHostName()).append(":").
				append(OTAServer.getServerPort()).
				   append("/").append(currentProjectName).
				   append("/bin/").append(currentProjectName).
				   append(".jad\">").append(currentProjectName).
				   append(".jad</a>\n</body>\n</html>");
	           writer.write(buf.toString(), 0, buf.length());
	
	       } catch (IOException ex) {
		   debug.exception(1, ex);
	       } finally {
		   if (writer != null) {
		       try {
		           writer.close();
		       } catch (IOException ex) {
		           debug.exception(1, ex);
		       }
	           }
	       }
	   }
	private Properties getJadAttr(File jad) {
		Properties result = new Properties();
		ArrayList list = new ArrayList();
		try {
			LineNumberReader reader = new LineNumberReader(new FileReader(jad));
			StreamTokenizer tokenizer = new StreamTokenizer(reader);
			tokenizer.eolIsSignificant(true);
			tokenizer.slashSlashComments(true);
			tokenizer.slashStarComments(true);
			while (true) {
				switch (tokenizer.nextToken()) {
					case StreamTokenizer.TT_EOF:
						// end of the file
						reader.close();
						return result;
				
					case StreamTokenizer.TT_EOL:
						// Assembling line white space separated
						// first part should be the token key, the rest the attribute value
						String key = "";
						String value = "";
						for (int i  = 0; i < list.size(); i++) {
							if (i == 0)
								key = (String)list.get(i);
							else
								value = value + list.get(i) + " ";							
						}
					result.setProperty(key, value);
					list.clear();
					break;
		
				case StreamTokenizer.TT_NUMBER:
					list.add(Double.toString(tokenizer.nval));
					break;
					
				case StreamTokenizer.TT_WORD:
					list.add(tokenizer.sval);
					break;
				}
			}
		} catch (FileNotFoundException e) {
			System.err.println("File " + jad.getName() + "not found. Could not return jad attributes");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Couldn't get jad properties because " + e.getMessage());
		} catch (Exception e) {
			System.err.println("Exception in MainWindow.getJadAttr: " + e.getMessage());
		}
		return result;
	}
    /**
     * Only the first multi-skin prefix that defaultDevice starts with is used. With width and
     * height in the jad, for example 240.0 and 320.0, the resolution 240x320 is built and the last
     * device whose lowercased name ends with it becomes the device. Without both attributes the
     * prefix itself becomes the device.
     */
    private void processComplexProperties(File jad) {
        DevicePropertyManager devPropMgr = ProfileEnvironment.getDevicePropertyManager();
        String[] multiSkinDevicePrefixes = (String[])(devPropMgr.multiSkinDevice.toArray(new String[devPropMgr.multiSkinDevice.size()]));
        for(int i=0; i<multiSkinDevicePrefixes.length; i++) {
            String prefix = multiSkinDevicePrefixes[i];
            if(defaultDevice.startsWith(prefix)) {
                Properties jadAttr = getJadAttr(jad);
                String width = jadAttr.getProperty("LGE-MIDlet-width");
                String height = jadAttr.getProperty("LGE-MIDlet-height");
                if((width != null) && (height != null)){
		    // pick the skin whose name ends with the MIDlet's resolution
		    String pixelWidth = Integer.toString(Integer.parseInt(width.substring(0, width.indexOf('.'))));
		    String pixelHeight = Integer.toString(Integer.parseInt(height.substring(0, height.indexOf('.'))));
                    String res = pixelWidth + "x" + pixelHeight;
                    if(deviceList != null) {
			for(int j = 0, jj = deviceList.length; j < jj; j++){
			    String dev = deviceList[j];
                            if(dev.toLowerCase().endsWith(res)) {
				defaultDevice = dev;
                            }
                       }
                   }
		} else {
			defaultDevice = prefix;
		}
		break;
	    }
	}
    }

	/**
	 * Clearing JAM mode starts the application directly rather than through the OTA page used by
	 * runAppFromAMS. Without a classes directory the project is built first and the run abandoned
	 * if that fails. Preferences are copied into the system properties, and the emulator gets the
	 * project class path and the jad as descriptor.
	 */
	private void runApplication(boolean debug, int port) {
	    if (defaultDevice == null)
		    setDefaultDevice();

	    configuration.setJamMode("");
	    if (!new File(dirpath(currentProjectName) + File.separator + "classes").exists() &&
		    !buildProjectImpl(false, false))
		    return;

		Enumeration keys = preferences.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = preferences.getProperty(key);
			System.getProperties().put(key, value);
		}

		String filePath = jadpath(currentProjectName);
		File f = new File(filePath);
		String[] args = new String[] {
			"-classpath",
			getClassPath(f),
			"-descriptor",
			filePath
		};

	    try {
		    processComplexProperties(f);
		    configuration.setDeviceName(defaultDevice);
	    } catch (PropertyVetoException ex) {
	        // Someone's picky about having
	        // a valid device setup
	    }
	    
			// The memory monitor is enabled by kvem.memory.monitor.enable being true; it runs
			// through the debug entry with monitor options, and is refused in debug mode with a
			// message on System.err.
			boolean enableMonitor = Boolean.valueOf(System.getProperty("kvem.memory.monitor.enable")).booleanValue();
			if (debug) {
				if (enableMonitor) {
					System.err.println("Cannot use memory monitor in debug mode!");
				}
				profileEnv.debug(port, configuration, args);
			} else {
				if (enableMonitor) {
					DebuggingOptions opts = new DebuggingOptions();
					opts.setMemoryMonitor(true);
					profileEnv.debug(opts, configuration, args);
			} else {
				profileEnv.start(configuration, args);
			}
	    	}
	}

	private void message(String message, Throwable e) {
	    // The exception class name, a line break, then the message directly followed by the
	    // exception's own text: IOException with message Load failed and text disk full shows
	    // java.io.IOException, a line break, then Load faileddisk full.
	    message(e.getClass().getName() + ":\n" + message + e.getMessage());
	}

	private void message(String message) {
	    JOptionPane.showMessageDialog(this, message);
	}

	private void message(String message, String title) {
	    JOptionPane.showMessageDialog(this, title, message, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The device list is fetched from configuration once and cached, so templates added later are
	 * not seen.
	 */
	private String[] getTemplateList() {
		if (deviceList == null)
				deviceList = configuration.getDeviceList();
		return deviceList;		
	}

	/**
	 * The jad's grandparent is the project directory: for /w/Demo/bin/Demo.jad the path starts
	 * /w/Demo/classes, then /w/Demo/res, then the libraries in the project's tmplib, those in the
	 * parent's tmplib, and the extension APIs in api/ext named by the project's eapi setting.
	 */
	public String getClassPath(File jadFile) {

		File prjDir = jadFile.getParentFile().getParentFile();
		String classSrcPath = prjDir.getAbsolutePath() + File.separator + "classes";
		StringBuffer curClassPath = new StringBuffer(classSrcPath);
		curClassPath.append(File.pathSeparator +
			prjDir.getAbsolutePath() + File.separator + "res");

		/*
		 * Add the libraries from the project's and the parent's tmplib directories
		 */
		boolean incSuiteDir = false;
		String[] libList = Finder.listLibraries(new File(prjDir, "tmplib"), incSuiteDir);
		
		if (libList != null) {
			for (int i = 0; i < libList.length; i++) {
				curClassPath.append(File.pathSeparator).append(libList[i]);
			}
		}
		
		libList = Finder.listLibraries(new File(prjDir.getParentFile(), "tmplib"), incSuiteDir);
		
		if (libList != null) {
			for (int i = 0; i < libList.length; i++) {
				curClassPath.append(File.pathSeparator).append(libList[i]);
			}
		}
		
		Vector construedEAPIs = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().getProperty("eapi"));
		
		libList = Finder.listLibrariesExpectedOnly(new File(ToolkitDirs.API, "ext"), EAPI.toStringArray(construedEAPIs), incSuiteDir);
		
		if (libList != null)
			for (int k = 0; k < libList.length; k++)
				curClassPath.append(File.pathSeparator).append(libList[k]);

		return curClassPath.toString();
	}

	private void copyAndNotify(final ProjectTreeModel theTreeModel,
			final TreePath targetTreePath, final File[] srcFiles,
			final File destDir) {
		// The tree is told about the new nodes before the files are actually copied.
		theTreeModel.createInsertEvent(targetTreePath, srcFiles);
		copy(srcFiles, destDir);
	}

	/**
	 * Directories are created first, then each entry is copied, recursing into directories. For an
	 * existing file every answer other than No overwrites it, including closing the dialog. Any
	 * exception stops the remaining copies and prints its trace.
	 */
	private void copy(File srcFiles[], File destDir){
		try{
			for(int i = 0 ; i < srcFiles.length ; i++){
				if(srcFiles[i].isDirectory()){
					File srcDir = new File(destDir, srcFiles[i].getName());
					srcDir.mkdir();
				}
			}
			for(int i = 0 ; i < srcFiles.length ; i++){
				File tempFile = new File(destDir, srcFiles[i].getName());
				if(srcFiles[i].isDirectory()){
					copy(srcFiles[i].listFiles(), new File(destDir, srcFiles[i].getName()));
				} else {
					if(tempFile.exists()){
						if(JOptionPane.showConfirmDialog(this, "A file of the name "+tempFile.getName()+" already exists.\nAre you sure?", "File Exists", JOptionPane.YES_NO_OPTION)!=JOptionPane.NO_OPTION){
								FileUtils.copyFile(srcFiles[i], tempFile);
						}
					} else {
								FileUtils.copyFile(srcFiles[i], tempFile);
					} 
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The handler only accepts drops: exports offer no flavors. It is installed on the tree and on
	 * its parent so drops on the empty area around the nodes also work.
	 */
	private void registerTreeForDrop(final JTree theTree) {
		TransferHandler th = new TransferHandler() {
			private DataFlavor dtf;

			protected Transferable createTransferable(JComponent arg0) {
				return new Transferable() {

					public boolean isDataFlavorSupported(DataFlavor arg0) {
						return false;
					}

					public Object getTransferData(DataFlavor arg0)
							throws UnsupportedFlavorException, IOException {
						return null;
					}

					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[0];
					}

				};
			}

			public int getSourceActions(JComponent component) {
				return COPY;
			}

			// Remembers the file list flavor in dtf, which importData then uses, so importData
			// depends on canImport having been called first.
			public boolean canImport(JComponent component, DataFlavor[] dtfs) {
				for (int i = 0; i < dtfs.length; i++) {
					if (dtfs[i].getMimeType().equals(
							"application/x-java-file-list; class=java.util.List")) {
						dtf = dtfs[i];
						return true;
					}
				}
				return false;
			}

			protected void exportDone(JComponent component,
					Transferable transferable, int action) {
				return;
			}

			// Dropped files go into the selected directory, or the parent of a selected file; a
			// selected String node is mapped to its directory by the model, while the root node
			// refuses the drop. The method reports success even when the copy threw.
			public boolean importData(JComponent component, Transferable trans) {
				try {
					List fileList = (List) trans.getTransferData(dtf);
					File[] srcFiles = new File[fileList.size()];
					fileList.toArray(srcFiles);

					Object selectedObject = theTree.getLastSelectedPathComponent();
					File destDir;
					TreePath selectionTargetPath = theTree.getSelectionPath();
					if (selectedObject instanceof File) {
						destDir = (File) selectedObject;
						if(!destDir.isDirectory()){
							destDir = destDir.getParentFile();
							selectionTargetPath = selectionTargetPath.getParentPath();
						}
					} else {
						if (selectedObject == theTree.getModel().getRoot()) {
							return false;
						}
						destDir = ((ProjectTreeModel) theTree.getModel())
								.getTheDirectory((String) selectedObject);
					}

					copyAndNotify((ProjectTreeModel) theTree.getModel(),
							selectionTargetPath, srcFiles, destDir);
					((ProjectTreeModel) theTree.getModel())
							.fireTreeNodeChange(new TreeModelEvent(theTree
									.getModel(), theTree.getSelectionPath()));

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

		};
		theTree.setTransferHandler(th);
		((JComponent)theTree.getParent()).setTransferHandler(th);
	}

	/**
	 * Sentinel type for the shared placeholder item that build() leaves out.
	 */
	private static class DummyItem extends JMenuItem {
	}
	
	/**
	 * Base for the tree popup actions. setCurrentNode resolves the node to a file: a String node
	 * other than the root is mapped to its directory, a File is used directly, and the root or any
	 * other node disables the action. The subclass rule isEnabledFor decides the rest.
	 */
	private abstract class BaseNodeAction extends AbstractAction {
		private File currentFile;
		private JTree tree;
		private TreePath path;
		
		
		public void setCurrentNode(TreePath path){
			this.path = path;
			Object node = path.getLastPathComponent();
			if(node instanceof String){
				if(node == tree.getModel().getRoot()){
					setEnabled(false);
				} else {
					currentFile = ((ProjectTreeModel)tree.getModel()).getTheDirectory((String)node);
					setEnabled(isEnabledFor(currentFile));
				}
			} else if(node instanceof File){
				currentFile = (File)node;
				setEnabled(isEnabledFor(currentFile));
			} else {
				setEnabled(false);
			}
		}
		
		/**
		 * By default the action is enabled for every resolved file or directory.
		 */
		protected boolean isEnabledFor(File file){
			return true;
		}
		
		public File getCurrentFile(){
			return currentFile;
		}
		
		public void setTree(JTree tree){
			this.tree = tree;
		}
		
		protected ProjectTreeModel getTreeModel(){
			return (ProjectTreeModel)tree.getModel();
		}
		
		protected JTree getTree(){
			return tree;
		}
		
		protected TreePath getPath(){
			return path;
		}
	}
	
	private class OpenNodeAction extends BaseNodeAction{
		public OpenNodeAction(){
			super();
			putValue(Action.NAME, "Open");
		}
		
		public void actionPerformed(ActionEvent evt) {
			openFile(getCurrentFile());
		}
		
		/**
		 * Enabled for files only; directories cannot be opened.
		 */
		protected boolean isEnabledFor(File file){
			return !file.isDirectory();
		}

	}
	
	/**
	 * Entry for one registered program; its name is both the menu label and the key passed to
	 * openFile.
	 */
	private class OpenWithNodeAction extends BaseNodeAction{
		private String applicationName;
		public OpenWithNodeAction(String applicationName){
			super();
			putValue(Action.NAME, applicationName);
			this.applicationName = applicationName;
		}
		
		public void actionPerformed(ActionEvent evt) {
			openFile(getCurrentFile(), applicationName);
		}
		
		protected boolean isEnabledFor(File file){
			return !file.isDirectory();
		}
	}
	
	private class ResetNodeAction extends BaseNodeAction{
		public ResetNodeAction(){
			super();
			putValue(Action.NAME, "Remove entries");
		}
		
		/**
		 * Stores an empty string for the extension, which openFile later fails to parse and so
		 * falls back to the built-in programs. The extension starts at the last dot, so a.b.png
		 * gives .png; isEnabledFor guarantees a dot exists.
		 */
		public void actionPerformed(ActionEvent evt) {
		    String fileName = getCurrentFile().getName().toLowerCase();
		    String extension= fileName.substring(fileName.lastIndexOf("."));
		    Preferences.userNodeForPackage(MainWindow.class).put(extension, "");
		}
		
		protected boolean isEnabledFor(File file){
			return !file.isDirectory() && file.getName().lastIndexOf(".") > -1;
		}
	}
	
	/**
	 * Lets the user pick a program for files of this extension, stores it and opens the file with
	 * it.
	 */
	private class ChooseProgramNodeAction extends BaseNodeAction{
		public ChooseProgramNodeAction(){
			super();
			putValue(Action.NAME, "Choose Program...");
		}
		
		public void actionPerformed(ActionEvent evt) {
			JFileChooser chooser = new JFileChooser();
			// Accepts directories plus .exe, .com, .bat and .jar names in any case.
			chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
			    public boolean accept(File fileToCheck){
			        String fileName = fileToCheck.getName().toLowerCase();
			        return fileToCheck.isDirectory() || 
					fileName.endsWith(".exe") ||
					fileName.endsWith(".com") ||
					fileName.endsWith(".bat") ||
					fileName.endsWith(".jar");
			    }
			    
			    public String getDescription(){
			        return "Executable Files (*.exe, *.jar)";
			    }
			});

			if(chooser.showOpenDialog(MainWindow.this) == JFileChooser.APPROVE_OPTION){
			    String fileName = getCurrentFile().getName().toLowerCase();
			    String extension= fileName.substring(fileName.lastIndexOf("."));
				
			    Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
				Properties filePrefs = new Properties();
				String strPrefs = prefs.get(extension, null);
				if(strPrefs != null){
					ByteArrayInputStream stream = new ByteArrayInputStream(strPrefs.getBytes());
					try{
						filePrefs.loadFromXML(stream);
					} catch(IOException ex){
							
					}
				}			       
				
				String selectedFile = chooser.getSelectedFile().getAbsolutePath();
				// The application name is the file name without directory or last extension:
				// C:\Tools\viewer.exe gives viewer. An empty or unreadable stored entry leaves the
				// map empty, and the new entry is added to what was loaded.
				String appName = selectedFile.substring(selectedFile.lastIndexOf(File.separator)+1, selectedFile.lastIndexOf("."));
			       // save app with extension
			       filePrefs.put(appName, selectedFile);
			       
			       ByteArrayOutputStream out = new ByteArrayOutputStream();
			       try{
					  filePrefs.storeToXML(out, null);
			       } catch(IOException ex){
					
			       }
				Preferences.userNodeForPackage(MainWindow.class).put(extension, out.toString());

				MainWindow.this.openFile(getCurrentFile(), appName);
			}
		}
		
		protected boolean isEnabledFor(File file){
			return !file.isDirectory() && file.getName().lastIndexOf(".") > -1;
		}
	}

	private class EditNodeAction extends BaseNodeAction{
		public EditNodeAction(){
			super();
			putValue(Action.NAME, "Edit");
		}
		
		/**
		 * Enabled only for .java and .jad files, in any case.
		 */
		protected boolean isEnabledFor(File file){
			String name = file.getName().toLowerCase();
			return !file.isDirectory() && (name.endsWith(".java") || name.endsWith(".jad"));
		}
		
		public void actionPerformed(ActionEvent evt) {
		    try{
				// A jad opens the project settings dialog; any other file is opened in the text
				// editor named here.
				if(getCurrentFile().getName().toLowerCase().endsWith("jad")){
					actionHandler.settings();
				} else {
						Runtime.getRuntime().exec("notepad \""+getCurrentFile().getAbsolutePath()+"\"");
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates an empty file, FileName.java by default, in the selected directory; a String node is
	 * mapped to its directory. An empty name does nothing, and an existing file is left untouched
	 * without any message.
	 */
	private class AddNewNodeAction extends BaseNodeAction{
		public AddNewNodeAction(){
			super();
			putValue(Action.NAME, "Add New...");
		}
		
		protected boolean isEnabledFor(File file){
			return file.isDirectory();
		}
		
		public void actionPerformed(ActionEvent evt) {
			JTextField textField = new JTextField("FileName.java");
			int option = JOptionPane.showConfirmDialog(MainWindow.this, textField, "Add New...", JOptionPane.OK_CANCEL_OPTION);
			if(option == JOptionPane.OK_OPTION){
			    String name = textField.getText();
			    if(name.length() > 0){
				Object selectedObject = getTree().getLastSelectedPathComponent();
				File destDir;
				if (selectedObject instanceof String) {
					destDir = getTreeModel().getTheDirectory((String) selectedObject);
				} else {
					destDir = (File)selectedObject;
				}					
				File file = new File(destDir, name);
				if(!file.exists()){
					try{
						file.createNewFile();
						getTreeModel().createInsertEvent(getPath(), new File[] { file });
					} catch(IOException eioe){
						System.out.println("Error creating file: "+ eioe);
					}
				}
			    }
			}
		}
	}
	
	private class AddNodeAction extends BaseNodeAction{
		public AddNodeAction(){
			super();
			putValue(Action.NAME, "Add Existing...");
		}
		
		protected boolean isEnabledFor(File file){
			return file.isDirectory();
		}
		
		public void actionPerformed(ActionEvent evt) {
			JFileChooser addFileChooser = new JFileChooser();
			addFileChooser.setMultiSelectionEnabled(true);
			int returnVal = addFileChooser.showOpenDialog(MainWindow.this);
			if(returnVal == JFileChooser.APPROVE_OPTION){
			    // All chosen files are copied into the node's directory through copyAndNotify,
			    // with the same overwrite prompt as a drop.
			    copyAndNotify(getTreeModel(), getPath(), addFileChooser.getSelectedFiles(),getCurrentFile());
			}
		}
	}
	
	private class RemoveNodeAction extends BaseNodeAction{
		public RemoveNodeAction(){
			super();
			putValue(Action.NAME, "Delete");
		}
		
		protected boolean isEnabledFor(File file){
			return !file.isDirectory();
		}
		
		public void actionPerformed(ActionEvent evt) {
			int option = JOptionPane.showConfirmDialog(MainWindow.this, ToolkitResources.getString("DELETE_FILE"), ToolkitResources.getString("DELETE_FILE_CONFIRMATION"), JOptionPane.YES_NO_OPTION);
			if(option == JOptionPane.YES_OPTION){
				// The removal event is created while the node still exists in the model, then the
				// file is deleted and the event fired.
				TreeModelEvent e = getTreeModel().createRemoveEvent(getPath());
				getCurrentFile().delete();
				getTreeModel().fireTreeNodeRemove(e);
			}
		}
	}

    // Build the NetBeans project structure for the current project
    private void createNBProj() throws IOException, Exception {
        // The project root is built from newProjectDirectory directly rather than through dirpath.
        // saveProperties calls this after the jad and manifest are written and only prints any
        // exception; the builder's constructor does the work and the object is not kept.
        File prjRootDir = new File(newProjectDirectory + File.separator + currentProjectName);
        // The project root comes from newProjectDirectory and currentProjectName.
        new NBProjectBuilder(prjRootDir, currentProjectName, new File(ToolkitDirs.LIB), defaultDevice, properties);
    }
}
