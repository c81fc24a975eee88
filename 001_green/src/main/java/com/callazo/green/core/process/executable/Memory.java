/*
 * Shell command that reports JVM heap figures and can request garbage collection. With -free it
 * prints the figures, runs finalization and gc, then prints them again so the two lines can be
 * compared.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;
import java.text.NumberFormat;

public class Memory extends CoreCommandBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Display memory stats and do gc.";
        info.usage =
"memory [-show] : shows memory usage\r\n" +
"memory -free   : attempts to free up memory (do gc)";
    }

    @SuppressWarnings("UnusedDeclaration")
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        // With no argument the default -show comes back, so a bare "memory" prints the stats. Any
        // word other than -show or -free gives a usage error.
        String subcommand = nextStringArg("-show");

        if (subcommand.equals("-show"))
            return doShow(stdout);
        else
            if (subcommand.equals("-free"))
                return doFree(stdout);
            else
                return usageError();
    }

    public static int doFree(PrintWriter out)
    {
        doShow(out);

        System.runFinalization();
        System.gc();

        doShow(out);

        return 0;
    }

    public static int doShow(PrintWriter out)
    {
        Runtime rt = Runtime.getRuntime();
        NumberFormat format = NumberFormat.getInstance();

        long totalMem = rt.totalMemory();
        long freeMem = rt.freeMemory();
        // Used is what the current heap holds minus its free part. For example, total 64,000,000
        // less free 40,000,000 gives 24,000,000. Heap the runtime has not yet reserved is not
        // counted in any figure.
        long usedMem = totalMem - freeMem;

        out.println("memory: Total= " + format.format(totalMem) +
            ", Used= " + format.format(usedMem) +
            ", Free= " + format.format(freeMem) + " bytes");
        return 0;
    }

}
