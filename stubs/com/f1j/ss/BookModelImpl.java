// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

import com.f1j.util.F1Exception;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** A book without a view. read() loads the stand-in's file type: tab-separated entries, one row a line. */
public class BookModelImpl implements BookModel {
    private BookImpl book = new BookImpl();

    public Book getBook() { return book; }

    public void read(String fileName, ReadParams params) throws F1Exception, IOException {
        BookImpl loaded = new BookImpl();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            Sheet sheet = loaded.getSheet(0);
            String line;
            for (int row = 0; (line = in.readLine()) != null; row++) {
                String[] cells = line.split("\t", -1);
                for (int col = 0; col < cells.length; col++)
                    if (cells[col].length() > 0 && !cells[col].startsWith("=")) sheet.setEntry(row, col, cells[col]);
                for (int col = 0; col < cells.length; col++)
                    if (cells[col].startsWith("=")) sheet.formulas.put(Sheet.key(row, col), cells[col].substring(1));
            }
            loaded.recalc();
        } finally {
            in.close();
        }
        book = loaded;
    }
}
