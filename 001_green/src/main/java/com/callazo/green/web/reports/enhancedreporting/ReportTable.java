package com.callazo.green.web.reports.enhancedreporting;

import java.util.ArrayList;
import java.util.List;

/**
 * A laid-out report as the writers take it: a title, the column headers and the rows. A heading
 * row (a group or a tree level) holds one cell, its label; level is how deep a row is indented.
 */
public class ReportTable
{
    public final String title;
    public final List<String> headers;
    /**
     * Rows keep the order they were added in, and the writers emit them in that order.
     */
    public final List<Row> rows = new ArrayList<Row>();

    public ReportTable(String title, List<String> headers)
    {
        this.title = title;
        this.headers = headers;
    }

    /**
     * The cells list is stored as given, not copied. A normal row is meant to line up with
     * headers; writers pad short rows with "".
     */
    public void addRow(int level, List<String> cells)
    {
        rows.add(new Row(level, false, cells));
    }

    /**
     * A heading row always holds exactly one cell, its label.
     */
    public void addHeading(int level, String label)
    {
        List<String> cells = new ArrayList<String>();
        cells.add(label);
        rows.add(new Row(level, true, cells));
    }

    public static class Row
    {
        public final int level;
        public final boolean heading;
        public final List<String> cells;

        Row(int level, boolean heading, List<String> cells)
        {
            this.level = level;
            this.heading = heading;
            this.cells = cells;
        }
    }
}
