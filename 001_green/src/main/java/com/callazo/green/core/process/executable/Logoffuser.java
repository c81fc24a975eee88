/*
 * Implements logoffuser, which closes another user's session given the numeric id shown by whoson;
 * info.userPriv limits it to administrators. Every outcome, including a bad id or an unknown
 * session, returns EXEC_OK and is reported only through stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;

public class Logoffuser extends CoreBuiltinBase
{
    public static final CoreProcInfo info= new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv=PrivilegeSet.EDIT_ADMINISTRATOR_ONLY;
        info.description=
        "Forces a user to log off.  Uses the login id shown " +
            "by the whoson manual command.";
        info.usage="logoffuser id";
    }

    public static final CoreProcInfo getProcInfo(){ return info; }

    public int builtinMain()
    {
        int userId = -1;
        try
        {
            String userIdString = nextStringArg("");
            // Any parse failure, including the empty default for a missing argument, leaves userId
            // at -1, which is treated below like a missing argument.
            userId = Integer.parseInt(userIdString);
        }
        catch (Throwable t)
        {
            // just go on
        }

        // Negative ids typed explicitly are refused in the same way as ids that do not parse.
        if (userId < 0)
        {
            stdout.println("Bad or missing user id argument");
            return CoreProcess.EXEC_OK;
        }

        UserSession targetSession;
        try
        {
            targetSession = UserSession.findSession(userId);
        }
        catch (CJInvalidSessionException e)
        {
            stdout.println("Cannot find user logged in with id \'" + userId + "\'");
            return CoreProcess.EXEC_OK;
        }

        // Sessions whose UI type is "jedi" are reported and left open; sessions of every other
        // type are closed.
        if (targetSession.getUIType().equals("jedi"))
        {
            stdout.println("Cannot log off a SiteBuilder user session");
        }
        else
            targetSession.close();

        return CoreProcess.EXEC_OK;
    }
}
