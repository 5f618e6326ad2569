// Stand-in for the toolkit's emulator environment: device properties, the API classpath that
// projects compile against (the MIDP and CLDC API of microemu) and the emulator's own classpath.
// Run, Debug and Run via OTA start the served microemu emulator (org.microemu.app.Main) in a
// separate JVM whose output goes to System.out, with a screen of the chosen device's size. Of a
// suite of more than one MIDlet, the user chooses the one to run from a list of them.
package com.sun.kvem.environment;

import com.sun.kvem.util.ToolkitResources;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;

public class ProfileEnvironment {
    private static String javaSourceEncoding;
    private static DevicePropertyManager devicePropertyManager;
    private static boolean synchronousMode;
    private Thread outputPump;

    public Object createConfiguration() {
        return new ProfileConfiguration();
    }

    public static void setJavaSourceEncoding(String encoding) {
        javaSourceEncoding = encoding;
    }

    public static String getJavaSourceEncoding() {
        return javaSourceEncoding;
    }

    public static synchronized DevicePropertyManager getDevicePropertyManager() {
        if (devicePropertyManager == null)
            devicePropertyManager = new DevicePropertyManager();
        return devicePropertyManager;
    }

    public Properties getDeviceProperties(String name) throws IOException {
        return getDevicePropertyManager().getDeviceProperties(name);
    }

    /** The emulator's classpath: the microemu jars and asm, which it needs. */
    public static String getDefaultKvemClassPath() {
        return jarsOf("org.microemu.app.Main", "org.microemu.app.Common",
                "javax.microedition.midlet.MIDlet", "org.microemu.cldc.ClosedConnection",
                "org.objectweb.asm.ClassVisitor");
    }

    /** The MIDP and CLDC API that projects compile against. */
    public String getAPIClassPath(ProfileConfiguration configuration) {
        return jarsOf("org.microemu.cldc.ClosedConnection", "javax.microedition.midlet.MIDlet");
    }

    /** The API jars ProGuard reads as library jars. */
    public String getStubAPIClassPath(ProfileConfiguration configuration) {
        return getAPIClassPath(configuration);
    }

    /** In synchronous mode start and debug return when the emulator has ended. */
    public static void setSynchronousMode(boolean on) {
        synchronousMode = on;
    }

    /**
     * Runs the MIDlet of the "-descriptor" JAD (the one chosen, if it lists several) with the
     * "-classpath" classes or, in jam mode, the JAD that the OTA page (the jam mode URL) links to.
     */
    public void start(ProfileConfiguration configuration, String[] args) {
        launch(configuration, args, null);
    }

    /** As start, with a JDWP agent on the port: the emulator waits until a debugger attaches. */
    public void debug(int port, ProfileConfiguration configuration, String[] args) {
        launch(configuration, args, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + port);
    }

    /** As start; the memory monitor reports the heap in the console. */
    public void debug(DebuggingOptions options, ProfileConfiguration configuration, String[] args) {
        launch(configuration, args, options.isMemoryMonitor() ? "-verbose:gc" : null);
    }

    /**
     * Runs the JAD's MIDlet (the one chosen, if it lists several) from the jar its MIDlet-Jar-URL
     * names; returns the exit code.
     */
    public int startInternal(ProfileConfiguration configuration, URL jad) throws IOException {
        PropertiesFile attributes = readJad(jad);
        String midlet = midletClass(attributes, jad);
        if (midlet == null)
            return 1;
        String jarUrl = attributes.getProperty("MIDlet-Jar-URL");
        File jar = jarUrl == null ? null : file(new URL(jad, jarUrl));
        if (jar == null || !jar.isFile()) {
            System.out.println(ToolkitResources.format("EMULATOR_NO_JAR", jad, String.valueOf(jarUrl)));
            return 1;
        }
        Process process = emulator(configuration, null, jar.getPath(), midlet, "--propertiesjad", file(jad).getPath());
        try {
            int rc = process.waitFor();
            outputPump.join();
            return rc;
        } catch (InterruptedException ex) {
            throw new InterruptedIOException();
        }
    }

    private void launch(ProfileConfiguration configuration, String[] args, String vmOption) {
        try {
            Process process = null;
            String jam = configuration.getJamMode();
            if (jam != null && jam.length() > 0) {
                String jad = jadLink(new URL(jam));
                if (jad == null)
                    System.out.println(ToolkitResources.format("EMULATOR_NO_JAD_LINK", jam));
                else
                    process = emulator(configuration, vmOption, null, jad);
            } else {
                List<String> list = Arrays.asList(args);
                String descriptor = args[list.indexOf("-descriptor") + 1];
                URL jad = new File(descriptor).toURI().toURL();
                String midlet = midletClass(readJad(jad), jad);
                if (midlet != null)
                    process = emulator(configuration, vmOption, args[list.indexOf("-classpath") + 1],
                            midlet, "--propertiesjad", descriptor);
            }
            if (synchronousMode && process != null) {
                process.waitFor();
                outputPump.join();
            }
        } catch (IOException ex) {
            System.out.println(ToolkitResources.format("EMULATOR_FAILED", ex));
        } catch (InterruptedException ex) {
            // stop waiting
        }
    }

    /** Starts org.microemu.app.Main in a new JVM and copies its output to System.out. */
    private Process emulator(ProfileConfiguration configuration, String vmOption, String classpath,
            String... appArgs) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        if (vmOption != null)
            cmd.add(vmOption);
        cmd.add("-cp");
        cmd.add(getDefaultKvemClassPath() + (classpath == null ? "" : File.pathSeparator + classpath));
        cmd.add("org.microemu.app.Main");
        cmd.add("--logCallLocation");
        cmd.add("false");
        cmd.add("--quit");
        String[] screen = screenSize(configuration.getDeviceName());
        if (screen != null)
            cmd.addAll(Arrays.asList("--resizableDevice", screen[0], screen[1]));
        cmd.addAll(Arrays.asList(appArgs));
        System.out.println(ToolkitResources.format("EMULATOR_STARTING", appArgs[0], configuration.getDeviceName()));
        final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        outputPump = new Thread("emulator output") {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                try {
                    for (String line; (line = in.readLine()) != null; )
                        System.out.println(line);
                    System.out.println(ToolkitResources.format("EMULATOR_EXIT", String.valueOf(process.waitFor())));
                } catch (Exception ex) {
                    // the emulator's output ends with it
                }
            }
        };
        outputPump.setDaemon(true);
        outputPump.start();
        return process;
    }

    /** Width and height from the device's "Screen size:WxH" entry, or null when it has none. */
    private static String[] screenSize(String device) throws IOException {
        if (device == null)
            return null;
        Properties p = getDevicePropertyManager().getDeviceProperties(device);
        for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith("device.prop.") && p.getProperty(key).startsWith("Screen size:"))
                return p.getProperty(key).substring("Screen size:".length()).trim().split("x");
        }
        return null;
    }

    private static PropertiesFile readJad(URL jad) throws IOException {
        InputStream in = jad.openStream();
        try {
            return new PropertiesFile(in);
        } finally {
            in.close();
        }
    }

    /**
     * The class of MIDlet-1 ("name, icon, class") or, when MIDlet-2 and on follow, of the MIDlet
     * the user chooses by name; null without MIDlet-1 (told in the console) or when cancelled.
     */
    private static String midletClass(PropertiesFile jad, URL where) {
        List<String> names = new ArrayList<String>(), classes = new ArrayList<String>();
        for (int n = 1; jad.getProperty("MIDlet-" + n) != null; n++) {
            String[] parts = jad.getProperty("MIDlet-" + n).split(",");
            if (parts.length < 3 || parts[2].trim().length() == 0)
                break;
            names.add(parts[0].trim());
            classes.add(parts[2].trim());
        }
        if (classes.isEmpty()) {
            System.out.println(ToolkitResources.format("EMULATOR_NO_MIDLET", where));
            return null;
        }
        Object chosen = classes.size() == 1 ? names.get(0) : JOptionPane.showInputDialog(null,
                ToolkitResources.getString("EMULATOR_CHOOSE_MIDLET"), ToolkitResources.getString("EMULATOR_SUITE"),
                JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
        return chosen == null ? null : classes.get(names.indexOf(chosen));
    }

    /** The absolute URL of the first .jad link on the page, or null. */
    private static String jadLink(URL page) throws IOException {
        URLConnection connection = page.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuffer text = new StringBuffer();
        try {
            for (String line; (line = in.readLine()) != null; )
                text.append(line).append('\n');
        } finally {
            in.close();
        }
        Matcher m = Pattern.compile("href\\s*=\\s*\"([^\"]+\\.jad)\"", Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? new URL(page, m.group(1)).toString() : null;
    }

    private static File file(URL url) throws IOException {
        try {
            return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        } catch (URISyntaxException ex) {
            throw new IOException(ex.toString());
        }
    }

    private static String jarsOf(String... classNames) {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < classNames.length; i++) {
            try {
                File jar = new File(Class.forName(classNames[i]).getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                if (path.length() > 0)
                    path.append(File.pathSeparator);
                path.append(jar.getAbsolutePath());
            } catch (Exception ex) {
                throw new IllegalStateException("Missing emulator library for " + classNames[i], ex);
            }
        }
        return path.toString();
    }
}
