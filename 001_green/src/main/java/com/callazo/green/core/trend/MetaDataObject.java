/*
 * Holds the stored description of one trend log: its id, source location, sample time bounds, data
 * type, protocol string, source property and sequence counters. The source is kept two ways: as a
 * full path, and as an equipment dbid plus a path relative to that equipment. This lets the log
 * still be found when one of them goes stale. fromXml fills the object from an imported element's
 * attributes, and toXml writes it back with its records from the trend database. getTrendLogObject
 * resolves the live node and, when the equipment lookup fails, re-anchors on the full path and
 * saves the change.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Date;

import org.xml.sax.Attributes;

public class MetaDataObject
{
    private static final CJTrace trace = new CJTrace(MetaDataObject.class);

    private int TID;
    private String trendLogSourcePath;
    private Date oldestSampleTime;
    private Date newestSampleTime;
    private int recordCount;
    private int dataType;
    private int lastSequenceNumber;
    private String protocolString;

    private String sourceProperty;
    /**
     * Together with relativePath this locates the source node: the equipment node is fetched by
     * this dbid and relativePath is evaluated from it.
     */
    private long equipmentDbid;
    private String relativePath;

    public void setTID(int TID)
    {
        this.TID = TID;
    }

    public void setTrendLogSourcePath(String trendLogSourcePath)
    {
        this.trendLogSourcePath = trendLogSourcePath;
    }

    public void setOldestSampleTime(Date oldestSampleTime)
    {
        this.oldestSampleTime = oldestSampleTime;
    }

    public void setNewestSampleTime(Date newestSampleTime)
    {
        this.newestSampleTime = newestSampleTime;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public void setLastSequenceNumber(int lastSequenceNumber)
    {
        this.lastSequenceNumber = lastSequenceNumber;
    }

    public void setProtocolString(String protocolString)
    {
        this.protocolString = protocolString;
    }

    public void setRecordCount(int recordCount)
    {
        this.recordCount = recordCount;
    }

    public void setSourceProperty(String strNewProp) {this.sourceProperty = strNewProp; }

    public void setEquipmentDbid(long lNewEquipDbid) {this.equipmentDbid = lNewEquipDbid; }

    public void setRelativePath(String strNewRelPath) {this.relativePath = strNewRelPath; }

    public int getTID()
    {
        return TID;
    }

    public String getTrendLogSourcePath()
    {
        return trendLogSourcePath;
    }

    public Date getOldestSampleTime()
    {
        return oldestSampleTime;
    }

    public Date getNewestSampleTime()
    {
        return newestSampleTime;
    }

    public int getDataType()
    {
        return dataType;
    }

    public int getLastSequenceNumber()
    {
        return lastSequenceNumber;
    }

    public String getProtocolString()
    {
        return protocolString;
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public String getSourceProperty() {return sourceProperty; }

    public long getEquipmentDbid() {return equipmentDbid; }

    public String getRelativePath() {return relativePath; }

    /**
     * Advances the counter before returning it, so starting from 0 the first call returns 1.
     */
    public int incrementAndGetLastSequenceNumber()
    {
        lastSequenceNumber++;
        return lastSequenceNumber;
    }

    public void decrementLastSequenceNumber()
    {
        lastSequenceNumber--;
    }

    public void toXml(XmlPrintWriter out, CoreDataSession session, int indent)
    {
        CoreNode sourceNode = null;

        try
        {
            // The source is resolved through equipment and relative path, not trendLogSourcePath,
            // so the exported sourcePath is the node's current full path.
            CoreNode equipment = session.getNode(new Long(equipmentDbid).longValue());
            sourceNode = equipment.evalToNode(relativePath);
        }
        catch(CJException e)
        {
            // Any CJException from the lookup drops this entry from the export with only a trace
            // message, and nothing is written to out.
            if(trace.general)
                trace.info("Invalid source for trends: "+ CJIO.traceToString(e));

            //Ignore these trends
            return;
        }

        out.indent(indent);
        out.print("<METADATA");
        out.writeXmlItem("sourcePath", sourceNode.getFullPath(), indent);
        // Times are written as milliseconds since the epoch, the same form fromXml parses back
        // into Date.
        out.writeXmlItem("oldestSampleTime", oldestSampleTime.getTime(), indent);
        out.writeXmlItem("newestSampleTime", newestSampleTime.getTime(), indent);
        out.writeXmlItem("dataType", dataType, indent);
        out.writeXmlItem("protocolString", protocolString, indent);
        out.writeXmlItem("sourceProperty",sourceProperty, indent);
        // After the opening tag, records are exported for the sequence span lastSequenceNumber -
        // recordCount to lastSequenceNumber, nested two columns deeper; with last 150 and 50
        // records that is 100 to 150.
        out.println(">");

        //export the trend records
        CoreDatabaseServer.getTrendDB().toXml(out, indent+2, TID, lastSequenceNumber-recordCount, lastSequenceNumber);

        out.indent(indent);
        out.println("</METADATA>");
    }

    /**
     * TID and both counters are reset to 0 because the element carries none of them.
     */
    public void fromXml(Attributes atts, CoreDataSession session)
    {
        try
        {
            TID = 0;
            recordCount = 0;
            lastSequenceNumber = 0;

            trendLogSourcePath = atts.getValue("sourcePath");

            // The full path is resolved from the root and then split into the owning equipment's
            // dbid and the path relative to it, so both locators agree at import.
            CoreNode sourceNode = session.getRoot().evalToNode(trendLogSourcePath);
            CoreNode equipmentNode = sourceNode.findMyEquipment();
            equipmentDbid = equipmentNode.getDbid();

            relativePath = sourceNode.getRelativePath(equipmentNode);

            String oldTime = atts.getValue("oldestSampleTime");
            oldestSampleTime = new Date(Long.parseLong(oldTime));

            String newTime = atts.getValue("newestSampleTime");
            newestSampleTime = new Date(Long.parseLong(newTime));

            String type = atts.getValue("dataType");
            dataType = Integer.parseInt(type);

            protocolString = atts.getValue("protocolString");
            sourceProperty = atts.getValue("sourceProperty");
        }
        catch(NumberFormatException e)
        {
            // A missing or non-numeric time or dataType also lands here, since parseLong and
            // parseInt throw NumberFormatException on null. Fields set before the failure keep
            // their new values, and the caller gets an unchecked CJRuntimeException.
            if(trace.general)
                trace.error("Exception parsing xml data: ", e);

            throw new CJRuntimeException(e.getMessage());
        }
        catch(CJException e)
        {
            if(trace.general)
                trace.error("Exception parsing xml data: ", e);
            throw new CJRuntimeException(e.toString());
        }
    }

    public CoreNode getTrendLogObject(CoreDataSession session) throws CoreExpressionException
    {
        try
        {
            CoreNode node = session.getNode(equipmentDbid).evalToNode(relativePath);

            // A resolved node of a non-trend type is reported as CoreExpressionException and does
            // not trigger the full-path fallback below.
            if(!TrendAdapter.isTrendNode(node))
                throw new CoreExpressionException("\"" + node + "\" is not a trend log object.");

            return node;
        }
        catch(CoreNotFoundException ex)
        {
            //equipment has been deleted or node has moved.

            try
            {
                // Fallback when the equipment or relative path no longer resolves: the stored full
                // source path is evaluated from the root instead.
                CoreNode node = session.getRoot().evalToNode(trendLogSourcePath);

                if(TrendAdapter.isTrendNode(node))
                {
                    //Update with the new metadata
                    CoreNode eqNode = node.findMyEquipment();
                    // Only the equipment dbid is changed; it is written through updateMetaData and
                    // committed at once so later lookups start from it.
                    setEquipmentDbid(eqNode.getDbid());
                    CoreDatabaseServer.getTrendDB().updateMetaData(this);
                    CoreDatabaseServer.getTrendDB().commit();

                    //return the newly updated path.
                    return node;
                }

                //else we have no idea where the original meta data is
            }
            catch(CJException e)
            {
                //The trend log object can't be found at the source path either; the original exception is thrown below
            }

            // Reached when the fallback node isn't a trend node or its lookup failed; the caller
            // gets the original not-found message with that exception as cause.
            throw new CoreExpressionException(ex.getMessage(), ex);
        }
    }
}
