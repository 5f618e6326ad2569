// Stand-in for the toolkit's tool loader: the class loader that the toolkit's JDK tools
// (javac) are loaded from. On JDK 9 and later the system class loader reaches the
// jdk.compiler module, so it is that loader.
package com.sun.kvem.ktools;

public class ToolLoader {
    public static ClassLoader toolLoader = ClassLoader.getSystemClassLoader();

    public ToolLoader() {
    }
}
