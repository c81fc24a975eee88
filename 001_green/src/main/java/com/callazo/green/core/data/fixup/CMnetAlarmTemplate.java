/*
 * Rewrites the event template name of every type 309 alert child of a type 303 or 307 definition,
 * but only when the database has a cmnet_settings node. hasCmnetSettingsNode both tests for that
 * node and loads two settings into instance fields. The type test runs first and the && runs the
 * settings read second, so the loop always sees values read for the current call. With the
 * single-template setting on, every template is set to alert_auto. Otherwise a non-empty prefix
 * plus an underscore is put in front of each name once.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.List;

public class CMnetAlarmTemplate implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetAlarmTemplate.class);

    private static final String TEXT_TEMPLATE_NAME = "alert_auto";


    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 9;
    }

    /**
     * Filled only by hasCmnetSettingsNode. When the settings read fails, the values from the last
     * successful read stay in place, but the loop does not run.
     */
    private boolean useAlertAuto;
    private String alarmPrefix = null;

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        short type = eqDef.getNodeType();
        // only CMnet equipment and driver definitions are processed
        if ((type == 303 || type == 307) && hasCmnetSettingsNode(eqDef))
        {
            List<CoreNode> cAlerts = eqDef.getChildrenByType((short) 309);
            for (Iterator<CoreNode> cAlertIterator = cAlerts.iterator(); cAlertIterator.hasNext(); )
            {
                CoreNode cAlertNode = cAlertIterator.next();
                try
                {
                    // A missing ~event_template child is traced and skipped, and the remaining
                    // alerts are still processed.
                    CoreNode eventTemplate = cAlertNode.getChild("~event_template");
                    if ( useAlertAuto )
                    {
                        eventTemplate.setValueString(TEXT_TEMPLATE_NAME);
                    }
                    else
                    {
                       // prepend prefix to template name
                        if ( (alarmPrefix != null) && (alarmPrefix.length() > 0) )
                        {
                            String curTemplate = eventTemplate.getValueString();
                            // Example: with prefix "ab", the template "temp" becomes "ab_temp". A
                            // later run sees the "ab_" start and leaves it alone, so repeating the
                            // fixup does not stack prefixes.
                            if ( (curTemplate != null) && !curTemplate.startsWith( alarmPrefix + "_" ) ) // already prepended?
                                eventTemplate.setValueString( alarmPrefix + "_" + curTemplate);
                        }
                    }
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.on)
                        trace.error("Event template child for " + cAlertNode.getDisplayName() + " not found. " + e.toString());
                }
            }
        }
    }


    private boolean hasCmnetSettingsNode(CoreNode node)
    {
        try
        {
            CoreNode settingsNode = node.evalToNode("/trees/config/system/cmnet_settings");
            useAlertAuto = settingsNode.getChild("use_single_alarm_template").getBooleanAttribute(CoreNode.VALUE);
            alarmPrefix = settingsNode.getChild("alarm_template_prefix").getValueString();
            // A null prefix becomes empty, which the prefix branch treats the same as having no
            // prefix.
            if (alarmPrefix == null)
                alarmPrefix =  "";
            return true;
        }
        catch (CJException e)
        {
            // Any CJException makes the definition unprocessed, including a missing
            // use_single_alarm_template or alarm_template_prefix child. This error is traced even
            // when trace.on is false.
            trace.error("Expected exception if database doesn't have cmnet_settings node.", e);
            return false;
        }
    }
}
