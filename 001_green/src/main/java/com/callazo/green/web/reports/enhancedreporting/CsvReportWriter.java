package com.callazo.green.web.reports.enhancedreporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Comma-separated values (RFC 4180): the header line, then one line a row; a heading row puts its
 * label in the first field.
 */
public class CsvReportWriter extends ReportWriter
{
    public void write(ReportTable table, File file) throws IOException
    {
        // UTF-8 whatever the platform default, so non-ASCII labels are written as they are.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try
        {
            line(out, table.headers);
            for (ReportTable.Row row : table.rows)
                line(out, row.cells);
        }
        finally
        {
            out.close();
        }
    }

    private static void line(PrintWriter out, List<String> cells)
    {
        for (int i = 0; i < cells.size(); i++)
        {
            if (i > 0)
                out.print(',');
            // A null cell is written as an empty field.
            String cell = cells.get(i) == null ? "" : cells.get(i);
            // Only cells with a comma, quote or line break are quoted, and inner quotes are
            // doubled: a"b becomes "a""b".
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0)
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            out.print(cell);
        }
        // Every line ends in CRLF, the last one too.
        out.print("\r\n");
    }
}
