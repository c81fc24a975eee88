/*
 * Converts CoreTrendRecord objects to and from SOAP XML using five member elements. The
 * constructor fills the two maps from CoreSerializer, which map each element name to its XSD type
 * and to the setter that receives the parsed value. When reading, onStartElement creates a fresh
 * record, and the inherited child handling then fills it field by field through reflection.
 * serialize writes timestamp, sequenceNumber, valueType, rawValue and statusFlags in that order.
 */
package com.callazo.green.core.soap;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.XMLType;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.SerializationContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Used specifically for serializing the trend requests
 */
public class CoreTrendSerializer extends CoreSerializer 
{
    /**
     * These names serve both as XML element local names and as keys into both maps, so a rename
     * changes the wire format.
     */
    public static final String SEQUENCENUMBER = "sequenceNumber";
    public static final String TIMESTAMP = "timestamp";
    public static final String VALUETYPE = "valueType";
    public static final String DATAVALUE = "rawValue";
    public static final String STATUSFLAGS = "statusFlags";

    public CoreTrendSerializer () {
        //setup the serializer... register targets for the different methods
        typesByMemberName.put (SEQUENCENUMBER, Constants.XSD_INT);
        typesByMemberName.put (TIMESTAMP, Constants.XSD_DATETIME);
        typesByMemberName.put (VALUETYPE, Constants.XSD_INT);
        typesByMemberName.put (DATAVALUE, Constants.XSD_STRING);
        typesByMemberName.put (STATUSFLAGS, Constants.XSD_INT);

        // These setters are found by reflection on the record, matched by name and by the type of
        // the parsed value.
        setMethodNameByMemberName.put (SEQUENCENUMBER, "setSequenceNumber");
        setMethodNameByMemberName.put (TIMESTAMP, "setTimestamp");
        setMethodNameByMemberName.put (VALUETYPE, "setValueType");
        setMethodNameByMemberName.put (DATAVALUE, "setRawValue");
        setMethodNameByMemberName.put (STATUSFLAGS, "setStatusFlags");
    }

    public void serialize(QName name,
                          Attributes attributes,
                          Object value,
                          SerializationContext context)
            throws IOException
    {
        // Only CoreTrendRecord instances can be written; any other type ends serialization with an
        // IOException.
        if (!(value instanceof CoreTrendRecord))
        {
            throw new IOException("Can't serialize a " + value.getClass().getName() +
                    " with a CoreTrendRecordSerializer.");
        }

        CoreTrendRecord trendRecord = (CoreTrendRecord) value;

        context.startElement(name, attributes);

        // The timestamp is written with an explicit xsd:dateTime type, while the other members are
        // written with the single-value form of serialize.
        context.serialize(new QName("", TIMESTAMP), null,
                trendRecord.getTimestamp(), XMLType.XSD_DATETIME, false, Boolean.TRUE);

        context.serialize(new QName("", SEQUENCENUMBER), null,
                new Long(trendRecord.getSequenceNumber()));

        context.serialize(new QName("", VALUETYPE), null,
                new Integer(trendRecord.getValueType()));

        context.serialize(new QName("", DATAVALUE), null,
                trendRecord.getRawValue());

        context.serialize(new QName("", STATUSFLAGS), null,
                new Integer(trendRecord.getStatusFlags()));

        context.endElement();
    }

    public void onStartElement(String namespace,
                               String localName,
                               String prefix,
                               Attributes attributes,
                               DeserializationContext context)
            throws SAXException {
        // The record has to exist before the parent call, because each child element registers a
        // setter target on this value object; a new instance per element keeps fields from one
        // record out of the next.
        value = new CoreTrendRecord ();
        super.onStartElement (namespace, localName,
                prefix, attributes, context);
    }
}
