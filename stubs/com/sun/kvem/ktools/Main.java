// Stand-in for the toolkit's build tool (ktools): compiles a project with the JDK's javac,
// packages its jar and JAD, and shrinks and obfuscates the jar with ProGuard.
package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.toolbar.EAPI;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.FileUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Arguments: [-deploy|""] [-obfuscate|""] [stub API classpath|""] [-encoding enc]
 * -classpath API-classpath jad. The project is the jad's parent's parent. Returns 0 when
 * done, 1 when the sources do not compile or packaging fails, 2 when cancelled.
 */
public class Main {
    private static final Debug debug = Debug.create(Main.class);
    private final String toolName;

    public Main(String toolName) {
        this.toolName = toolName;
    }

    public int run(String[] args) {
        boolean deploy = false, obfuscate = false;
        String stubPath = "", encoding = null, apiPath = "", jadPath = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-deploy"))
                deploy = true;
            else if (args[i].equals("-obfuscate")) {
                obfuscate = deploy = true;
                stubPath = args[++i];
            } else if (args[i].equals("-encoding"))
                encoding = args[++i];
            else if (args[i].equals("-classpath"))
                apiPath = args[++i];
            else if (args[i].length() > 0)
                jadPath = args[i];
        }
        File jad = new File(jadPath).getAbsoluteFile();
        File prj = jad.getParentFile().getParentFile();
        String name = jad.getName().replaceFirst("\\.jad$", "");
        debug.println(2, "{0}: building {1}", toolName, prj);
        try {
            Vector eapis = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().getProperty("eapi"));
            List<File> libs = files(new File(prj, "lib"), ".jar");
            for (File lib : EAPI.toFileArray(new File(ToolkitDirs.API, "ext"), eapis))
                if (lib.isFile())
                    libs.add(lib);
            MainWindow.updateBuildProgress("Compiling", 10);
            if (!compile(prj, apiPath, libs, encoding))
                return 1;
            MainWindow.updateBuildProgress("Copying classes", 40);
            FileUtils.deleteDir(new File(prj, "classes"));
            copyTree(new File(prj, "tmpclasses"), new File(prj, "classes"));
            FileUtils.deleteDir(new File(prj, "tmplib"));
            for (File lib : files(new File(prj, "lib"), ".jar"))
                copyTree(lib, new File(new File(prj, "tmplib"), lib.getName()));
            if (!deploy)
                return 0;
            MainWindow.updateBuildProgress("Packaging", 60);
            File bin = new File(prj, "bin");
            File jar = new File(bin, name + ".jar");
            List<File> bundled = new ArrayList<File>(files(new File(prj, "lib"), ".jar"));
            bundled.addAll(Arrays.asList(EAPI.toFileArray(new File(ToolkitDirs.API, "ext"), EAPI.getBundledOnly(eapis))));
            makeJar(jar, new File(bin, "MANIFEST.MF"), bundled, new File(prj, "classes"), new File(prj, "res"));
            if (obfuscate) {
                MainWindow.updateBuildProgress("Obfuscating", 75);
                obfuscate(jar, jad, stubPath);
            }
            MainWindow.updateBuildProgress("Updating JAD", 95);
            PropertiesFile jadFile = new PropertiesFile(jad);
            jadFile.setProperty("MIDlet-Jar-Size", Long.toString(jar.length()));
            jadFile.setProperty("MIDlet-Jar-URL", jar.getName());
            jadFile.saveAs(jad);
            return 0;
        } catch (InterruptedException ex) {
            return 2;
        } catch (Exception ex) {
            debug.exception(1, ex);
            System.out.println(ex);
            return 1;
        }
    }

    /** Compiles src into tmpclasses for class version 52; javac's messages go to System.out. */
    private boolean compile(File prj, String apiPath, List<File> libs, String encoding) throws IOException {
        File out = new File(prj, "tmpclasses");
        FileUtils.deleteDir(out);
        out.mkdirs();
        List<File> sources = files(new File(prj, "src"), ".java");
        if (sources.isEmpty())
            return true;
        StringBuilder cp = new StringBuilder(apiPath);
        for (File lib : libs)
            cp.append(File.pathSeparator).append(lib.getPath());
        List<String> options = new ArrayList<String>(Arrays.asList("-source", "8", "-target", "8",
                "-Xlint:-options", "-g", "-d", out.getPath(), "-classpath", cp.toString()));
        if (encoding != null) {
            options.add("-encoding");
            options.add(encoding);
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
        Writer w = new OutputStreamWriter(System.out);
        try {
            return javac.getTask(w, fm, null, options, null, fm.getJavaFileObjectsFromFiles(sources)).call();
        } finally {
            w.flush();
            fm.close();
        }
    }

    private static void makeJar(File jar, File manifestFile, List<File> libs, File... dirs) throws IOException {
        Manifest mf = new Manifest();
        Attributes main = mf.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (manifestFile.isFile()) {
            PropertiesFile p = new PropertiesFile(manifestFile);
            for (Enumeration e = p.getKeys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                main.putValue(key, p.getProperty(key));
            }
        }
        Set<String> names = new HashSet<String>();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
        try {
            for (File dir : dirs)
                for (File f : files(dir, "")) {
                    String entry = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                    if (names.add(entry)) {
                        out.putNextEntry(new ZipEntry(entry));
                        Files.copy(f.toPath(), out);
                    }
                }
            for (File lib : libs) {
                ZipInputStream in = new ZipInputStream(Files.newInputStream(lib.toPath()));
                try {
                    for (ZipEntry e; (e = in.getNextEntry()) != null;)
                        if (!e.isDirectory() && !e.getName().toUpperCase().startsWith("META-INF/") && names.add(e.getName())) {
                            out.putNextEntry(new ZipEntry(e.getName()));
                            copy(in, out);
                        }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /** Shrinks and obfuscates jar with ProGuard, keeping the MIDlets that the JAD names. */
    private static void obfuscate(File jar, File jad, String libraryPath) throws Exception {
        File out = new File(jar.getParentFile(), "obfuscated_" + jar.getName());
        List<String> args = new ArrayList<String>(Arrays.asList("-injars", quote(jar), "-outjars", quote(out),
                "-dontoptimize", "-dontnote", "-dontwarn", "-ignorewarnings"));
        for (String lib : libraryPath.split(File.pathSeparator))
            if (lib.length() > 0)
                args.addAll(Arrays.asList("-libraryjars", quote(new File(lib))));
        File base = new File(System.getProperty("java.home"), "jmods/java.base.jmod");
        if (base.isFile())
            args.addAll(Arrays.asList("-libraryjars", quote(base) + "(!**.jar;!module-info.class)"));
        PropertiesFile p = new PropertiesFile(jad);
        for (int i = 1; p.getProperty("MIDlet-" + i) != null; i++) {
            String[] midlet = p.getProperty("MIDlet-" + i).split(",");
            args.addAll(Arrays.asList("-keep", "public", "class", midlet[midlet.length - 1].trim(),
                    "{", "public", "<init>();", "}"));
        }
        proguard.Configuration config = new proguard.Configuration();
        proguard.ConfigurationParser parser = new proguard.ConfigurationParser(args.toArray(new String[args.size()]), System.getProperties());
        try {
            parser.parse(config);
        } finally {
            parser.close();
        }
        new proguard.ProGuard(config).execute();
        Files.move(out.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String quote(File f) {
        return "'" + f.getAbsolutePath() + "'";
    }

    /** The files under dir (recursively) whose names end with ext, sorted. */
    private static List<File> files(File dir, String ext) throws IOException {
        if (!dir.isDirectory())
            return new ArrayList<File>();
        Stream<Path> s = Files.walk(dir.toPath());
        try {
            return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(ext)).sorted()
                    .map(Path::toFile).collect(Collectors.toList());
        } finally {
            s.close();
        }
    }

    /** Copies a file, or a folder's files, to the same place under to. */
    private static void copyTree(File from, File to) throws IOException {
        for (File f : from.isDirectory() ? files(from, "") : Arrays.asList(from)) {
            File target = from.isDirectory() ? to.toPath().resolve(from.toPath().relativize(f.toPath())).toFile() : to;
            target.getParentFile().mkdirs();
            Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
    }
}
