package com.callazo.green.web.reports.enhancedreporting;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF document (OpenPDF): the title, then the table with its header repeated on every page; a
 * heading row spans the columns in bold, rows are indented by level.
 */
public class PdfReportWriter extends ReportWriter
{
    public void write(ReportTable table, File file) throws IOException
    {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14);
        Font boldFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
        Font normalFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
        // At least one column, because PdfPTable needs one and heading rows span this count.
        int columns = Math.max(1, table.headers.size());

        OutputStream out = new FileOutputStream(file);
        // A4 landscape, to give wide tables room.
        Document document = new Document(PageSize.A4.rotate());
        try
        {
            // The writer must be attached before open(), or nothing reaches the file.
            PdfWriter.getInstance(document, out);
            document.open();
            Paragraph title = new Paragraph(table.title, titleFont);
            title.setSpacingAfter(8);
            document.add(title);

            PdfPTable pdfTable = new PdfPTable(columns);
            pdfTable.setWidthPercentage(100);
            for (String header : table.headers)
                pdfTable.addCell(new PdfPCell(new Phrase(header, boldFont)));
            // The header row repeats on every page. With no headers, no row is marked.
            pdfTable.setHeaderRows(table.headers.isEmpty() ? 0 : 1);
            for (ReportTable.Row row : table.rows)
            {
                if (row.heading)
                {
                    PdfPCell cell = new PdfPCell(new Phrase(cell(row, 0), boldFont));
                    cell.setColspan(columns);
                    // Level 0 gives 2pt, and each level adds 12pt.
                    cell.setPaddingLeft(2 + 12 * row.level);
                    pdfTable.addCell(cell);
                    continue;
                }
                // Loops over columns rather than headers, so with no headers each row still fills
                // the single column.
                for (int i = 0; i < columns; i++)
                {
                    PdfPCell cell = new PdfPCell(new Phrase(cell(row, i), normalFont));
                    if (i == 0)
                        cell.setPaddingLeft(2 + 12 * row.level);
                    pdfTable.addCell(cell);
                }
            }
            document.add(pdfTable);
        }
        catch (DocumentException e)
        {
            // Layout failures surface as IOException, the only checked exception the method
            // declares.
            throw new IOException("Error laying out the PDF: " + e.getMessage(), e);
        }
        finally
        {
            // The document is closed only if open() was reached. The file stream is closed either
            // way.
            if (document.isOpen())
                document.close();
            out.close();
        }
    }
}
