// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

public class WriteParams {
    /** The stand-in writes one file type only, so the type asked for is not kept. */
    public WriteParams(short fileType) {
    }
}
