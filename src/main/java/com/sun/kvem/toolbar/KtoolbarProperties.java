package com.sun.kvem.toolbar;

/**
 * The toolbar's properties, one instance for the whole program.
 */
public class KtoolbarProperties {
    private static final KtoolbarProperties instance = new KtoolbarProperties();

    private KtoolbarProperties() {
    }

    public static KtoolbarProperties getInstance() {
        return instance;
    }
}
