// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.calc;

import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.ss.Sheet;

/** The concrete function context; field c is the sheet whose cell is being calculated. */
public class u extends FuncContext {
    public Sheet c;

    public u(Sheet sheet, Value[] arguments) {
        c = sheet;
        args = arguments;
    }
}
