package com.callazo.green.core.repactions;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.Map;

/**
 * An alarm action on a location, as the alarm actions page adds one: a NOTIFICATION node under the
 * location's ~notifications, keyed by the action's service name, with its run condition (always,
 * no delay, no schedule group), no type or source limits, and its parameters.
 */
final class RANotifications
{
    private RANotifications()
    {
    }

    static void add(String locationPath, String serviceName, String reportText, Map<String, String> parameters) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode location = session.getExpectedNode(locationPath);
            CoreNode notifications = location.hasChild(RefName.NOTIFICATIONS)
                ? location.getExpectedChild(RefName.NOTIFICATIONS)
                : location.createChild(NodeType.toNodeType("NODE"), RefName.NOTIFICATIONS);
            CoreNode notification = notifications.createChild(NodeType.toNodeType("NOTIFICATION"), serviceName.toLowerCase() + notifications.getChildren().size());
            notification.setAttribute(CoreNode.KEY, serviceName);
            child(notification, "INTEGER", "alarm_type", "0");
            child(notification, "INTEGER", "delay_time", "0");
            child(notification, "INTEGER", "delay_type", "0");
            notification.createChild(NodeType.toNodeType("LINK"), "schedule_group");
            child(notification, "INTEGER", "schedule_state", "1");
            child(notification, "BOOLEAN", "use_limit_to_types", "false");
            child(notification, "BOOLEAN", "use_limit_to_sources", "false");
            CoreNode params = notification.createChild(NodeType.toNodeType("NODE"), "parameters");
            child(params, "STRING", "report_text", reportText);
            for (Map.Entry<String, String> parameter : parameters.entrySet())
                child(params, parameter.getValue().equals("true") || parameter.getValue().equals("false") ? "BOOLEAN" : "STRING",
                      parameter.getKey(), parameter.getValue());
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    private static void child(CoreNode parent, String type, String name, String value) throws Exception
    {
        parent.createChild(NodeType.toNodeType(type), name).setValueString(value);
    }
}
