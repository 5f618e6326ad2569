// Stand-in for the toolkit's compiler front end: hands the given javac arguments to the
// JDK's compiler (javax.tools).
package com.sun.kvem.ktools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Compiler {
    public Compiler() {
    }

    /**
     * Compiles with javac; its messages go to out (System.out when null).
     * Returns javac's exit code, 0 on success (-1 when no JDK compiler is present).
     */
    public static int compile(String[] args, boolean verbose, PrintStream out) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
            return -1;
        if (out == null)
            out = System.out;
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        if (verbose)
            all.add(0, "-verbose");
        return javac.run(null, out, out, all.toArray(new String[all.size()]));
    }
}
