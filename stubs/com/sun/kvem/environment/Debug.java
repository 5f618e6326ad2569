// Stand-in for the toolkit's debug log: prints to System.err up to the level that the
// kvem.debug.level system property sets (0, nothing, by default).
package com.sun.kvem.environment;

import java.text.MessageFormat;

public class Debug {
    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug create(Class c) {
        return new Debug(c.getName());
    }

    public boolean level(int level) {
        return Integer.getInteger("kvem.debug.level", 0).intValue() >= level;
    }

    public void println(int level, String pattern, Object... args) {
        if (level(level))
            System.err.println(name + ": " + (args.length == 0 ? pattern : MessageFormat.format(pattern, args)));
    }

    public void exception(int level, Throwable t) {
        if (level(level))
            t.printStackTrace();
    }

    public void warning(String message) {
        System.err.println(name + " warning: " + message);
    }
}
