/*
 * Shared by the console and file writers, which each supply their own PrintWriter and reuse this
 * layout.
 */
package com.callazo.green.core.data.audit;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for the plain text formatting of an audit log entry.
 */
public class AuditWriter
{

    public void writeToConsumer(PrintWriter outWriter, Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException
    {
        StringBuffer buf = new StringBuffer(100);

        // The header joins the date, operator, quoted display name, path in parentheses, optional
        // [continued] marker, summary and reason with three spaces; null strings print as "null".
        buf.append(dateStamp.toString());
        buf.append("   ");
        buf.append(operator);
        buf.append("   \"");
        buf.append(displayName);
        buf.append("\" (");
        buf.append(fullPath);
        buf.append(")   ");

        if (contd)
        {
            buf.append("[continued] ");
        }

        buf.append(summary);
        buf.append("   ");
        buf.append(changeReason);
        outWriter.println(buf.toString());

        // Each element of changeDetails is cast to String and printed on its own line after five
        // spaces.
        Iterator it = changeDetails.iterator();
        while (it.hasNext())
        {
            String s = (String) it.next();
            writeDetailEntry(outWriter, s);
        }

        outWriter.flush();
    }
    private static void writeDetailEntry(PrintWriter log, String s)
    {
        log.print("     ");
        log.print(s);
        log.println();
    }
}
