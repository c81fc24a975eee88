// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

import com.f1j.util.F1Exception;

import java.io.IOException;

public interface BookModel {
    Book getBook();

    void read(String fileName, ReadParams params) throws F1Exception, IOException;
}
