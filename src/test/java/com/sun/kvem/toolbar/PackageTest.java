/*
 * Packages a generated demo project that has one extra resource file. It then checks the jar's
 * class and resource entries, the MIDlet-1 class in the manifest, and the size and URL that the
 * JAD records.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.Test;

/** Package: bin/<name>.jar with the classes, resources and manifest; the JAD gets its size and URL. */
public class PackageTest {

    @Test
    public void packagesTheSuite() throws Exception {
        window();
        File dir = newProject("PackPrj", "pack", "PackMidlet");
        // An empty file is enough here: the assertion below expects it at the jar's root as
        // hello.txt, not under res/.
        new File(dir, "res/hello.txt").createNewFile();
        action("deploy");
        String console = BuildTest.waitForBuild("PackPrj", 1);
        assertTrue(console, console.endsWith("Build complete\n"));
        File jar = new File(dir, "bin/PackPrj.jar");
        PropertiesFile jad = new PropertiesFile(new File(dir, "bin/PackPrj.jad"));
        // The JAD's MIDlet-Jar-Size has to equal the jar's actual byte length.
        assertEquals(Long.toString(jar.length()), jad.getProperty("MIDlet-Jar-Size"));
        assertEquals("PackPrj.jar", jad.getProperty("MIDlet-Jar-URL"));
        JarFile j = new JarFile(jar);
        assertNotNull(j.getEntry("pack/PackMidlet.class"));
        assertNotNull(j.getEntry("hello.txt"));
        // MIDlet-1 is split on ", " and index 2 is taken, so the class name must be the third
        // field.
        assertEquals("pack.PackMidlet", j.getManifest().getMainAttributes().getValue("MIDlet-1").split(", ")[2]);
        j.close();
    }
}
