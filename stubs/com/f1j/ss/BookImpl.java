// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

/** The book class the library hands out; the project casts to it for cell formats. */
public class BookImpl extends Book {
}
