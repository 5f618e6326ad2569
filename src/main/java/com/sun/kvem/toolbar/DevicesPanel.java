/*
 * Builds a panel of device toggle buttons for one platform at a time, four to a row, under a
 * titled border. The constructor reads every device from the device property manager and keeps
 * only the first skin of each multi-skin family. It fills three maps: platform to device names,
 * device name to icon, and device name to network. updateDevices(platform) filters the current
 * platform's list by the network chosen in MainWindow, rebuilds the rows and then puts the
 * unfiltered list back. The chosen button sits in a static field shared by all instances, and each
 * change of selection is passed on to the listener given at construction.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.plaf.LG.LGMenuItemUI;
import com.sun.kvem.plaf.LG.LGToggleButtonUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 *  UI component showing the device images, and grouped by the platform.
 *
 */
@SuppressWarnings({"UseOfSystemOutOrSystemErr"})
public class DevicesPanel extends JPanel implements ActionListener {
    /**
     * Store all the device names according to the platform.
     */
    private Map platformToDevices = new HashMap();

    /**
     * Store the mapping from device name to its icon.
     */
    private Map nameToIcon = new HashMap();

    // Static, so every DevicesPanel shares one selection; the button's tooltip text holds the
    // device name returned by both getters.
    private static JToggleButton selected;

    // Receives the event after a user picks a device and after actionPerformed rebuilds for a new
    // platform.
    private ActionListener deviceUpdater;
    // Vertical column with one FlowLayout row for each group of up to four devices; it is emptied
    // and refilled on every rebuild.
    private Box box;

    private JFrame parentFrame;

    // Refilled by getDevicePropertiesForPanel just before the properties window opens; each call
    // replaces both tables with new ones.
    private Hashtable deviceProps;
    private Hashtable devicePropsCategory;

    // Maps each listed device to its "network" property, which may be null; it drives the network
    // filter in updateDevices.
    private Map deviceToNetwork = new HashMap();

    public DevicesPanel(JFrame parentFrame, ActionListener a, String device) {
        this.parentFrame = parentFrame;
        setLayout(new BorderLayout());
        box = new Box(BoxLayout.Y_AXIS);
        deviceUpdater = a;

        ApiSettings apis = ApiSettings.getInstance();
        apis.getPlatforms();

        DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();
        String[] allDevices = dpm.getDeviceList();
        String[] mulDev = (String[])dpm.multiSkinDevice.toArray(new String[dpm.multiSkinDevice.size()]);
        // One flag per multi-skin prefix, set by the first device whose name starts with that
        // prefix.
        boolean[] mulDevVisited = new boolean[mulDev.length];

        for (int i=0; i<allDevices.length; i++) {
            final String deviceName = allDevices[i];

            //Multi-skin devices -- only 1 skin is returned to toolbar
            boolean groupFound = false;
            // A name is skipped as soon as it matches a prefix that is already flagged. For
            // example, with prefix P and devices P1 then P2, P1 sets the flag and stays, while P2
            // is dropped.
            for (int j=0; j<mulDev.length; j++) {
                if (deviceName.startsWith(mulDev[j])) {
                    if (mulDevVisited[j]) {
                        groupFound = true;
                        break;
                    } else {
                        mulDevVisited[j] = true;
                    }
                }
            }
            if (groupFound) {
                continue;
            }
          
            // The icon is registered before the properties are read, so a device later dropped for
            // unreadable properties still has an icon entry.
            nameToIcon.put(allDevices[i], new ImageIcon(ToolkitDirs.LIB + "devices" + File.separator + allDevices[i] + File.separator + "Icon.png"));
            Properties props = null;
            try {
                props = dpm.getDeviceProperties(deviceName);
            } catch (IOException ex) {
                // A device whose properties cannot be read is left out of the panel.
                ex.printStackTrace();
                continue;
            }
            String platform = (String)props.get("platform");
            ArrayList platformGroup = (ArrayList)platformToDevices.get(platform);
            String network = (String)props.get("network");
            deviceToNetwork.put(deviceName, network);
            // Groups are created on first use, so only platforms that at least one device names
            // get an entry.
            if (platformGroup == null) {
                platformGroup = new ArrayList();
                platformToDevices.put(platform, platformGroup);
            }
            platformGroup.add(deviceName);
        }

        /**
         * For the toolbar, default platform is used to filter the device list.
         */
        String defaultPlatform = apis.getDefaultPlatform();
        // The first build uses the default platform and preselects the device passed in; no
        // network filter is applied here.
        updateDevices(defaultPlatform, device);
        add(box, BorderLayout.NORTH);
    }

    // Rebuilds for the platform currently selected in ApiSettings, then forwards the same event to
    // deviceUpdater.
    public void actionPerformed(ActionEvent ae) {
        updateDevices(ApiSettings.getInstance().getSelectedPlatformName());
        deviceUpdater.actionPerformed(ae);
    }

    // Removes non-matching devices from the stored list itself so that the private overload sees
    // the filtered list, and selects the first device that remains.
    public void updateDevices(String platformName) {
        ArrayList devices = (ArrayList)platformToDevices.get(platformName);
        /* Keep a copy so the full list can be restored after filtering. */
        ArrayList copyList = new ArrayList(devices);

        // The GENERIC platform always shows all of its devices, whatever network is chosen.
        if (!"GENERIC".equals(platformName)) {
            // Filter the device list by selected network
            String network = MainWindow.getSelectedNetwork();
            if (!"All".equals(network)) {
                // Loops over the copy because removing from the stored list shifts its indices.
                // Example: stored [A,B,C] with networks [n,m,n] and n chosen leaves [A,C], while
                // the copy stays [A,B,C].
                for (int i = 0; i < copyList.size(); i++) {
                    if (!network.equals(deviceToNetwork.get(copyList.get(i)))) {
                        devices.remove(copyList.get(i));
                    }
                }
            }
        }

        // An empty result passes "", and the private overload then returns early with the
        // MainWindow buttons disabled.
        if (devices.size() != 0) {
            updateDevices(platformName, (String)devices.get(0));
        } else {
            updateDevices(platformName, "");
        }
        // Restores the full list so the next filter starts from every device; the rows already
        // built keep showing the filtered set.
        platformToDevices.put(platformName, copyList);
    }

    // Builds from whatever list is stored for the platform at the moment of the call, so the
    // filtered list must be in place before this runs.
    private void updateDevices(String platformName, String selectedDevice) {
        ArrayList devices = (ArrayList)platformToDevices.get(platformName);
        box.removeAll();

        // The platform name is used as a resource key for the border title.
        String s = ToolkitResources.getString(platformName);
        setBorder(BorderFactory.createTitledBorder(s + " Devices"));
        if (devices.size() == 0) {
            MainWindow.enableButtons(false);
            repaint();
            return;
        } else {
            MainWindow.enableButtons(true);
        }

        // Each row holds four buttons, and the last of numRows+1 passes takes the remainder.
        // Example: 9 devices gives numRows 2 and rows of 4, 4 and 1; with 8 devices the last pass
        // adds an empty row.
        int devCount =4;
        int numRows = devices.size() / 4;
        for (int i = 0; i <= numRows; i++) {
            if (i == numRows) {
                devCount = devices.size() % 4;
            }
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (int j = 0; j < devCount; j++) {
                String device = (String)devices.get(i * 4 + j);
                JToggleButton btn = createButton(device);
                panel.add(btn);
                // Only the button whose name matches is marked; if none matches, selected keeps
                // the button it held before.
                if (device.equals(selectedDevice)) {
                    btn.setSelected(true);
                    selected = btn;
                }
            }
            box.add(panel);
        }
        this.repaint();
    }

    // Puts the button in the centre with the name as a centred label beneath it.
    private Component createButtonPanel(JToggleButton btn, String name) {
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.add(btn, BorderLayout.CENTER);
        JLabel label = new JLabel(name);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        JPanel lpnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        lpnl.add(label);
        pnl.add(lpnl, BorderLayout.SOUTH);
        return pnl;
    }

    // Gives the "spec.url" property, or null when the properties cannot be read or lack that key.
    private String getDeviceSpecUrl(String deviceName) {
        DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();
        Properties props = null;
        try {
            props = dpm.getDeviceProperties(deviceName);
        } catch (IOException ex) {
            return null;
        }
        return (String)props.get("spec.url");
    }

    // True only when "device.header.1" is present; the popup uses this to decide whether its menu
    // item is enabled.
    private boolean isHeaderWasSet(String deviceName) {
        DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();
        Properties props = null;
        try {
            props = dpm.getDeviceProperties(deviceName);
        } catch (IOException ex) {
            return false;
        }
        if (props.get("device.header.1") != null)
                return true;
        else
            return false;
    }

    // Collects keys starting with "device.prop" into deviceProps and keys starting with
    // "device.header" into devicePropsCategory; if the properties cannot be read, both tables stay
    // empty.
    private void getDevicePropertiesForPanel(String deviceName) {
        deviceProps = new Hashtable();
        devicePropsCategory = new Hashtable();
        DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();
        Properties props = null;
        try {
            props = dpm.getDeviceProperties(deviceName);
        } catch (IOException ex) {
            return;
        }
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (key.startsWith("device.prop")) {
                String val = props.getProperty(key);
                // A value is reported and left out only when its first character is ':'.
                if (val.indexOf(":")==0) {
                  System.out.println("No ':' sign in the following line: "+val+
                                   "in the properties file of "+deviceName);
                } else {
                  deviceProps.put(key,val);
                }
            }
            if (key.startsWith("device.header")) {
                String val = props.getProperty(key);
                if (val.indexOf(":")==0) {
                  System.out.println("No ':' sign in the following line: "+val+
                                     "in the properties file of "+deviceName);
                  continue;
                }
                devicePropsCategory.put(key,val);
            }
        }
    }

    // On Windows the URL is passed to "cmd.exe /c start"; on other systems it is only printed.
    // IOException from exec is ignored.
    private void showURL(String url) {
        boolean isWindowPlatform = false;
        String osName = System.getProperty("os.name");
        if ((osName != null) && osName.startsWith("Windows")) {
            isWindowPlatform = true;
        }
        try {
            if (isWindowPlatform) {
                String cmd = "cmd.exe /c start " + url;
                Runtime.getRuntime().exec(cmd);
            } else {
                System.out.println("Use your browser to access " + url);
            }

        } catch (IOException ex) {
        }

    }

    // The tooltip always holds the exact device name, which the selection getters read back, while
    // the border title may show another label.
    private JToggleButton createButton(String deviceName) {
        JToggleButton btn = new JToggleButton();
        btn.setBorderPainted(false);
        btn.setUI(new LGToggleButtonUI());
        btn.setIcon((Icon)nameToIcon.get(deviceName));

        btn.setVerticalTextPosition(SwingConstants.BOTTOM);
        btn.setHorizontalTextPosition(SwingConstants.CENTER);

        btn.setPreferredSize(new Dimension(100, 100));
        // The device DefaultColorPhone is titled "LG" on its button; every other button shows its
        // device name.
        btn.setBorder(BorderFactory.createTitledBorder(
                            BorderFactory.createEmptyBorder(6, 2, 0, 0),
                            deviceName.equals("DefaultColorPhone") ? "LG" : deviceName,
                            TitledBorder.LEADING,
                            TitledBorder.DEFAULT_POSITION,
                            null,
                            new Color(0xC4, 0x04, 0x52)));
        btn.setBorderPainted(true);

        btn.setToolTipText(deviceName);
        // One listener keeps the shared selection, and the other attaches the properties menu.
        btn.addActionListener(new SelectedListener(btn));
        btn.addMouseListener(new PopupListener(deviceName));
        return btn;
    }

    // The menu is built once per button, so the spec URL and the header check are read when the
    // button is created. The device properties are read again on every menu click.
    private class PopupListener extends MouseAdapter {
        private JPopupMenu popup;
        private DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();

        PopupListener(final String deviceName) {
            popup = new JPopupMenu();
            final String url = getDeviceSpecUrl(deviceName);
            String urlMsg=null;
            boolean enableUrlBtn=true;
            if (isHeaderWasSet(deviceName)) {
                urlMsg = ToolkitResources.getString("DEVICE_SPEC");
            }
            else {
                urlMsg = ToolkitResources.getString("DEVICE_SPEC_NOT_AVAIL");
                enableUrlBtn=false;
            }
            JMenuItem menuItem = new JMenuItem(urlMsg);
            menuItem.setEnabled(enableUrlBtn);
            menuItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                       getDevicePropertiesForPanel(deviceName);
                       new DevicePropertiesWindow(parentFrame,deviceName, deviceProps,
                                                  devicePropsCategory,url);
                    }
                }
            );
            menuItem.setUI(new LGMenuItemUI());
            popup.add(menuItem);
        }

        /**
         * Both press and release are checked because platforms differ in which of these events
         * reports isPopupTrigger.
         */
        public void mousePressed(MouseEvent me) {
            maybeShowPopup(me);
        }

        public void mouseReleased(MouseEvent me) {
            maybeShowPopup(me);
        }

        private void maybeShowPopup(MouseEvent me) {
            if (me.isPopupTrigger()) {
                popup.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    // Makes the buttons behave as a single-choice group without a ButtonGroup.
    private class SelectedListener implements ActionListener {
        private JToggleButton btn;

        public SelectedListener(JToggleButton btn) {
            this.btn = btn;
        }

        public void actionPerformed(ActionEvent ae) {
            // Clicking the selected button again would toggle it off, so it is set back on and no
            // event is forwarded.
            if (selected == btn) {
                selected.setSelected(true);
                return;
            }
            if (selected != null) {
                selected.setSelected(false);
            }
            selected = btn;
            deviceUpdater.actionPerformed(ae);
        }
    }

    // Static; it reads the shared selection and gives null until some button has been selected.
    public static String getSelectedDeviceName() {
        if (selected != null) {
            return selected.getToolTipText();
        } else { 
          return null;
        }
    }

    public String getSelected() {
        if (selected != null)
          return selected.getToolTipText();
        return null;
   }
}
