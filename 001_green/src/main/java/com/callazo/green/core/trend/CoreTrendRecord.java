package com.callazo.green.core.trend;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;

/**
 * This class is used to represent a single trend record.  A trend log can consist of multiple DATUM_TYPEs, each with
 * its own raw value string.
 */
public final class CoreTrendRecord
{
    private final static CJTrace trace = new CJTrace(CoreTrendRecord.class);

    /**
     * This DATUM TYPE value indicates the datum represents a log status value, stored as a string.
     */
    public static final int DATUM_TYPE_LOG_STATUS = 0;
    /**
     * This DATUM TYPE value indicates the datum represents a boolean value, stored as a string.
     */
    public static final int DATUM_TYPE_BOOLEAN = 1;
    /**
     * This DATUM TYPE value indicates the datum represents a floating point REAL value, stored as a string.
     */
    public static final int DATUM_TYPE_REAL = 2;
    /**
     * This DATUM TYPE value indicates the datum represents an enum value, stored as a string.
     */
    public static final int DATUM_TYPE_ENUM = 3;
    /**
     * This DATUM TYPE value indicates the datum represents an unsigned int value, stored as a string.
     */
    public static final int DATUM_TYPE_UNS = 4;
    /**
     * This DATUM TYPE value indicates the datum represents a signed integer value, stored as a string.
     */
    public static final int DATUM_TYPE_INT = 5;
    /**
     * This DATUM TYPE value indicates the datum represents a bit string value, stored as a string.
     */
    public static final int DATUM_TYPE_BITSTR = 6;
    /**
     * This DATUM TYPE value indicates the datum represents a null value.
     */
    public static final int DATUM_TYPE_NULL = 7;
    /**
     * This DATUM TYPE value indicates the datum represents a failure value, stored as a string.
     */
    public static final int DATUM_TYPE_FAILURE = 8;

    /**
     * This DATUM TYPE value indicates the datum represents a log.timechange notification.
     */
    public static final int DATUM_TYPE_TIME_CHANGE = 9;
    /**
     * This DATUM TYPE value indicates the datum represents a value
     * of any type noted above.
     */
    public static final int DATUM_TYPE_ANY = 10;
    public static final int DATUM_TYPE_ALC_STATUS = 11;

    /**
     * These plain setters do not keep valueType and valueString consistent. Callers are expected
     * to set both, for example through setRawValue(int, String).
     */
    public void setRecordID(long recordID)
    {
        this.recordID = recordID;
    }

    public void setSequenceNumber(int seqNum)
    {
        this.sequenceNumber = seqNum;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setStatusFlags(int statusFlags)
    {
        this.statusFlags = statusFlags;
    }

    public void setTimestamp(Calendar cal)
    {
        timestamp = cal.getTime();
    }

    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }

    public void setRawValue(String valueString)
    {
        this.valueString = valueString;
    }


    public void setValueAsEnum(int value)
    {
        valueType = DATUM_TYPE_ENUM;
        valueString = Integer.toString(value);
    }

    /**
     * Float.toString output is parsed back by getValueAsReal and getValueAsDouble.
     */
    public void setValueAsReal(float value)
    {
        valueType = DATUM_TYPE_REAL;
        valueString = Float.toString(value);
    }

    public void setValueAsBoolean(boolean value)
    {
        valueType = DATUM_TYPE_BOOLEAN;
        valueString = value ? "true" : "false";
    }

    public void setValueAsLogStatus(int value)
    {
        valueType = DATUM_TYPE_LOG_STATUS;
        valueString = Integer.toString(value);
    }

    public void setValueAsUns(int value)
    {
        valueType = DATUM_TYPE_UNS;
        valueString = Integer.toString(value);
    }

    public void setValueAsInt(int value)
    {
        valueType = DATUM_TYPE_INT;
        valueString = Integer.toString(value);
    }

    public void setValueAsFailure(int value)
    {
        valueType = DATUM_TYPE_FAILURE;
        valueString = Integer.toString(value);
    }

    public void setValueAsTimeChange(float value) {
        this.valueType = DATUM_TYPE_TIME_CHANGE;
        this.valueString = Float.toString(value);
    }

    /**
     * Stores the literal "<null>", so the numeric getters return -1 and getValueAsBoolean returns
     * false.
     */
    public void setValueAsNull() {
        this.valueType = DATUM_TYPE_NULL;
        this.valueString = "<null>";
    }

    public void setValueAsAlcStatus(int value) {
        this.valueType = DATUM_TYPE_ALC_STATUS;
        this.valueString = Integer.toString(value);
    }

    public long getRecordID()
    {
        return recordID;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public int getValueType()
    {
        return valueType;
    }

    public int getStatusFlags()
    {
        return statusFlags;
    }

    /**
     * The numeric getters do not check valueType. Any text that is not a number, including a
     * boolean's "true", gives -1, which cannot be told apart from a stored -1.
     */
    public int getValueAsEnum()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public float getValueAsReal()
    {
        try
        {
            return Float.parseFloat(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Throws NullPointerException if no value has been set.
     */
    public boolean getValueAsBoolean()
    {
        return valueString.equals("true");
    }

    public int getValueAsLogStatus()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public int getValueAsUns()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public int getValueAsInt()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public int getValueAsFailure()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public float getValueAsTimeChange()
    {
        try
        {
            return Float.parseFloat(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public int getValueAsAlcStatus()
    {
        try
        {
            return Integer.parseInt(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Retrieve the value of this <code>CoreTrendRecord</code> as a double.
     * This is intended as a convenience for getting a value that may be any of several different numeric types.
     *
     * @return a primitive double that holds the value of this <code>CoreTrendRecord</code>, or -1 if it isn't numeric.
     */
    public double getValueAsDouble()
    {
        try
        {
            return Double.parseDouble(valueString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Log status, failure, time change, ANY and ALC status records are not data values.
     */
    public boolean getIsTypeData()
    {
        switch (this.valueType)
        {
            case DATUM_TYPE_BOOLEAN:
            case DATUM_TYPE_REAL:
            case DATUM_TYPE_ENUM:
            case DATUM_TYPE_UNS:
            case DATUM_TYPE_INT:
            case CoreTrendRecord.DATUM_TYPE_BITSTR:
            case CoreTrendRecord.DATUM_TYPE_NULL:
                return true;

            default:
                return false;
        }
    }

    public String getRawValue()
    {
        return valueString;
    }


    public void setRawValue(int valueType, String valueString)
    {
        this.valueType = valueType;
        this.valueString = valueString;
    }


    /**
     * Defaults to 0, while fromXml also sets it to 0 explicitly.
     */
    private long recordID;

    /**
     * This Holds the record sequence number.
     */
    private int sequenceNumber = -1;

    /**
     * This Holds the Trend datum Timestamp.
     */
    private Date timestamp;

    /**
     * This Holds the Trend Log datum type.
     */
    private int valueType;

    /**
     * This Holds the Trend Log Data in String Format.
     */
    private String valueString;

    /**
     * This Holds the trend record status and flags value.
     */
    private int statusFlags;


    public String toString()
    {
        return "[Timestamp :" + timestamp + ", SequenceNumber :" + sequenceNumber +
               ", ValueType :" + valueType + ", RawValue :" + valueString + ", StatusFlags :" + statusFlags + "]";
    }

    /**
     * Writes only the timestamp, type, value and flags. The record ID and sequence number are not
     * written, and fromXml resets them to 0. A null timestamp throws NullPointerException.
     */
    public void toXml(XmlPrintWriter out, int indent)
    {
        out.indent(indent);
        out.print("<TRENDDATA");
        out.writeXmlItem("timestamp", timestamp.getTime(), indent);
        out.writeXmlItem("recordType", valueType, indent);
        out.writeXmlItem("dataValue", valueString, indent);
        out.writeXmlItem("statusFlags", statusFlags, indent);
        out.println("/>");
    }

    /**
     * Any missing or malformed numeric attribute is rethrown unchecked as CJRuntimeException.
     * Fields already assigned before the failure keep their new values.
     */
    public void fromXml(Attributes atts)
    {
        try
        {
            recordID = 0;
            sequenceNumber = 0;
            String time = atts.getValue("timestamp");
            timestamp = new Date(Long.parseLong(time));
            String type = atts.getValue("recordType");
            valueType = Integer.parseInt(type);
            valueString = atts.getValue("dataValue");
            String flags = atts.getValue("statusFlags");
            statusFlags = Integer.parseInt(flags);
        }
        catch (NumberFormatException e)
        {
            if (trace.general)
                trace.error("Exception parsing xml data: ", e);
            throw new CJRuntimeException(e.getMessage());
        }
    }
}
