/*
 * Writes the audit database as XML into a writer supplied by the caller, inside a data session
 * opened for this call and set to CONTEXT_NORULE. CoreXml.writeAuditXml creates that writer with
 * the DATABASE header already written and closes it afterwards.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;

public final class AuditXmlWriter
{
    private static final CJTrace trace = new CJTrace(AuditXmlWriter.class);
    /**
     * This class does not close the writer; CoreXml.finishForXml does.
     */
    private XmlPrintWriter out;
    private int indent;

    public AuditXmlWriter(XmlPrintWriter out, int indent)
    {
        this.out = out;
        this.indent = indent;
    }
    
    public void write()
    {
        CoreDataSession session = null;
        try
        {
            // The session is opened before the export and closed in the finally block whether or
            // not toXml throws.
            session = CoreDataSession.open();
            session.setContext(CoreDataSession.CONTEXT_NORULE);
            CoreDatabaseServer.getAuditDB().toXml(out, indent);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Unexpected exception while writing events to XML: ", e);
            // Both database exception types are logged and rethrown unchecked, with the original
            // exception's text as the message.
            throw new CJRuntimeException(e.toString());
        }
        catch (DatabaseException e)
        {
            if (trace.general)
                trace.error("Unexpected exception while writing events to XML: ", e);
            throw new CJRuntimeException(e.toString());
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }
}
