package com.callazo.green.web.reports.enhancedreporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * An Excel workbook (.xls): one sheet with the title, the header row and a spreadsheet row a
 * report row; a heading row's label goes in its first cell, cells are indented by level.
 */
public class XlsReportWriter extends ReportWriter
{
    /**
     * Sheet layout: row 0 holds the title, row 1 the headers, and report rows start at row 2.
     */
    public void write(ReportTable table, File file) throws IOException
    {
        HSSFWorkbook book = new HSSFWorkbook();
        try
        {
            Sheet sheet = book.createSheet("Report");
            sheet.createRow(0).createCell(0).setCellValue(table.title);
            Row headerRow = sheet.createRow(1);
            for (int i = 0; i < table.headers.size(); i++)
                headerRow.createCell(i).setCellValue(table.headers.get(i));
            int r = 2;
            for (ReportTable.Row row : table.rows)
            {
                Row sheetRow = sheet.createRow(r++);
                // A heading writes only its label cell. Other rows write exactly as many cells as
                // there are headers, so extra cells in a row are dropped.
                int cells = row.heading ? 1 : table.headers.size();
                for (int i = 0; i < cells; i++)
                {
                    String value = cell(row, i);
                    // Only the first cell shows the level, as four spaces per level. For example,
                    // level 2 prefixes 8 spaces.
                    if (i == 0 && row.level > 0)
                        value = indent(row.level) + value;
                    sheetRow.createCell(i).setCellValue(value);
                }
            }
            // The workbook is built in memory before the file is opened, so a failure while
            // building leaves the file untouched.
            OutputStream out = new FileOutputStream(file);
            try
            {
                book.write(out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            // Runs even when writing fails, so the workbook is always closed.
            book.close();
        }
    }

    private static String indent(int level)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++)
            sb.append("    ");
        return sb.toString();
    }
}
