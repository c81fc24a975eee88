/*
 * Implements login, which sets up the user session for a console connection and then runs the gsh
 * shell for it until the shell exits. When the username starts with "*", the user is taken over
 * from an existing verified session. Otherwise the user is authenticated by name and password,
 * with a prompt for the password when none is given. The audit log records login before the shell
 * runs and logoff after it, and the session is closed when the shell returns. EXEC_ERROR is
 * returned when authentication fails or the shell cannot be started.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.ui.UserSession;

import java.util.StringTokenizer;

public class Login
        extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Authenticate user and launch shell.";
        info.usage = "login [-s <sessionID>] [<username>] [<password>]\r\n" +
                     "<username> defaults to \"anonymous\" \r\n" +
                     "<sessionID> specifies the number of an existing data session";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        boolean loggedIn = false;
        CoreNode location = null;
        // -1 means no data session was chosen; it is still passed to gsh as "-s -1" when neither
        // -s nor the "*" form supplies one.
        int sessionId = -1;

        if (nextStringArgIs("-s"))
        {
            // This check runs against the user the process runs as, before login replaces that
            // user.
            if (!CoreProduct.isDeveloper(getUser()))
            {
                stdout.println("-s option only allowed for developer");
                return CoreProcess.EXEC_ERROR;
            }
            sessionId = nextIntArg(-1);
        }

        String userName = nextStringArg(null);
        String userPassword = nextStringArg(null);

        // For example, "*12-abc-7" gives session id 12, verification key "abc" and data session 7;
        // without the third part, sessionId keeps any value set by -s.
        if (userName != null && userName.startsWith("*"))
        {
            try
            {
                // incoming username is formatted like the following:
                //   id-verificationkey[-dataSessionID]
                // The data session id is optional
                StringTokenizer strTok = new StringTokenizer(userName.substring(1), "-");

                // get the user's session id
                int id = Integer.parseInt(strTok.nextToken());

                // get the users's verification key
                String verificationKey = strTok.nextToken();

                // get the optional session id if provided
                if(strTok.hasMoreTokens())
                {
                    sessionId = Integer.parseInt(strTok.nextToken());
                }

                UserSession oldUs = UserSession.getVerifiedSession(id, verificationKey);
                // The old session's location is kept so that gsh can start at the same node
                // through the -n argument below.
                location = oldUs.getCurrentLocation();
                TelnetUserSession newUs = new TelnetUserSession(oldUs.getOperator(), oldUs.getIPAddress(), stderr);
                setUser(newUs);
                loggedIn = true;
            }
            catch(Exception e)
            {
                // just go on
            }
        }

        // If taking over the session failed for any reason, such as a bad number, a missing token
        // or failed verification, loggedIn stays false and the name, still starting with "*", is
        // used as is for a normal login.
        if (!loggedIn)
        {
            // no user name given...  but if we know we're the administrator
            // go ahead and log in as that user, trusting that our caller knows what he's doing
            if (userName == null && CoreProduct.isDeveloper(getUser()))
            {
                userName = "administrator";
                userPassword = "";
            }

            if (userPassword == null)
            {
                // prompt if no password argument is given
                ctty.getWriter().print("password:");
                // Echo is turned off only while the password is read, so the password does not
                // show on the terminal, and it is restored right after.
                ctty.setEcho(false);
                userPassword = ctty.getReader().readLine();
                ctty.setEcho(true);
                ctty.getWriter().println();
            }

            try
            {
                String fromWhere = "console login from " + ctty.getSourceAddress();
                // A null name becomes "anonymous" here, and fromWhere records which terminal
                // address this login came from.
                Operator oper = Operator.getOperator(userName == null ? "anonymous" : userName, userPassword, false, fromWhere);
                TelnetUserSession user = new TelnetUserSession(oper, ctty.getSourceAddress(), stderr);
                setUser(user);
            }
            catch (Exception e)
            {
                stderr.println("couldn't login user: " + e.getMessage());
                return CoreProcess.EXEC_ERROR;
            }

        }

        try
        {
            String[] args;

            if (location != null)
                args = new String[] {"-gsh", "-s", String.valueOf(sessionId), "-n", location.toString()};
            else
                args = new String[]{"-gsh", "-s", String.valueOf(sessionId)};

            // This entry is logged after setUser, so it names the authenticated operator rather
            // than the caller.
            AuditLog.logComment(getUser().getOperator(), null, "Console Login", "");

            // waitFor blocks until the shell ends, so the logoff entry and the session close
            // happen only after the user leaves the shell.
            exec("gsh", args, null).waitFor();

            AuditLog.logComment(getUser().getOperator(), null, "Console Logoff", "");

            getUser().close();

            return CoreProcess.EXEC_OK;
        }
        catch (CoreProcessNotFoundException e)
        {
            stderr.println("Could not start login shell for user: " + e.getLocalizedMessage());
        }
        catch (CoreProcessCreationException e)
        {
            stderr.println("Could not start login shell for user: " + e.getLocalizedMessage());
        }
        catch (InterruptedException e)
        {
            stderr.println("Interrupted while waiting for process to return!");
        }

        // This point is reached only after one of the catches above has printed its error.
        closeDataSession();
        return CoreProcess.EXEC_ERROR;
    }
}
