// Stand-in for the toolkit's suite check failure: what is wrong with a MIDlet suite's JAD,
// manifest or jar, and the detail (the attribute, file or values concerned).
package com.sun.kvem.midletsuite;

public class InvalidJadException extends Exception {
    private final String extraData;

    public InvalidJadException(String reason, String extraData) {
        super(reason);
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }

    public String toString() {
        return getMessage();
    }
}
