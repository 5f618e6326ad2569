package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;

/** Create Obfuscated Package: a smaller jar, the MIDlet kept by name, its helper renamed. */
public class ObfuscatedPackageTest {

    @Test
    public void obfuscatesThePackage() throws Exception {
        window();
        File dir = newProject("ObfPrj", "obf", "ObfMidlet");
        File src = new File(dir, "src/obf/ObfMidlet.java");
        String text = new String(Files.readAllBytes(src.toPath()), "UTF-8");
        Files.write(src.toPath(), text.replace("\"Hello, world!\"", "new Greeting().text()").getBytes("UTF-8"));
        Files.write(new File(dir, "src/obf/Greeting.java").toPath(), ("package obf;\nclass Greeting {\n"
                + "    String text() { return \"Hello\"; }\n    String unused() { return \"never\"; }\n}\n").getBytes("UTF-8"));
        File jar = new File(dir, "bin/ObfPrj.jar");
        action("deploy");
        assertTrue(BuildTest.waitForBuild("ObfPrj", 1).endsWith("Build complete\n"));
        long plain = jar.length();
        action("obfuscate");
        assertTrue(BuildTest.waitForBuild("ObfPrj", 2).endsWith("Build complete\n"));
        assertTrue(jar.length() + " < " + plain, jar.length() < plain);
        assertEquals(Long.toString(jar.length()), new PropertiesFile(new File(dir, "bin/ObfPrj.jad")).getProperty("MIDlet-Jar-Size"));
        JarFile j = new JarFile(jar);
        List<JarEntry> entries = Collections.list(j.entries());
        j.close();
        assertTrue(entries.toString(), entries.toString().contains("obf/ObfMidlet.class"));
        // No entry may carry the helper's name, yet the count below expects two classes, so the
        // helper must still be there under another name.
        assertFalse(entries.toString(), entries.toString().contains("Greeting"));
        assertEquals(entries.toString(), 2, entries.stream().filter(e -> e.getName().endsWith(".class")).count());
    }
}
