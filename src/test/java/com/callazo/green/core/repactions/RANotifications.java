package com.callazo.green.core.repactions;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.ServiceTestSystems;

import java.util.List;

import java.util.Map;
import java.util.function.Predicate;

/**
 * An alarm action on a location, as the alarm actions page adds one: a NOTIFICATION node under the
 * location's ~notifications, keyed by the action's service name, with its run condition (always,
 * no delay, no schedule group), no type or source limits, and its parameters. raiseAndForceNormal
 * then runs an alarm through the event manager to the actions: without a licence the event manager
 * launches none for a new alarm, so an operator forces the alarm back to normal, which launches
 * the location's actions for the return-to-normal record.
 */
final class RANotifications
{
    private RANotifications()
    {
    }

    /** @return the path of the new notification */
    static String add(String locationPath, String serviceName, String reportText, Map<String, String> parameters) throws Exception
    {
        return add(locationPath, serviceName, 0, reportText, parameters);
    }

    /** @param alarmType 0 always, 1 on alarm only, 2 on return to normal only */
    static String add(String locationPath, String serviceName, int alarmType, String reportText, Map<String, String> parameters) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode location = session.getExpectedNode(locationPath);
            // An existing ~notifications node is reused, so several actions on one location sit
            // side by side.
            CoreNode notifications = location.hasChild(RefName.NOTIFICATIONS)
                ? location.getExpectedChild(RefName.NOTIFICATIONS)
                : location.createChild(NodeType.toNodeType("NODE"), RefName.NOTIFICATIONS);
            // The name is the lower-cased service plus the current child count. Two RunProgramRA
            // adds give "runprogramra0" and "runprogramra1". Names stay unique only while no child
            // is removed.
            CoreNode notification = notifications.createChild(NodeType.toNodeType("NOTIFICATION"), serviceName.toLowerCase() + notifications.getChildren().size());
            // KEY keeps the service name in its original case.
            notification.setAttribute(CoreNode.KEY, serviceName);
            // Run condition and limits as the class comment describes them. alarm_type comes from
            // the caller.
            child(notification, "INTEGER", "alarm_type", Integer.toString(alarmType));
            child(notification, "INTEGER", "delay_time", "0");
            child(notification, "INTEGER", "delay_type", "0");
            // The schedule_group link is created with no target.
            notification.createChild(NodeType.toNodeType("LINK"), "schedule_group");
            child(notification, "INTEGER", "schedule_state", "1");
            child(notification, "BOOLEAN", "use_limit_to_types", "false");
            child(notification, "BOOLEAN", "use_limit_to_sources", "false");
            CoreNode params = notification.createChild(NodeType.toNodeType("NODE"), "parameters");
            child(params, "STRING", "report_text", reportText);
            // "service1/enable" is the child enable of the parameter group service1
            for (Map.Entry<String, String> parameter : parameters.entrySet())
            {
                CoreNode parent = params;
                String name = parameter.getKey();
                int slash = name.indexOf('/');
                // Only the first slash splits the name, so "a/b/c" gives group "a" and name "b/c".
                // A name starting with "/" is not split.
                if (slash > 0)
                {
                    String group = name.substring(0, slash);
                    // The group node is reused. "service1/enable" and "service1/network_address"
                    // end up under one service1 node.
                    parent = params.hasChild(group) ? params.getExpectedChild(group) : params.createChild(NodeType.toNodeType("NODE"), group);
                    name = name.substring(slash + 1);
                }
                // Only the exact values "true" and "false" become BOOLEAN. Everything else is
                // stored as STRING, numbers such as "7" included.
                child(parent, parameter.getValue().equals("true") || parameter.getValue().equals("false") ? "BOOLEAN" : "STRING",
                      name, parameter.getValue());
            }
            session.commit();
            // The path is read after commit and before the session closes.
            return notification.getFullPath();
        }
        finally
        {
            session.close();
        }
    }

    /** @return the alarm action records once all have finished (completed, failed or aborted) */
    static List raiseAndForceNormal(String shortText, String operatorLogin) throws Exception
    {
        return raiseAndForceNormal(shortText, operatorLogin, action -> action.getStatusCode() > CoreRARecord.RA_EXECUTING);
    }

    /** @return the alarm action records once each is where the given test wants it */
    static List raiseAndForceNormal(String shortText, String operatorLogin, Predicate<CoreRARecord> done) throws Exception
    {
        // The count is taken before raising, so the wait below can see the new record. That wait
        // is up to 100 × 100 ms and ends either way.
        int before = CoreEventRecordManager.getRecordCount();
        ServiceTestSystems.nextServerSecond();
        CoreEventManager.systemError(CoreEventManager.SYSTEM_ERROR, shortText, shortText, 0);
        for (int i = 0; i < 100 && CoreEventRecordManager.getRecordCount() == before; i++)
            Thread.sleep(100);
        CoreEventRecord record = (CoreEventRecord) CoreEventRecordManager.getRecords(new EventFilter(), 1).get(0);
        // Without a licence, a new alarm must launch no action. Any action found now is an error.
        if (!CoreRARecordManager.getAllRAs().isEmpty())
            throw new AssertionError("an alarm action was launched for a new alarm without a licence");

        EventRequestContainer container = new EventRequestContainer();
        container.setRecordID(record.getRecordID());
        container.setOperator(ServiceTestSystems.addOperator(operatorLogin));
        // Synchronous force-normal with priority 20 and a 10 000 ms timeout. The return-to-normal
        // record it creates is what launches the actions.
        Core.findService("EventManager").doSyncServiceRequest(
            new EventServiceRequest(EventServiceRequest.TYPE_EVENT_FORCENORMAL, 20, container, null),
            new CJNamedIntValue("test.timeout", 10000));

        for (int i = 0; i < 100; i++)
        {
            List actions = CoreRARecordManager.getAllRAs();
            // An empty list counts as unfinished, so a poll made before any action exists keeps
            // waiting. Every action must pass done.
            boolean finished = !actions.isEmpty();
            for (Object action : actions)
                finished &= done.test((CoreRARecord) action);
            if (finished)
                return actions;
            Thread.sleep(100);
        }
        // Reached after about 10 s of polling.
        throw new AssertionError("no alarm action finished: " + CoreRARecordManager.getAllRAs());
    }

    private static void child(CoreNode parent, String type, String name, String value) throws Exception
    {
        parent.createChild(NodeType.toNodeType(type), name).setValueString(value);
    }
}
