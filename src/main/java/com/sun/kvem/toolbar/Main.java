package com.sun.kvem.toolbar;

/**
 * Starts the toolbar: no arguments open the main window; "-run [file.jad]" runs one JAD in the
 * emulator and exits with its result.
 */
public class Main {
    public static void main(String[] args) {
        if (args.length > 0 && "-run".equals(args[0]))
            System.exit(new MainWindow().run(args));
        new MainWindow().run();
    }
}
