// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.swing.designer;

import com.f1j.swing.JBook;

/** One open book window of the designer; the project reaches its JBook through aa() by reflection. */
public class kf {
    private final JBook jbook;

    kf(JBook jbook) {
        this.jbook = jbook;
    }

    private JBook aa() { return jbook; }
}
