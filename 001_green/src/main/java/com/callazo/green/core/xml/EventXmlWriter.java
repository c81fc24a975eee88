/*
 * Exports event records and then reporting action records as XML to an XmlPrintWriter at a fixed
 * indent. write() opens a no-rule session that is used only for the event records. The event
 * database streams each record through a callback that writes it, and then every reporting action
 * record from CoreRARecordManager is written. The session is closed in finally, and any exception
 * from the event step is traced and rethrown as CJRuntimeException.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordException;
import com.callazo.green.core.repactions.CoreRARecordManager;

import java.util.List;

public final class EventXmlWriter
{
    private static final CJTrace trace = new CJTrace(EventXmlWriter.class);

    private XmlPrintWriter out;
    private int indent;

    public EventXmlWriter(XmlPrintWriter out, int indent)
    {
        this.out = out;
        this.indent = indent;
    }

    public void write()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            session.setContext(CoreDataSession.CONTEXT_NORULE);
            // The call order fixes the document order: all event records come before any reporting
            // action record.
            writeEventTable(session);
            writeReportingActionTable();
        }
        catch (Exception e)
        {
            if (trace.general)
                trace.error("Unexpected exception while writing events to XML: ", e);
            throw new CJRuntimeException(e.toString());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Write out the Events DB as XML
     * @throws Exception
     */
    private void writeEventTable(final CoreDataSession session) throws Exception
    {
        if(trace.verbose) trace.info("Entering writeEventTable() method ");

        // A freshly built EventFilter is passed, and the callback returns true for every record it
        // is given.
        CoreDatabaseServer.getEventDB().processEventRecords(new EventFilter(),new EventDB.EventRecordProcessor() {
            public boolean process(CoreEventRecord record)
            {
                // The session the anonymous class captures is the one write() opened; it is
                // declared final so that the callback can use it.
                record.toXml(out,session,indent);
                return true;
            }
        });
        if(trace.verbose) trace.info("Exiting writeEventTable() method ");
    }

    /**
     * Write out the Reporting Actions DB as XML
     *
     */
    public void writeReportingActionTable()
    {
        // Public, and usable without write(). A failure to load the records is only traced: the
        // list stays null and nothing is written, so this step never throws for that case.
        if(trace.verbose) trace.info("Entering writeReportingActionTable() method ");

        List raTable = null;
        try
        {
            raTable = CoreRARecordManager.getAllRAs();
        }
        catch (CoreRARecordException e)
        {
            if (trace.general) trace.error("Exception selecting RA Records "+e.toString());
        }

        if (trace.detail) trace.info("Writing the Reporting Action Records to XML");

        // A null list, from a failed load or from getAllRAs, produces no output.
        if (raTable != null)
        {
            for (int i=0; i < raTable.size(); i++)
            {
                ((CoreRARecord)raTable.get(i)).toXml(this.out, this.indent);
            }
        }

        if(trace.verbose) trace.info("Exiting writeReportingActionTable() method ");
    }
}
