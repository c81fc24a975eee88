/*
 * Defines a fixed set of named columns that read, and for a few also write, string values of CCN
 * points, schedule points and alarms. Each column is a single anonymous instance of one of two
 * nested abstract bases. Point columns carry get and set accessors for both ordinary and schedule
 * points, while alarm columns only read from an alarm together with its table. Every column
 * carries a name, returned by toString, and a flag exposed through dataIsKey. A write that a
 * column does not allow throws UnsupportedOperationException.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJIO;

/**
 * Provides column types for CCN objects.
 *
 */
public abstract class CcnColumn
{
    /**
     * Prefix for keys built by INDEXED_TEXT; an indexed text number of 12 yields
     * "ccn_indexed_text_12".
     */
    public static final String INDEXED_TEXT_KEY_BASE = "ccn_indexed_text_";

    /**
     * Writable on ordinary points but read-only on schedule points.
     */
    public static CcnColumn DESCRIPTION = new PointColumn("DESCRIPTION", false)
    {
        @Override
        String getData(CcnPoint point) throws Exception
        {
            return point.getDescription();
        }

        @Override
        void setData(final CcnPoint point, final String value) throws Exception
        {
            point.setDescription(value);
        }

        @Override
        String getScheduleData(final CcnSchedulePoint point) throws Exception
        {
            return point.getDescription();
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set desciption on a CCN Schedule table.");
        }
    };

    /**
     * The only column whose value can be written on both ordinary and schedule points.
     */
    public static CcnColumn VALUE = new PointColumn("VALUE", false)
    {
        @Override
        String getData(final CcnPoint point) throws Exception
        {
            return point.getValue();
        }

        @Override
        void setData(final CcnPoint point, final String value) throws Exception
        {
            point.setValue(value);
        }


        @Override
        String getScheduleData(final CcnSchedulePoint point) throws Exception
        {
            return point.getValue();
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            point.setValue(value);
        }
    };

    public static CcnColumn UNITS = new PointColumn("UNITS", true)
    {
        @Override
        String getData(final CcnPoint point) throws Exception
        {
            // The raw integer unit code is resolved through CcnUnits, and the negation of the
            // point's isSystemMetric flag is passed to getDisplayNameKey, so a non-metric point
            // asks with true and a metric one with false.
            final int unit = point.getUnits();
            final CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(!point.isSystemMetric());
        }

        @Override
        void setData(final CcnPoint point, final String value)
        {
            throw new UnsupportedOperationException("Cannot set units on a CCN table.");
        }

        @Override
        String getScheduleData(final CcnSchedulePoint point) throws Exception
        {
            final int unit = point.getUnits();
            final CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(!point.isSystemMetric());
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set units on a CCN Schedule table.");
        }
    };

    public static CcnColumn STATUS = new PointColumn("STATUS", true)
    {
        @Override
        String getData(final CcnPoint point)
        {
            return point.getStatus();
        }

        @Override
        void setData(final CcnPoint point, final String value)
        {
            throw new UnsupportedOperationException("Cannot set status on a CCN table.");
        }

        // Schedule points have no status here, so an empty string is returned rather than reading
        // the point.
        @Override
        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return "";
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set status on a CCN Schedule table.");
        }
    };

    public static CcnColumn FORCE_LEVEL = new PointColumn("FORCE_LEVEL", true)
    {
        @Override
        String getData(final CcnPoint point)
        {
            return String.valueOf(point.getForceLevel());
        }

        @Override
        void setData(final CcnPoint point, final String value)
        {
            throw new UnsupportedOperationException("Cannot set force level on a CCN table.");
        }

        // A constant "-1" is returned for schedule points instead of a value read from the point.
        @Override
        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return "-1";
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set force level on a CCN Schedule table.");
        }
    };

    public static CcnColumn NAME = new PointColumn("NAME", false)
    {
        @Override
        String getData(final CcnPoint point) throws Exception
        {
            return point.getName();
        }

        @Override
        void setData(final CcnPoint point, final String value)
        {
            throw new UnsupportedOperationException("Cannot set name on a CCN table.");

        }

        @Override
        String getScheduleData(final CcnSchedulePoint point) throws Exception
        {
            return point.getName();
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set name on a CCN Schedule table.");
        }
    };


    public static CcnColumn URL = new PointColumn("URL", false)
    {
        @Override
        String getData(final CcnPoint point) throws Exception
        {
            return point.getUrl();
        }

        @Override
        void setData(final CcnPoint point, final String value)
        {
            throw new UnsupportedOperationException("Cannot set name on a CCN table.");
        }


        // Schedule points expose no URL here, so the column yields an empty string.
        @Override
        String getScheduleData(final CcnSchedulePoint point) throws Exception
        {
            return "";
        }

        @Override
        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set url on a CCN Schedule table.");
        }
    };


    /**
     * Alarm columns are read-only; each one implements only getData, from the alarm and the table
     * it came from.
     */
    public static CcnColumn DEVICE_NAME = new AlarmColumn("DEVICE_NAME", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return alarm.getDeviceName();
        }
    };

    /**
     * BUS and ELEMENT read their values from the table, not from the alarm itself.
     */
    public static CcnColumn BUS = new AlarmColumn("BUS", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(table.getBus());
        }
    };

    public static CcnColumn ELEMENT = new AlarmColumn("ELEMENT", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(table.getElement());
        }
    };

    public static CcnColumn TYPE = new AlarmColumn("TYPE", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            final CcnAlarmType type;
            // The return flag is tested first, so a return alarm is RETURN whatever its type code;
            // otherwise code 0 gives ALARM and any other code, such as 1, gives ALERT.
            if (alarm.isReturn())
            {
                type = CcnAlarmType.RETURN;
            }
            else if (alarm.getAlarmType() == 0)
            {
                type = CcnAlarmType.ALARM;
            }
            else
            {
                type = CcnAlarmType.ALERT;
            }
            return type.toString();
        }
    };

    public static CcnColumn LEVEL = new AlarmColumn("LEVEL", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table) throws Exception
        {
            // Any exception raised by the level lookup for an unexpected number propagates to the
            // caller through the declared throws Exception.
            final CcnAlarmLevel level = CcnAlarmLevel.getLevelByNum(alarm.getAlarmLevel());
            return level.toString();
        }
    };

    public static CcnColumn SOURCE = new AlarmColumn("SOURCE", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table) throws Exception
        {
            // Source number 6 gives the CONTROLLOOP constant; a number outside 0 to 7 makes the
            // lookup throw IndexOutOfBoundsException, which propagates to the caller.
            final CcnAlarmSource source = CcnAlarmSource.getSourceByNum(alarm.getAlarmSource());
            return source.toString();
        }
    };

    public static CcnColumn TIME = new AlarmColumn("TIME", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(alarm.getTime());
        }
    };

    public static CcnColumn DATE = new AlarmColumn("DATE", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(alarm.getDate());
        }
    };

    public static CcnColumn CUSTOM_TEXT = new AlarmColumn("CUSTOM_TEXT", false)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            // An empty custom text yields null, so callers get no value instead of an empty
            // string.
            if (alarm.getCustomText().length() == 0)
            {
                return null;
            }
            String text = alarm.getCustomText();
            // Single quotes become '' and opening braces become '{', matching MessageFormat
            // quoting. Escaping runs before the placeholder substitution so that the {0}..{3}
            // inserted next stay unescaped.
            text = CJIO.escape(text, new char[]{'\'','{'}, new String[]{"''", "'{'"}, false);
            // "#n" markers for n = 1 to 4 become zero-based placeholders, so "Temp #1 is 'high'"
            // ends as "Temp {0} is ''high''"; because "#10" contains "#1", it becomes "{0}0".
            text = text.replaceAll("#1", "{0}");
            text = text.replaceAll("#2", "{1}");
            text = text.replaceAll("#3", "{2}");
            text = text.replaceAll("#4", "{3}");
            return text;
        }
    };

    public static CcnColumn INDEXED_TEXT = new AlarmColumn("INDEXED_TEXT", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            // An index of 0 means the alarm has no indexed text and yields null; any other index,
            // such as 5, gives "ccn_indexed_text_5".
            final int idx = alarm.getIndexedText();
            if (idx != 0)
            {
                return INDEXED_TEXT_KEY_BASE + String.valueOf(idx);
            }
            return null;
        }
    };

    public static CcnColumn ALARM_VALUE = new AlarmColumn("ALARM_VALUE", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(alarm.getValue());
        }
    };

    public static CcnColumn ALARM_LIMIT = new AlarmColumn("ALARM_LIMIT", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return String.valueOf(alarm.getExceededLimit());
        }
    };

    public static CcnColumn ALARM_VARIABLE = new AlarmColumn("ALARM_VARIABLE", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return alarm.getVariableName();
        }
    };

    public static CcnColumn ALARM_TABLE_NAME = new AlarmColumn("ALARM_TABLE_NAME", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table)
        {
            return alarm.getTableName();
        }
    };

    public static CcnColumn ALARM_UNITS = new AlarmColumn("ALARM_UNITS", true)
    {
        String getData(final CcnAlarm alarm, final CcnTable table) throws Exception
        {
            // Unlike the point UNITS column, getDisplayNameKey here is always called with true
            // rather than a value taken from a metric flag.
            final int unit = alarm.getUnits();
            final CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(true);
        }
    };

    /**
     * Column name, returned by toString.
     */
    private String name;
    /**
     * Flag supplied by each column at construction and reported by dataIsKey.
     */
    private boolean isKey;

    /**
     * Private, so only classes nested inside CcnColumn can extend it, which limits the column set
     * to the instances declared here.
     */
    private CcnColumn(final String n, boolean key)
    {
        name = n;
        isKey = key;
    }

    public String toString()
    {
        return name;
    }

    public boolean dataIsKey()
    {
        return isKey;
    }

    /**
     * Base for columns that read and write points; its accessors are package-private, so only code
     * in this package can call them.
     */
    abstract static class PointColumn extends CcnColumn
    {
        public PointColumn(final String n, final boolean key)
        {
            super(n, key);
        }

        abstract String getData(final CcnPoint point) throws Exception;

        abstract void setData(final CcnPoint point, final String value) throws Exception;

        abstract String getScheduleData(final CcnSchedulePoint point) throws Exception;

        abstract void setScheduleData(final CcnSchedulePoint point, final String value) throws Exception;
    }

    /**
     * Base for alarm columns; getData receives the table as well because BUS and ELEMENT read bus
     * and element from it.
     */
    abstract static class AlarmColumn extends CcnColumn
    {
        public AlarmColumn(final String n, final boolean key)
        {
            super(n, key);
        }

        abstract String getData(final CcnAlarm alarm, final CcnTable table) throws Exception;
    }

}
