package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.core.ui.UIReportRunner;

import java.io.File;
import java.io.IOException;

/**
 * Writes a laid-out report to a file in one format, chosen by the file extension UIReportRunner
 * names: pdf, html, xls, csv, and mht, the HTML page as a MIME archive (the form e-mail attaches
 * and the shell's report command names).
 */
public abstract class ReportWriter
{
    public abstract void write(ReportTable table, File file) throws IOException;

    public static ReportWriter forExtension(String extension) throws CJException
    {
        // Matching ignores case, so "PDF" picks the PDF writer. A null extension is not
        // dereferenced and reaches the exception below.
        String ext = extension == null ? "" : extension.toLowerCase();
        if (ext.equals(UIReportRunner.PDF_EXT))
            return new PdfReportWriter();
        // "htm" is accepted as well as HTML_EXT. mht uses the same writer with its archive flag
        // set.
        if (ext.equals(UIReportRunner.HTML_EXT) || ext.equals("htm"))
            return new HtmlReportWriter(false);
        if (ext.equals(UIReportRunner.MHT_EXT))
            return new HtmlReportWriter(true);
        if (ext.equals(UIReportRunner.XLS_EXT))
            return new XlsReportWriter();
        if (ext.equals(UIReportRunner.CSV_EXT))
            return new CsvReportWriter();
        throw new CJException("Unknown report format \"" + extension + "\"; the formats are pdf, html, xls and csv");
    }

    /** The cells of a row as many as the headers, a heading's label first. */
    protected static String cell(ReportTable.Row row, int i)
    {
        // A missing or null cell reads as "". For example, a row with 2 cells under 3 headers
        // gives "" for index 2.
        return i < row.cells.size() && row.cells.get(i) != null ? row.cells.get(i) : "";
    }
}
