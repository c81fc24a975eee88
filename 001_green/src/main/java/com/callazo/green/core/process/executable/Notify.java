package com.callazo.green.core.process.executable;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.repactions.PopupRA;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

/**
 * Core version of Notify
 */
public class Notify extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Sends a notification message to all users";
        info.usage = "Notify \"Message\"\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * This is the method that is called when the command is run.  Since this
     * executable is executing as a Builtin, the command line isn't passed
     * in; instead the command line args are broken out into freespace, options,
     * and Nodesets (available in the inherited CoreBuiltinBase).
     * @return  the return value for the process.
     *          Return of 0 means success, anything else is an error.
     */
    public int builtinMain()
    {
        //if we have no arguments then complain about too few and no point in going down further
        if(args.length < 1)
        {
            stderr.println("Error - not enough arguments.  Syntax is 'Notify \"Message\"'");
            return CoreProcess.EXEC_ERROR;
        }
        List sessionList = UserSession.getAllInteractiveUserSessions();
        // When no interactive sessions exist, nothing is sent, including to the dynamic sessions,
        // and no privilege check is made.
        if(!sessionList.isEmpty())
        {
            Operator operator = getCurrentNode().getSession().getOperator();
                // Ensure Administrator privilege
            if (!operator.hasFunctionalPrivilege(PrivilegeSet.VIEW_ADMINISTRATOR_ONLY))
            {   // otherwise the operator needs functional privilege 214
                if (!operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_ENGINEER_SYSTEM))
                {
                    stderr.println("Operator is not an Administrator or does not have privilege " + PrivilegeSet.getPrivilegeDisplayName(PrivilegeSet.FUNC_ENGINEER_SYSTEM));
                    return CoreProcess.EXEC_ERROR;
                }
            }

            // The message header is looked up in the locale of the sender, not of each receiver.
            PropertyResource pr = new PropertyResource(operator.getUserLocale(), "StaticText");
            StringBuffer message = new StringBuffer();
            message.append(pr.lookup("broadcast_message_from"));
            message.append(" " + operator.getDisplayName() + ": ");
            // Starting at 1 skips args[0]; every argument is followed by a space, so the message
            // ends with one.
            for(int i=1; i < args.length; i++)
                message.append(args[i] + " ");
                //loop through the user sessions that have opened and broadcast the message.
            Iterator iter = sessionList.iterator();
            while(iter.hasNext())
            {
                UserSession session = (UserSession) iter.next();
                // Sessions that cannot handle broadcasts are skipped without notice.
                if(session instanceof BroadcastNotificationHandler)
                {
                    ((BroadcastNotificationHandler)session).broadcastMessage(message.toString());
                }
            }
                //also send the message to the dynamic sessions
            PopupRA.sendMessageToAll(message.toString());
        }
        return CoreProcess.EXEC_OK;
    }

}
