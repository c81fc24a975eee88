/*
 * Echoes audit entries to standard error in the shared plain-text layout, and does so only when
 * the product runs as a developer build.
 */
package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class AuditConsoleWriter extends AuditWriter implements IAuditLog
{
    private PrintWriter devWriter = new PrintWriter(System.err);
    private final static CJTrace trace = new CJTrace(AuditConsoleWriter.class);

    /**
     * Returns null when CJProduct.isDeveloper() is false, so callers must check the result; each
     * call builds a new writer.
     */
    public static IAuditLog getConsoleAuditLog()
   {
      AuditConsoleWriter consoleLog = null;
      if (CJProduct.isDeveloper())
      {
         consoleLog = new AuditConsoleWriter();
         if (trace.detail) trace.info("Console auditing enabled");
      }

      return consoleLog;
   }

    public void stop()
    {
    }

    /**
     * Writes to System.err, which AuditWriter flushes after every entry; stop has nothing to
     * release.
     */
    public void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException
    {
        super.writeToConsumer(devWriter,dateStamp,operator,fullPath,displayName,contd,summary,changeDetails,changeReason);
    }

}
