/*
 * Lists extension API jars in a three-column Swing table (use, API, bundle) and converts the
 * chosen rows to and from a comma-separated project property. readEAPIDirectory fills the table
 * model's row vector from the jars in the EAPI directory and from qualifying pluggable APIs, with
 * every flag cleared. setProjectDefaults then marks rows from a parsed property, so it has to run
 * after each reread. getEAPIProjectPropertyValue writes the used rows in the form
 * parseEAPIProjectProperty reads back, and saveSettings stores that value with the platform. The
 * Add and Delete buttons change files in the directory and then reread it.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.EAPILibrary;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class EAPI {
    /**
     * Directory name appended to ToolkitDirs.API when the constructor gets no directory.
     */
    public static final String DEFAULT_EAPI_DIRECTORY = "ext";
    /** Metadata from a project defining the eapi API libraries. */
    public static final String EAPI_PROJECT_PROPERTY_NAME__EAPI = "eapi";

    /** Use column. */
    private static final int COLUMN_USE = 0;
    /** API column. */
    private static final int COLUMN_API = 1;
    /** Bundle column. */
    private static final int COLUMN_BUNDLE = 2;
    /** usual file extension for jar files */
    private static final String JAR_FILE_EXTENSION = ".jar";
    /** Maximum column widths; -1 is unused */
    private int[] columnWidths = {50, -1, 100};
    /** Main eapi table */
    private JTable eapiTable;
    /** Component for UI */
    private Component eapiUI;
    /** Location of EAPI directory */
    private String eapiDirectory = ToolkitDirs.API + DEFAULT_EAPI_DIRECTORY;

    /** full logging */
    private static Debug debug = Debug.create(EAPI.class);

    /**
     * A null apiDirectory keeps the default location. The model and the single-row selection are
     * set before readEAPIDirectory runs, because it writes into that model; the Delete button
     * relies on there being at most one selected row.
     */
    public EAPI(String apiDirectory) {
        if (apiDirectory != null) {
            this.eapiDirectory = apiDirectory;
        }
        debug.println(2, "EAPI directory set to {0}", this.eapiDirectory);
        eapiTable = new JTable(new EAPITableModel(this.eapiDirectory));
        DefaultListSelectionModel m = new DefaultListSelectionModel();
        m.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        eapiTable.setSelectionModel(m);
        readEAPIDirectory();
    }

    /**
     * Built lazily and cached, so setupUI's renderer, width and button setup runs once and every
     * call returns the same panel.
     */
    public Component getUI() {
        if (eapiUI == null) {
            eapiUI = setupUI();
        }
        return eapiUI;
    }

    /**
     * A missing platform selection is stored as "LG2". With no row used, the eapi property is
     * stored empty, which parses to no APIs.
     */
    public void saveSettings() {
        ProjectSettings ps = ProjectSettings.getInstance();

        String platform = MainWindow.getSelectedPlatform();
        if (platform == null) {
            platform = "LG2";
        }
        ps.setProperty("platform", platform);

        String eapivalue = getEAPIProjectPropertyValue();
        ps.setProperty(EAPI_PROJECT_PROPERTY_NAME__EAPI, eapivalue != null ? eapivalue : "");
    }

    /**
     * apis must not be null, since its iterator is taken at once; it is usually the Vector that
     * parseEAPIProjectProperty returns.
     */
    public void setProjectDefaults(Vector apis) {
        ((EAPITableModel)eapiTable.getModel()).setDefaultsFromProject(apis);
    }

    /**
     * Given a string like that stored in the project metadata, parse it
     * and turn into a Vector of EAPILibrary instances.
     */
    public static Vector parseEAPIProjectProperty(String prop) {
        Vector v = new Vector();
        if (prop == null) {
            return v;
        }
        debug.println(2, "Parsing project eapi property value: {0}", prop);
        // Tokens come in pairs, a file name and then a bundle flag, so the value needs an even
        // token count; a file name with no flag after it makes the second nextToken throw
        // NoSuchElementException. Example: "*b.jar, true" trims to file name b.jar with true
        // passed as the last constructor argument, and bundle text true.
        StringTokenizer st = new StringTokenizer(prop, ",");
        while (st.hasMoreTokens()) {
            String filename = st.nextToken().trim();
            boolean pluggable = false;
            if (filename.startsWith("*")) {
                filename = filename.substring(1);
                pluggable = true;
            }
            // Boolean.valueOf returns true only for "true" in any letter case; any other text
            // means false.
            String bundled = st.nextToken().trim();
            EAPILibrary eapiLibrary =
                new EAPILibrary(null, null, filename, true, Boolean.valueOf(bundled), pluggable);
            v.add(eapiLibrary);
            debug.println(3, "Added {0}. Will be bundled {1}",
                    eapiLibrary, Boolean.toString(eapiLibrary.isBundled()));
        }
        return v;
    }

    /**
     * From a vector of EAPILibrary instances return a array
     * of their file names.
     */
    public static String[] toStringArray(Vector v) {
        // Null gives an empty array, and elements that are not EAPILibrary instances are skipped,
        // so the result can be shorter than v.
        if (v == null) {
            return new String[0];
        }
        List l = new ArrayList(10);
        Iterator vi = v.iterator();
        Object o;
        while (vi.hasNext()) {
            o = vi.next();
            if (o instanceof EAPILibrary) {
                l.add(((EAPILibrary)o).getFilename());
            }
        }
        String[] s = new String[0];
        return (String[])l.toArray(s);
    }

    /**
     * From a vector of EAPILibrary instances create a an array
     * of Files based on the supplied directory and the file name
     * of each EAPILibrary instance.
     */
    public static File[] toFileArray(File dir, Vector v) {
        // Each name is resolved against dir without checking that the file exists; null and
        // foreign elements are handled as in toStringArray.
        if (v == null) {
            return new File[0];
        }
        List l = new ArrayList(10);
        Iterator vi = v.iterator();
        Object o;
        while (vi.hasNext()) {
            o = vi.next();
            if (o instanceof EAPILibrary) {
                l.add(new File(dir, ((EAPILibrary)o).getFilename()));
            }
        }
        File[] f = new File[0];
        return (File[])l.toArray(f);
    }

    /**
     * Get all selected EAPILibrary instances that are marked for
     * bundling.
     */
    public static Vector getBundledOnly(Vector v) {
        // The result holds the same instances, not copies, in input order; null v gives an empty
        // Vector.
        Vector bundledonly = new Vector(10);
        if (v == null) {
            return bundledonly;
        }
        Iterator vi = v.iterator();
        Object o;
        while (vi.hasNext()) {
            o = vi.next();
            if (o instanceof EAPILibrary) {
                if (((EAPILibrary)o).isBundled()) {
                    bundledonly.add(o);
                }
            }
        }
        return bundledonly;
    }

    /**
     * Returns the project property value that represents the selected
     * EAPI libraries.
     */
    public String getEAPIProjectPropertyValue() {
        EAPITableModel etm = (EAPITableModel) eapiTable.getModel();
        // Reads the model's own row vector in table order. Each used row adds an optional '*' for
        // a pluggable API, then the file name and its bundle flag, each followed by a comma, and
        // the final comma is cut off. Example: a.jar used and bundled, then pluggable b.jar used
        // and not bundled, gives "a.jar,true,*b.jar,false". With no used row the buffer stays
        // empty and null is returned.
        StringBuffer buf = new StringBuffer();
        Iterator eapiiter = etm.dataVector.iterator();
        EAPILibrary eapilibrary;
        while (eapiiter.hasNext()) {
            eapilibrary = (EAPILibrary) eapiiter.next();
            if (eapilibrary.isUsed()) {
                if (eapilibrary.isPluggable()) {
                    buf.append('*');
                }
                buf.append(eapilibrary.getFilename());
                buf.append(",");
                buf.append(eapilibrary.isBundled());
                buf.append(",");
            }
        }
        String val = null;
        if (buf.length() > 0) {
            val = buf.substring(0, buf.length() - 1);
        }
        debug.println(2, "EAPI project property value is {0}", val);
        return val;
    }

    /**
     * Rebuilds the rows from scratch, so every use and bundle flag is reset; call
     * setProjectDefaults afterwards to restore a project's choices. No table event is fired here,
     * so the buttons fire fireTableDataChanged themselves.
     */
    public void readEAPIDirectory() {
        File dir = new File(eapiDirectory);
        debug.println(2, "Reading EAPI directory {0}", eapiDirectory);
        // Matching uses a case-sensitive ".jar" suffix. listFiles returns null when the directory
        // is missing or cannot be read, and that leaves no jar rows.
        File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    debug.println(3, f.getName());
                    return f.getName().endsWith(JAR_FILE_EXTENSION);
                    }
                    }
                    );
        debug.println(2, "Found {0} EAPI libraries.", files == null ? 0 : files.length);
        EAPITableModel etm = (EAPITableModel) eapiTable.getModel();
        etm.dataVector.removeAllElements();
        int i;
        if (files != null) {
            for (i = 0; i < files.length; i++) {
                etm.addAPI(new EAPILibrary(EAPILibrary.readAPIName(files[i]),
                        EAPILibrary.readAPIVersion(files[i]),
                        files[i].getName(),
                        false, false, false));
            }
        }

        // Pluggable APIs are appended after the directory jars. Only those whose level flags have
        // the bit of value 8 set are added, built like jar rows but with true as the last
        // constructor argument.
        Iterator pluggables = PluggableAPIManager.getInstance().getPluggableAPIs().iterator();
        PluggableAPI pa;
        while (pluggables.hasNext()) {
            pa = (PluggableAPI) pluggables.next();
            if ((pa.getLevel().getFlags() & 8) == 0) {
                continue;
            }
            File pfile = pa.getFile();
            etm.addAPI(new EAPILibrary(EAPILibrary.readAPIName(pfile),
                        EAPILibrary.readAPIVersion(pfile),
                        pfile.getName(),
                        false, false, true));
        }
    }

    /**
     * The use column keeps JTable's Boolean checkbox renderer, while the API and bundle columns
     * get EAPICellRenderer. Maximum widths cap the use column at 50 and the bundle column at 100
     * pixels; with horizontal scrolling off and all columns auto-resizing, the API column takes
     * the remaining width.
     */
    private Component setupUI() {
        eapiTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        TableColumnModel tcm = eapiTable.getColumnModel();

        EAPICellRenderer ec = new EAPICellRenderer();
        tcm.getColumn(COLUMN_API).setCellRenderer(ec);
        tcm.getColumn(COLUMN_BUNDLE).setCellRenderer(ec);
        tcm.getColumn(COLUMN_USE).setMaxWidth(columnWidths[COLUMN_USE]);
        tcm.getColumn(COLUMN_BUNDLE).setMaxWidth(columnWidths[COLUMN_BUNDLE]);
        tcm.getColumn(COLUMN_USE).setResizable(false);
        tcm.getColumn(COLUMN_API).setResizable(false);

        JScrollPane eapiPane = new JScrollPane(eapiTable);
        eapiPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        eapiPane.setViewportView(eapiTable);

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(BorderLayout.CENTER, eapiPane);

        JPanel bp = new JPanel();
        JButton addb = new JButton("Add");
        JButton delb = new JButton("Delete");
        // Copies the chosen jar into the EAPI directory under the same name, overwriting a file of
        // that name; a jar chosen from the EAPI directory itself is not copied. A copy failure is
        // only printed, and the directory is reread anyway. The reread clears every row's use and
        // bundle flags.
        addb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                        public boolean accept(File f) {
                            return (f.getName().endsWith(JAR_FILE_EXTENSION) || f.isDirectory());
                        }
                        public String getDescription() {
                            return "jar files";
                        }
                    });
                // The dialog is parented on this panel; cancelling it leaves the directory and the
                // rows unchanged.
                if (jfc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION) {
                    try {
                        File target = new File(eapiDirectory + File.separator + jfc.getSelectedFile().getName());
                        // The canonical-path check matters because opening a FileOutputStream on
                        // the source file itself would truncate it before it is read.
                        if (!target.getCanonicalFile().equals(jfc.getSelectedFile().getCanonicalFile())) {
                            copy(jfc.getSelectedFile(), target);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    readEAPIDirectory();
                    ((AbstractTableModel)eapiTable.getModel()).fireTableDataChanged();
                }
            }
        });
        delb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EAPILibrary el;
                // -1 means no row is selected; the constructor allows at most one selected row.
                int selrow = eapiTable.getSelectedRow();
                if (selrow == -1) {
                    return;
                }
                el = (EAPILibrary) ((EAPITableModel)eapiTable.getModel()).getValueAt(selrow, COLUMN_API);
                String fname = el.getFilename();
                ((EAPITableModel)eapiTable.getModel()).removeRow(selrow);
                File f;
                System.gc();
                f = new File(eapiDirectory + File.separator + fname);
                // A file that cannot be deleted, or is not in the EAPI directory, comes back as a row
                // when the directory is reread.
                if (!f.delete()) {
                    debug.warning("Could not delete " + f);
                }
                // The reread rebuilds every row and clears all use and bundle flags, so the table
                // has to be told that its data changed.
                readEAPIDirectory();
                ((AbstractTableModel)eapiTable.getModel()).fireTableDataChanged();
            }
        });
        bp.add(addb);
        bp.add(delb);
        p.add(BorderLayout.SOUTH, bp);

        return p;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, after the target has been created or
     * truncated. try-with-resources closes both streams even when a read or write throws, and the
     * IOException goes to the Add button's handler.
     */
    private void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Holds its rows as EAPILibrary objects in its own dataVector, which hides DefaultTableModel's
     * field of the same name; the row count, value access and removal methods are overridden to
     * use it.
     */
    private class EAPITableModel extends DefaultTableModel {
        private String eapiDirectory = null;

        /**
         * Boolean columns get JTable's checkbox renderer and editor, and the Object column shows
         * the row's EAPILibrary through its toString.
         */
        private Class[] types = {
                Boolean.class,
                Object.class,
                Boolean.class
            };

        protected String[] columnNames =
        {ToolkitResources.getString("EAPI_USE"),
         ToolkitResources.getString("EAPI_DESCRIPTION"),
         ToolkitResources.getString("EAPI_BUNDLE")};
        protected Vector dataVector = new Vector();

        EAPITableModel(String dir) {
            eapiDirectory = dir;
        };

        /**
         * Appends without firing a table event; callers fire fireTableDataChanged after a full
         * rebuild.
         */
        void addAPI(EAPILibrary eapilibrary) {
            dataVector.add(eapilibrary);
        }

        void setDefaultsFromProject(Vector libs) {
            debug.println(2, "Setting defaults from project.");
            Iterator libiter = libs.iterator();
            Iterator containeriter;
            EAPILibrary projectlib, containerlib;
            // Each project entry is compared with the rows through EAPILibrary.equals, and only
            // the first matching row changes: it is marked used and takes the entry's bundle flag.
            // Entries with no matching row are ignored, and rows that match nothing keep the flags
            // they already had.
            while (libiter.hasNext()) {
                projectlib = (EAPILibrary) libiter.next();
                containeriter = dataVector.iterator();
                while (containeriter.hasNext()) {
                    containerlib = (EAPILibrary) containeriter.next();
                    if (containerlib.equals(projectlib)) {
                        debug.println(3, "Found setting for {0}", projectlib);
                        containerlib.setUsed(true);
                        containerlib.setBundled(projectlib.isBundled());
                        break;
                    }
                }
            }
        }

        public Class getColumnClass(int i) {
            return types[i];
        }

        /**
         * Follows the same rule as EAPICellRenderer, so a grayed bundle box cannot be clicked: it
         * is editable only when its row is used and not pluggable.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == COLUMN_API) {
                return false;
            }
            // always the "use" column
            if (col == COLUMN_USE) {
                return true;
            }
            // otherwise it is the "bundle" column
            EAPILibrary elib = (EAPILibrary) dataVector.get(row);
            return elib.isUsed() && !elib.isPluggable();
        }

        public int getColumnCount() {
            return 3;
        }

        /**
         * dataVector is still null while DefaultTableModel's constructor runs, because subclass
         * field initializers run after it; the check returns 0 in that case.
         */
        public int getRowCount() {
            return (dataVector == null ? 0 : dataVector.size());
        }

        public String getColumnName(int i) {
            return columnNames[i];
        }

        /**
         * Removes the row from this model's vector only and fires no event; the caller reports the
         * change.
         */
        public void removeRow(int i) {
            dataVector.remove(i);
        }

        public Object getValueAt(int row, int col) {
            EAPILibrary elib;
            switch (col) {
                case COLUMN_USE:
                    elib = (EAPILibrary) dataVector.get(row);
                    return Boolean.valueOf(elib.isUsed());
                case COLUMN_API:
                    elib = (EAPILibrary) dataVector.get(row);
                    return (elib);
                case COLUMN_BUNDLE:
                    elib = (EAPILibrary) dataVector.get(row);
                    return Boolean.valueOf(elib.isBundled());
            }
            return null;
        }

        /**
         * The value of obj is not read: each call flips the flag, which matches a checkbox edit
         * that always delivers the opposite of the shown value. Unchecking use also clears bundle.
         * Non-Boolean values are ignored. The row update repaints the bundle cell so that its
         * enabled state follows use.
         */
        public void setValueAt(Object obj, int row, int col) {
            EAPILibrary elib = (EAPILibrary) dataVector.get(row);
            if (obj instanceof Boolean) {
                if (col == COLUMN_USE) {
                    elib.setUsed(!elib.isUsed());
                    if (!elib.isUsed()) {
                        // if it is not used anymore, then don't bundle it.
                        elib.setBundled(false);
                    }
                }
                if (col == COLUMN_BUNDLE) {
                    elib.setBundled(!elib.isBundled());
                }
                fireTableRowsUpdated(row, row);
            }
        }
    };

    /**
     * Takes the table's default renderer for the column's class (a checkbox for Boolean, a label
     * for Object) and changes only its enabled state.
     */
    private class EAPICellRenderer extends DefaultTableCellRenderer {
        EAPICellRenderer() {};

        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row, int column) {
            TableCellRenderer dr = table.getDefaultRenderer(table.getColumnClass(column));
            Component c = dr.getTableCellRendererComponent(table,
                value,
                isSelected,
                hasFocus,
                row, column);
            // always enable the first column
            if (column != COLUMN_USE) {
                EAPILibrary elib = (EAPILibrary) table.getModel().getValueAt(row, COLUMN_API);
                if (column == COLUMN_BUNDLE) {
                    c.setEnabled(elib.isUsed() && !elib.isPluggable());
                } else {
                    c.setEnabled(elib.isUsed());
                }
            } else {
                c.setEnabled(true);
            }
            return c;
        }
    }
}
