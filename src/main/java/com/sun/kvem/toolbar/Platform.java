package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

/**
 * A platform in the Platform selector: shown by its display name, equal by name.
 */
public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return ToolkitResources.getString(name);
    }

    public boolean equals(Object o) {
        return o instanceof Platform && name.equals(((Platform) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
