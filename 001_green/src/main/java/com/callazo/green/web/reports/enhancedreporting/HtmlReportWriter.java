package com.callazo.green.web.reports.enhancedreporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * An HTML page holding the report's table; a heading row spans the columns, rows are indented by
 * level. As an archive (.mht) the page is the single part of a MIME document, in 7-bit text.
 */
public class HtmlReportWriter extends ReportWriter
{
    private final boolean archive;

    public HtmlReportWriter(boolean archive)
    {
        this.archive = archive;
    }

    public void write(ReportTable table, File file) throws IOException
    {
        // US-ASCII, so the archive's 7bit encoding holds; escape() has already turned every
        // character above 126 into a reference.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.US_ASCII));
        try
        {
            if (archive)
                out.print("MIME-Version: 1.0\r\nContent-Type: text/html; charset=\"us-ascii\"\r\nContent-Transfer-Encoding: 7bit\r\n\r\n");
            out.println("<html><head><meta charset=\"us-ascii\"><title>" + escape(table.title) + "</title></head><body>");
            out.println("<h1>" + escape(table.title) + "</h1>");
            out.println("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">");
            out.print("<tr>");
            for (String header : table.headers)
                out.print("<th>" + escape(header) + "</th>");
            out.println("</tr>");
            for (ReportTable.Row row : table.rows)
            {
                // Level 0 gives 3px, and each level adds 16px: level 2 is 35px.
                String indent = " style=\"padding-left:" + (3 + 16 * row.level) + "px\"";
                out.print("<tr>");
                if (row.heading)
                    out.print("<th align=\"left\" colspan=\"" + Math.max(1, table.headers.size()) + "\"" + indent + ">" + escape(cell(row, 0)) + "</th>");
                else
                    for (int i = 0; i < table.headers.size(); i++)
                        out.print("<td" + (i == 0 ? indent : "") + ">" + escape(cell(row, i)) + "</td>");
                out.println("</tr>");
            }
            out.println("</table></body></html>");
        }
        finally
        {
            out.close();
        }
    }

    /** Markup characters escaped, and anything past ASCII as a character reference. */
    private static String escape(String text)
    {
        StringBuilder sb = new StringBuilder();
        // Null text is written as empty.
        for (int i = 0; text != null && i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '&')
                sb.append("&amp;");
            else if (c == '"')
                sb.append("&quot;");
            else if (c > 126)
                sb.append("&#").append((int) c).append(';');
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
