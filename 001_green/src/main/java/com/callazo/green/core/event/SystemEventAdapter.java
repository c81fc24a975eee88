/*
 * Supplies EventAdapter answers for system events, which have no source node, template node or
 * event values. getSourceNameForRAFilter maps the record's category to a name. System error and
 * critical error categories read localized text from the StaticText resource for the system
 * locale, and other categories use the display name of the matching node under #eventcategories.
 * System info events are refused. setEventRecordParameters marks each record as needing
 * acknowledgement, with no expected return and no field acknowledgement. Flag accessors throw
 * UnsupportedOperationException, and the configurable queries report false.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Locale;

public class SystemEventAdapter extends EventAdapter {
     protected SystemEventAdapter(CoreDataSession session, CoreEventRecord eventRecord) {
        super(session, eventRecord);
    }

    public String getTemplate() {
        return getDefaultTemplate();
    }

    /**
     * Fixed template name, also stored in the record through getTemplate by
     * setEventRecordParameters.
     */
    public String getDefaultTemplate() {
        return "<system>";
    }

    public CoreNode getTemplateNode() {
        return null;
    }

    protected String getCategory() {
        return eventRecord.getCategory();
    }

    public CoreNode getEventValuesNode(CoreEventRecord eventRecord) {
        return null;
    }

    public String getSourceName() {
        return null;
    }

    @Override
    public String getSourceNameForRAFilter() {
        String category = getCategory();

        // Category comparisons ignore case. System info is checked first, so it never reaches the
        // lookups below.
        if(category.equalsIgnoreCase(RefName.EVENT_CAT_SYSTEM_INFO.toString())) {
            throw new CJRuntimeException("Reporting Actions cannot be executed for \"System Info\" events");
        }

        String key = null;

        // A category matching EVENT_CAT_SYSTEM_ERROR's text in any case reads the
        // system_error_source_name entry from the system-locale resource.
        if(category.equalsIgnoreCase(RefName.EVENT_CAT_SYSTEM_ERROR.toString())) {
            key = "system_error_source_name";
        } else if(category.equalsIgnoreCase(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString())) {
            key = "system_critical_error_source_name";
        }

        if(key != null) {
            Locale systemLocale = LanguageManager.getSystemLocale();
            PropertyResource langResource = new PropertyResource(systemLocale, "StaticText");
            return langResource.lookup(key);
        }

        // Not a standard name--it'll be category-name
        try {
            // Uses the #eventcategories child whose KEY attribute equals the category; if the
            // lookup throws CoreNotFoundException, the name becomes "unknown".
            return session.getExpectedNode("#eventcategories").getChildByAttribute(CoreNode.KEY, category).getDisplayName();
        } catch(CoreNotFoundException e) {
            return "unknown";
        }
    }

    public String getDesignerAlarmNotes() {
        return null;
    }

    public String getDesignerReturnNotes() {
        return null;
    }

    /**
     * These values are the same for every system event whatever its category. The empty source
     * path reflects that getSourceName also returns null.
     */
    public void setEventRecordParameters() {
        eventRecord.setAckRequired(true);
        eventRecord.setTemplate(getTemplate());
        eventRecord.setSourcePath("");
        eventRecord.setReturnExpected(false);
        eventRecord.setFieldAckRequired(false);
        eventRecord.setFieldAckPending(false);
    }

    /**
     * Each flag getter and setter below throws UnsupportedOperationException, and the Configurable
     * queries return false.
     */
    public boolean isAlarmEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Enabled\" for system events");
    }

    public boolean isReturnEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Return Enabled\" for system events");
    }

    public boolean isCritical() {
        throw new UnsupportedOperationException("Cannot determine \"Critical\" for system events");
    }

    public boolean doesAlarmNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Needs Ack\" for system events");
    }

    public boolean doesReturnNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Return Needs Ack\" for system events");
    }

    public boolean setReturnNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Needs Ack\" for system events");
    }

    public boolean setAlarmNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Needs Ack\" for system events");
    }

    public boolean isAlarmEnabledConfigurable() {
        return false;
    }

    public void setAlarmEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Enabled\" for system events");
    }

    public boolean isReturnEnabledConfigurable() {
        return false;
    }

    public void setReturnEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Enabled\" for system events");
    }

    public boolean isCriticalConfigurable() {
        return false;
    }

    public boolean setCritical(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Critical\" for system events");
    }
}
