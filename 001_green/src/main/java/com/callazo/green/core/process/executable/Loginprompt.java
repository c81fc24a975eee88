/*
 * Implements the hidden system process that hosts each login session. After an optional start
 * delay, it loops: it prints a welcome banner and a login prompt, reads a name from stdin and
 * hands it to loginUser. loginUser starts login or nsh, or shuts the core down. Each command it
 * starts runs to completion before the next prompt appears, and the loop ends only when the reader
 * reports end of input.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;

public class Loginprompt
        extends CoreProcess
{
    private final static CJTrace trace = new CJTrace(Loginprompt.class);

    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_SYSTEM;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description =
            "The host for each login session - prompts user for login name.";
        info.usage =
            "loginprompt           prompts the user for name and password\r\n"+
            "+loginprompt <delay>   delays for <delay> milliseconds before prompting";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int main()
    {
        int delay = 0;
        try
        {
            // args[1] is the delay in milliseconds; a value that does not parse leaves the delay
            // at 0.
            if (args.length > 1)
                delay = Integer.parseInt(args[1]);
        }
        catch (NumberFormatException e)
        {
            stderr.println("invlid delay value, using 0");
        }

        delay(delay);

        while (true)
        {
            checkAbort();
            File systemFile = Core.getSystemDirectory();
            // With no system directory, the banner shows "<no database>"; otherwise it shows the
            // directory's name in quotes.
            String sysName = (systemFile == null) ? "<no database>" : "\"" + systemFile.getName() + "\"";
            stdout.println("Welcome to " + sysName +" running " + Core.getProperty("runmode") + " on host \"" + Core.getHostName() + "\"");
            stdout.print("login:");
            String userName = stdin.readLine();
            // the reader hands back this sentinel instance at end of input
            if (userName == "(eof)")
            {
                if (trace.detail)
                    trace.info(toString() + " controlTerminal went dry - closing.");
                return CoreProcess.EXEC_OK;
            }

            loginUser(userName);
        }
    }

    public void loginUser(String userName)
    {
        // An empty line starts nsh when the database is unavailable, or login with no name for a
        // developer; in any other case nothing runs and the prompt repeats.
        if (userName.length() == 0)
        {
            if (!CoreDatabaseServer.isDatabaseAvailable())
                simpleExec("nsh", new String[]{"-nsh"});
            else if (CoreProduct.isDeveloper(getUser()))
                simpleExec("login", new String[]{"login"});
            return;
        }
        else if (userName.equalsIgnoreCase("-nsh")
                && (!CoreDatabaseServer.isDatabaseAvailable() || CoreProduct.isDeveloper(getUser())))
            simpleExec("nsh", new String[]{"-nsh"});
        else if(userName.startsWith("qq") && CoreProduct.isDeveloper(getUser()))
        {
            // Only developers' lines starting with "qq" get here; splitting the line and comparing
            // the first word exactly keeps names such as "qqa" out of the shutdown path.
            String[] args = CommandLineUtils.splitArgs(userName);
            if (args[0].equals("qq"))
            {
                // The second word, or "" when there is none, picks the exit code; when getExitCode
                // returns null, no shutdown happens and the line continues on to login as a name.
                Core.CoreExitCode exitCode = Shutdown.getExitCode(args.length <= 1 ? "" : args[1]);
                if (exitCode != null)
                {
                    Core.shutdown(exitCode);
                    return;
                }
            }
        }
        if (trace.detail)
            trace.info("logging in the user " + userName);
        // Every case that did not return ends here, with the typed line passed to login as its
        // username argument.
        simpleExec("login", new String[]{"login", userName});
        if (trace.detail)
            trace.info("login returned");
    }    
}
