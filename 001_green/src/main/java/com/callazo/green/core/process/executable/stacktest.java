/*
 * Runs the built-in BACnet and CMnet stack self-tests and prints whether each passed. builtinMain
 * maps the subcommand to one test, both tests, or a change of the debug flag that each test run
 * receives.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.tests.BACnetTestStack;
import com.callazo.green.core.comm.tests.CMnetTestStack;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Run network tests for various network types
 */
public class stacktest extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    /**
     * Static, so a debug change made by one run carries over to later stacktest runs for as long
     * as the class stays loaded.
     */
    private static boolean debug;
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Test Stack commands.";
        info.usage = "stacktest [<bacnet|cmnet>] ...........runs auto test for bacnet or cmnet\r\n";

        debug = false;
    }

    public
    static
    final
    CoreProcInfo getProcInfo() {
        return info;
    }


    public int builtinMain()
    {
        try
        {
            // An empty or unknown subcommand falls through to the last branch and runs both
            // suites.
            String subcommand = nextStringArg("").toLowerCase();
            if (subcommand.equals("help"))
                 stdout.println(info.usage);
            else if (subcommand.equals("bacnet"))
                doBACnetTest();
            else if (subcommand.equals("cmnet"))
                doCMnetTest();
            else if (subcommand.equals("debug"))
            {
                   // Each "stacktest debug" flips the flag, so running it twice restores the
                   // previous setting.
                   debug = !debug;
                System.out.println("Changing debug status to " + (debug? "ON" : "OFF"));
            }
            else
            {
                doBACnetTest();
                doCMnetTest();
            }
        }
        catch (Exception e)
        {
            stdout.println(CJIO.traceToString(e));
        }

        return CoreProcess.EXEC_OK;
    }

    private void doBACnetTest()
    {
        BACnetTestStack me = new BACnetTestStack();
        // runTests reports failure with a nonzero return value; the result goes to System.out, not
        // the command's stdout.
        if (me.runTests(debug)!=0)
            System.out.println("BACnet Tests Failed");
        else
            System.out.println("BACnet Tests Succeeded");
    }

    private void doCMnetTest()
    {
        CMnetTestStack me = new CMnetTestStack();
        // Same pass/fail rule as the BACnet test: only a return of 0 counts as success.
        if (me.runTests(debug)!=0)
            System.out.println("CMnet Tests Failed");
        else
            System.out.println("CMnet Tests Succeeded");
    }

}
