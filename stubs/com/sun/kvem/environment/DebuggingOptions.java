// Stand-in for the toolkit's emulator debugging options: only the memory monitor switch,
// which the emulator launch turns into a heap report in the console.
package com.sun.kvem.environment;

public class DebuggingOptions {
    private boolean memoryMonitor;

    public void setMemoryMonitor(boolean on) {
        memoryMonitor = on;
    }

    public boolean isMemoryMonitor() {
        return memoryMonitor;
    }
}
