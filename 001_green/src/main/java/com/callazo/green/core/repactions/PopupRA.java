package com.callazo.green.core.repactions;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Alarm action that pops the report text up in the sessions of the operators on its "to" list.
 * The separate alarm popup client program is not part of this tree, so messages for all of its
 * clients end in the server log.
 */
public class PopupRA extends RAServiceBase
{
    private static final CJTrace trace = new CJTrace(PopupRA.class);

    public int getType()
    {
        return RATYPE_POPUP;
    }

    public boolean isServiceStartable(String propertyKey, Properties p)
    {
        return CoreProduct.doesPopupRA();
    }

    public void startupService()
    {
        setStatus("Starting up service");
        super.startupService();
    }

    /**
     * Sends a message to every alarm popup client.
     */
    public static void sendMessageToAll(String message)
    {
        // Only writes the message to the trace, and only when general tracing is on.
        if (trace.general)
            trace.info("Popup message to all: " + message);
    }

    /**
     * Called when the alarm server settings have been written.
     */
    public static void handleAlarmServerSettingsChanged(CoreDataSession session)
    {
        // Only traced; nothing is reloaded here.
        if (trace.general)
            trace.info("Alarm server settings changed");
    }

    /**
     * The config text is the login names (the KEY attribute of the operator nodes) of the "to"
     * list, separated by '|'.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                      CoreEventRecord eventRecord, CoreNode eventValues)
    {
        StringBuffer buff = new StringBuffer();
        // Operators are taken in getSortedChildren order, and the config text lists them in that
        // order.
        CoreNode toNode = notificationNode.getExpectedChild("parameters").getExpectedChild("to");
        for (Iterator it = toNode.getSortedChildren().iterator(); it.hasNext();)
        {
            CoreNode target;
            try
            {
                target = ((CoreNode) it.next()).getExpectedChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch (CoreNotFoundException e)
            {
                // an operator deleted since the list was made gets no popup
                continue;
            }
            // An entry with no target node is skipped, just as a deleted operator is.
            if (target == null)
                continue;
            // '|' goes only between names: operators op1 and op2 give "op1|op2", and an empty list
            // gives an empty string.
            if (buff.length() > 0)
                buff.append('|');
            buff.append(target.getAttribute(CoreNode.KEY));
        }
        return buff.toString();
    }

    public void execute(RAServiceRequest request) throws CJException
    {
        updateStatus(request, CoreRARecord.RA_EXECUTING, "Popup alarm action is executing.");
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
        {
            String strErr = "Popup alarm action failed: Service request record object is null.";
            if (trace.general) trace.error(strErr);
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }

        if (isAborted())
        {
            String msg = "Popup alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, msg);
            throw new RAAbortedException(msg);
        }

        // StringTokenizer drops empty tokens, so "op1||op2" gives two names and an empty config
        // text gives none. The set also drops repeated names.
        Set names = new HashSet();
        for (StringTokenizer tokens = new StringTokenizer(record.getConfigText(), "|"); tokens.hasMoreTokens();)
            names.add(tokens.nextToken());

        int count = 0;
        List sessions = UserSession.getAllInteractiveUserSessions();
        for (Iterator it = sessions.iterator(); it.hasNext();)
        {
            UserSession session = (UserSession) it.next();
            // Only sessions that can take broadcasts and have an operator are counted. The login
            // name must match exactly, case included. An operator with two sessions gets the
            // message in both.
            if (session instanceof BroadcastNotificationHandler && session.getOperator() != null
                && names.contains(session.getOperator().getLoginName()))
            {
                ((BroadcastNotificationHandler) session).broadcastMessage(record.getOutputText());
                count++;
            }
        }
        // Ends as completed even when count is 0, for example when none of the listed operators
        // has a session.
        updateStatus(request, CoreRARecord.RA_COMPLETED, "Popup alarm action shown in " + count + " session(s).");
    }
}
