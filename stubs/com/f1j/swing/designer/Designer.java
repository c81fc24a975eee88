// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.swing.designer;

import com.f1j.ss.BookModelImpl;
import com.f1j.ss.ReadParams;
import com.f1j.swing.JBook;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The designer window: one tab per open book (the files named as arguments, or one new book).
 * The project finds the running designer in the private static field p, and its books through
 * the private methods i() (count) and d(int) by reflection; the stand-in keeps those names.
 */
public class Designer extends JFrame {
    private static Designer p;

    private final List<kf> books = new ArrayList<kf>();
    private final JTabbedPane tabs = new JTabbedPane();

    private Designer(String[] files) {
        super("Formula One Designer (stand-in)");
        getContentPane().add(tabs, BorderLayout.CENTER);
        for (String file : files) {
            try {
                BookModelImpl model = new BookModelImpl();
                model.read(file, new ReadParams());
                open(new JBook(model.getBook()), file);
            } catch (Exception e) {
                System.err.println("Cannot open " + file + ": " + e);
            }
        }
        if (books.isEmpty()) open(new JBook(), "Book1");
        setSize(800, 500);
    }

    private void open(JBook jbook, String title) {
        books.add(new kf(jbook));
        tabs.addTab(title, new JScrollPane(jbook));
    }

    private int i() { return books.size(); }

    private kf d(int index) { return books.get(index); }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Designer designer = new Designer(args);
                designer.setVisible(true);
                p = designer;
            }
        });
    }
}
