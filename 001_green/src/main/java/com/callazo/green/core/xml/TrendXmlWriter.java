/*
 * Writes every trend's metadata as XML. A no-rule session is opened, all MetaDataObjects are
 * fetched from TrendRecordManager, and each one writes itself using the writer, that session and
 * the indent. The session is closed in finally. Database failures when opening the session, and
 * failures when loading the metadata, both end as CJRuntimeException.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;

import java.util.Iterator;
import java.util.List;

public final class TrendXmlWriter {
    private static final CJTrace trace = new CJTrace(TrendXmlWriter.class);
    
    private XmlPrintWriter out;
    private int indent;
    
    public TrendXmlWriter(final XmlPrintWriter out, final int indent)
    {
        this.out = out;
        this.indent = indent;
    }
    
    public void write()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();    //new core data session
            session.setContext(CoreDataSession.CONTEXT_NORULE);
            writeTrends(session);                //write the trends out as XML

        }
        catch (CoreDatabaseException e)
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
     * Write the trends out as XML
     */
    private void writeTrends(final CoreDataSession session)
    {
        if(trace.verbose) trace.info("Entering writeTrends() method ");
        
        List metadata = null;
        try
        {
            metadata = TrendRecordManager.getAllMetaData();
        }
        catch (TrendRecordManagerException e)
        {
            // The failure is wrapped here because write() catches only CoreDatabaseException; the
            // finally in write() still closes the session.
            throw new CJRuntimeException(e.toString());
        }

        if (trace.detail) trace.info("Writing the Trends to XML");
        
        // A null list writes nothing.
        if (metadata != null)
        {
            for(Iterator it = metadata.iterator();it.hasNext();)
            {
                ((MetaDataObject)it.next()).toXml(this.out, session, this.indent);
            }
        }

        if(trace.verbose) trace.info("Exiting writeTrends() method ");
    }
}
