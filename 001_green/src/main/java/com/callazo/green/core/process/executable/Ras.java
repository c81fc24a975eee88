/*
 * Implements the "ras" command, which reads a subcommand word and passes it to one handler that
 * drives a DialManager to dial, hang up, list, look up error text or check a connection. The
 * manager sits in a RasVars holder that getRasVars looks up as a process object variable under
 * "ras.vars", creating and storing one only when none is found, so later lookups return the stored
 * holder. "ras init" fills in the manager, and most handlers print a prompt to stderr and return
 * while it is still null. An exception from any handler is printed and the command still returns
 * EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.repactions.DialManager;

/**
 * Used to establish RAS connections on the system.
 * 
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Ras extends CoreBuiltinBase {
    // Command metadata returned by getProcInfo; the static block sets the user type, help
    // category, required privilege, description and usage text.
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType       = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType       = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv       = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description    = "RAS capability.";
        info.usage          =
            "ras init ............................................ Initializes the RAS DLL\r\n" +
            "ras dial <name>|.  .................................... dial given connection\r\n" +
            "ras enum [connection | entry] ............. enumerates connections or entries\r\n" +
            "ras hangup <name>|.  ........................... hangup this named connection\r\n" +
            "ras msg <number> ............................... retrieves error message text\r\n" +
            "ras isconnected <name> ................. says if this connection is connected\r\n";
        
    }
    public static final CoreProcInfo getProcInfo() { return info; }

    // Assigned at the start of builtinMain, so every handler below reads the same holder; it is
    // null before then.
    private RasVars vars;

    // container for all Ras variables.
    public static class RasVars
    {
        /**
         * Null until doInit or doDialIfNeeded assigns it; every other handler checks it first and
         * will not run while it is null.
         */
        public DialManager dm;
    }

    // Casts the current thread to CoreProcess, so this only works when called on a thread that is
    // a CoreProcess.
    public static RasVars getRasVars() {
        CoreProcess process = (CoreProcess) Thread.currentThread();
        // The null default lets the check below detect that no holder has been stored yet.
        RasVars vars = (RasVars)process.getObjectVar("ras.vars", null);
        if (null == vars) {
            vars = new RasVars();
            process.setLocalObjectVar("ras.vars", vars);
        }
        return vars;
    }

    public int builtinMain()
    {
        vars = getRasVars();
        // A missing subcommand defaults to the empty string, which falls through to the "not
        // supported" branch; lowercasing makes "INIT" and "init" the same.
        String subcommand = nextStringArg("").toLowerCase();
        try
        {
            if (subcommand.equals("init"))
                doInit();
            else if (subcommand.equals("dial"))
                doDial();
            else if (subcommand.equals("enum"))
                doEnum();
            else if (subcommand.equals("hangup"))
                doHangUp();
            else if (subcommand.equals("msg"))
                doMsg();
            else if (subcommand.equals("isconnected"))
                doIsConnected();
            else
                stdout.println("not supported command.");
        }
        catch (Exception e)
        {
            stdout.println("Exception occured: " + e);
        }
        // EXEC_OK is returned even for an unknown subcommand or a caught exception, so the status
        // does not show failure.
        return CoreProcess.EXEC_OK;
    }

    private void doInit() throws Exception
    {
        // Replaces any existing manager with the one from getInstance and then calls init on it,
        // so "ras init" can be repeated.
        vars.dm = DialManager.getInstance();
        vars.dm.init();
    }

    private void doDial() throws Exception
    {
        // "." is both the default when no name is given and an explicit choice; it selects the "if
        // needed" path instead of a named connection.
        String name = nextStringArg(".");
        if (name.equals("."))
            doDialIfNeeded();
        else
            doDialNow(name);
    }

    private void doHangUp() throws Exception
    {
        String name = nextStringArg(".");
        if (name.equals("."))
            doHangUpIfNeeded();
        else
            doHangUpNow(name);
    }

    private void doDialIfNeeded() throws Exception
    {
        // Unlike the other handlers, this one fetches the manager itself instead of requiring "ras
        // init" first, and it does not call init on it.
        if (vars.dm == null)
            vars.dm = DialManager.getInstance();
        int userCount = DialManager.dialIfNeeded();
        // A negative count from dialIfNeeded is reported as an invalid connection name; zero or
        // more is printed as the new user count.
        if (userCount < 0)
            stdout.println("Invalid connection name was given.  Can not dial.");
        else
        {
            stdout.println("User Count is now " + userCount);
        }
    }

    private void doHangUpIfNeeded() throws Exception
    {
        // Requires "ras init" even though hangupIfNeeded is called statically and does not use
        // vars.dm.
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }
        int userCount = DialManager.hangupIfNeeded();
        if (userCount < 0)
        {
            stdout.println("Either invalid connection name was found or not initialized.");
        }
        else
        {
            stdout.println("User Count is now " + userCount);
        }
    }

    private void doDialNow(String name) throws Exception
    {
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }

        // Dial returns 0 for success; any other value is an error code that GetErrorMsg turns into
        // text.
        int result = vars.dm.Dial(name);
        if (result != 0)
        {
            String out = vars.dm.GetErrorMsg(result);
            stdout.println("Error Message = " + out);
        } 
        else
            stdout.println("The connection " + name + " is connected.");
    }

    private void doEnum() throws Exception
    {
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }
        // A fixed 50-slot array is passed with a limit of 50; slots left null are skipped when
        // printing.
        String results[] = new String[50];
        // Defaults to "entry". Any word other than entry or connection fetches nothing, so every
        // slot stays null and nothing is printed.
        String subcommand = nextStringArg("entry");
        if (subcommand.equals("entry"))
        {
            stdout.println("Getting Entries");
            vars.dm.EnumEntries(results, 50);
        }
        else if (subcommand.equals("connection"))
        {
            stdout.println("Getting connections");
            vars.dm.EnumActiveConnections(results, 50);
        }

        for (int i = 0; i < results.length; i++)
        {
            if (results[i] == null)
                continue;
            stdout.println(results[i]);
        }
    }

    private void doHangUpNow(String name) throws Exception
    {
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }
        // As with dial, a non-zero result is an error code; here the code itself is printed
        // alongside its text.
        int result = vars.dm.HangUp(name);
        if (result != 0)
        {
            String errorMsg = vars.dm.GetErrorMsg(result);
            stdout.println("Error Message (" + result + ") = " + errorMsg);
        }
        else
            stdout.println("The connection " + name + " has been disconnected.");
    }

    private void doMsg() throws Exception
    {
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }
        // A missing code defaults to 0.
        int code = nextIntArg(0);
        String out = vars.dm.GetErrorMsg(code);
        stdout.println("Error Message = " + out);
    }

    private void doIsConnected() throws Exception
    {
        if (vars.dm == null)
        {
            stderr.println("Initialize the dll first by running 'ras init'");
            return;
        }
        // A missing name is passed to IsConnected as the empty string.
        String name = nextStringArg("");
        boolean connected = vars.dm.IsConnected(name);
        stdout.println("The connection " + name + (connected ? " is " : " is not ") + "connected.");
    }
}
