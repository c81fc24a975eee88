/*
 * Runs the dbstat command, which prints the database server's statistics text. The -v and -a flags
 * set the verbose and accuracy options passed to that call. Any exception is printed as a stack
 * trace and reported as EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Implements the dbstat command which displays statistics about the database
 */
public class Dbstat extends CoreBuiltinBase {

    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Display statistics about the database.";
        info.usage =
                "dbstat [-v] [-a]"
        ;
    }

    public int builtinMain() {

        boolean verbose = false;
        boolean demandAccuracy = false;
        // Flags may come in any order and may repeat; an argument that is neither -v nor -a is
        // ignored without a message.
        while (hasMoreArgs()) {
            String s = nextStringArg("");
            if (s.equals("-v"))
                verbose = true;
            else if (s.equals("-a"))
                demandAccuracy = true;
        }
        try {
            stdout.println(CoreDatabaseServer.getDbStat(verbose, demandAccuracy));
        } catch (Exception e) {
            // The full trace text goes to the command's output, not just the exception message.
            stdout.println(CJIO.traceToString(e));
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }
}
