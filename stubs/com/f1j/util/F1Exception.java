// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.util;

/** Unchecked: the project calls the throwing members both inside and outside try blocks. */
public class F1Exception extends RuntimeException {
    private final int error;

    public F1Exception(short error) {
        this(error, "error " + error);
    }

    public F1Exception(int error, String message) {
        super(message);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
