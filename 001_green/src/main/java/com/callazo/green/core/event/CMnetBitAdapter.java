/*
 * Handles bit alarms, which are described by their event record rather than by a source node. The
 * record's alert id serves as the template name and the source name, and it is the key used to
 * look up a category in the latest alert properties. Templates are resolved under
 * #eventtemplates/bacnet; a missing template falls back to alert_auto, which is then recorded on
 * the event record. Every enable, critical and acknowledge read or write throws
 * UnsupportedOperationException, while the configurability methods return false. Designer notes
 * are always the placeholder, and no event values are produced.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class CMnetBitAdapter extends EventAdapter
{
    private static final CJTrace trace = new CJTrace(CMnetBitAdapter.class);

    protected CMnetBitAdapter(CoreDataSession session, CoreEventRecord eventRecord)
    {
        super(session, eventRecord);
    }


    @Override
    protected String getDefaultTemplate()
    {
        return "cmnet_unknown";
    }

    @Override
    protected String getTemplateFromAlarmSource()
    {
        // The alarm-source variants delegate to the record-based lookups, because a bit alarm's
        // template and category come from its record.
        return getTemplate();
    }

    @Override
    protected String getCategoryFromAlarmSource()
    {
        return getCategory();
    }

    @Override
    protected String getTemplate()
    {
        // With no record, the template falls back to "cmnet_unknown".
        if (eventRecord != null)
        {
            String strEventTemplate = eventRecord.getAlertId();
            return strEventTemplate;
        }
        else
        {
            if (trace.general)
            {
                trace.info("Template for bit alarm " + alarmSource + " is unknown. Using default.");
            }
            return getDefaultTemplate();
        }
    }

    @Override
    protected CoreNode getTemplateNode(String templateRefName)
    {
        try
        {
            return session.getRoot().evalToNode("#eventtemplates/bacnet/" + templateRefName);
        }
        catch (CoreExpressionException e)
        {
            // Updating the record keeps its stored template consistent with the alert_auto node
            // actually returned.
            CoreNode tmp = session.getExpectedNode("#eventtemplates/bacnet/alert_auto");
            if (eventRecord != null)
                eventRecord.setTemplate("alert_auto");      // Set the template to alert_auto when we use it
            return tmp;
        }
    }

    @Override
    protected String getCategory()
    {
        // Resolution order is as follows. First comes the "<alertId>.category" property,
        // lowercased, accepted only when alarmSource is set and a child of that name exists under
        // the event categories. Next, an alert id starting with "a" or "m" gives the general alarm
        // or general message category. Otherwise the result is "unknown". For example, id "A12"
        // with no property gives general alarm. A failure to read the properties is ignored and
        // falls through to the prefix rule.
        if (eventRecord != null)
        {
            String strEventTemplate = eventRecord.getAlertId();
            try
            {
                Properties alertInfo = EventFieldCode.getLatestAlertProperties();
                String key = strEventTemplate + ".category";
                String val = alertInfo.getProperty(key);
                if (val != null)
                {
                    val = val.toLowerCase();
                    if (alarmSource == null)
                    {
                        if (trace.general)
                        {
                            trace.info("Alarm source is null so we can't look up for matching category for " + val + ". Defaulting to standard template for " + strEventTemplate + ". Event info=" + eventRecord.getMessageText());
                        }
                    }
                    else if (alarmSource.getSession().getExpectedNode(RefName.EVENT_CATEGORIES).hasChild(val))
                    {
                        return val.toLowerCase();
                    }
                }
            }
            catch (IOException ignored)
            {
            }
            if (strEventTemplate.toLowerCase().startsWith("a"))
            {
                return RefName.EVENT_CAT_GENERAL_ALARM.toString();
            }
            else if (strEventTemplate.toLowerCase().startsWith("m"))
            {
                return RefName.EVENT_CAT_GENERAL_MESSAGE.toString();
            }
        }
        if (trace.general)
        {
            trace.info("Category for bit alarm " + alarmSource + " is unknown.");
        }
        return "unknown";
    }

    /**
     * Lists the categories bit alarms can use. The two general categories come first, followed by
     * each distinct lowercased property category that exists under the event categories. A private
     * session is opened for the check.
     */
    public static List getAllBitCategories()
    {
        List rval = new ArrayList(2);
        rval.add(RefName.EVENT_CAT_GENERAL_MESSAGE.toString());
        rval.add(RefName.EVENT_CAT_GENERAL_ALARM.toString());
        CoreDataSession session = null;
        try
        {
            Properties alertInfo = EventFieldCode.getLatestAlertProperties();
            session = CoreDataSession.open();
            CoreNode templateBase = session.getExpectedNode(RefName.EVENT_CATEGORIES);
            Iterator iter = alertInfo.keySet().iterator();
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                if (key.endsWith(".category"))
                {
                    String val = alertInfo.getProperty(key);
                    if (val != null)
                    {
                        val = val.toLowerCase();
                        if (!rval.contains(val))
                        {
                            if (templateBase.hasChild(val))
                            {
                                rval.add(val);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // If the alert properties cannot be read, only the two general categories are
            // returned; the finally block still runs.
            return rval;
        }
        catch (CoreDatabaseException e)
        {
            // If the session cannot be opened, the failure is logged and the two general
            // categories are returned.
            CJProduct.logFault("Cannot create session", e);
        }
        finally
        {
            // Closes the private session on every path, including the early return above.
            if (session != null)
                session.close();
        }
        return rval;
    }

    @Override
    public CoreNode getEventValuesNode(CoreEventRecord eventRecord)
    {
        return null;
    }

    @Override
    public String getSourceName()
    {
        // Relies on eventRecord being set; there is no source-based fallback here.
        return eventRecord.getAlertId();
    }

    @Override
    public String getSourceNameForRAFilter()
    {
        // Every bit alarm shares one localized label in the system locale for report filters.
        Locale systemLocale = LanguageManager.getSystemLocale();
        final PropertyResource langResource = new PropertyResource(systemLocale, "StaticText");
        return langResource.lookup("bit_alarm_source_name");
    }

    @Override
    public String getDesignerAlarmNotes()
    {
        return "$FIELD_MESSAGE$";
    }

    @Override
    public String getDesignerReturnNotes()
    {
        return "$FIELD_MESSAGE$";
    }

    @Override
    public boolean isAlarmEnabled()
    {
        // Flag reads and writes throw for bit alarms; callers can see this through the
        // configurability methods, which all return false.
        throw new UnsupportedOperationException("Cannot determine \"Alarm Enabled\" for bit alarms");
    }

    @Override
    public boolean isReturnEnabled()
    {
        throw new UnsupportedOperationException("Cannot determine \"Return Enabled\" for bit alarms");
    }

    @Override
    public boolean isCritical()
    {
        throw new UnsupportedOperationException("Cannot determine \"Critical\" for bit alarms");
    }

    @Override
    public boolean doesAlarmNeedAck()
    {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Needs Ack\" for bit alarms");
    }

    @Override
    public boolean doesReturnNeedAck()
    {
        throw new UnsupportedOperationException("Cannot determine \"Return Needs Ack\" for bit alarms");
    }

    @Override
    public boolean setReturnNeedsAck(boolean value)
    {
        throw new UnsupportedOperationException("Cannot set \"Return Needs Ack\" for bit alarms");
    }

    @Override
    public boolean setAlarmNeedsAck(boolean value)
    {
        throw new UnsupportedOperationException("Cannot set \"Alarm Needs Ack\" for bit alarms");
    }

    @Override
    public boolean isAlarmEnabledConfigurable()
    {
        return false;
    }

    @Override
    public void setAlarmEnabled(boolean value)
    {
        throw new UnsupportedOperationException("Cannot set \"Alarm Enabled\" for bit alarms");
    }

    @Override
    public boolean isReturnEnabledConfigurable()
    {
        return false;
    }

    @Override
    public void setReturnEnabled(boolean value)
    {
        throw new UnsupportedOperationException("Cannot set \"Return Enabled\" for bit alarms");
    }

    @Override
    public boolean isCriticalConfigurable()
    {
        return false;
    }

    @Override
    public boolean setCritical(boolean value)
    {
        throw new UnsupportedOperationException("Cannot set \"Critical\" for bit alarms");
    }
}
