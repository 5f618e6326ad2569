// Stand-in for the toolkit's pluggable API: a jar under ToolkitDirs.API with level flags.
package com.sun.kvem.environment;

import java.io.File;

public class PluggableAPI {
    private final File file;
    private final Level level;

    public PluggableAPI(File file, int flags) {
        this.file = file;
        this.level = new Level(flags);
    }

    public File getFile() {
        return file;
    }

    public Level getLevel() {
        return level;
    }

    public static class Level {
        private final int flags;

        Level(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }
}
