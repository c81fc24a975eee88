/*
 * Re-syncs the Metadata table with the Trenddata table for a single trend ID by calling
 * TrendDB.syncMetadataWithTrenddata. The steps run in a fixed order: the "runmode" property must
 * equal "DESIGN", then an integer trend ID must be given, then the sync runs and its boolean
 * result picks the message shown.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Checktrends extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Synchronizes data in Metadata table with Trenddata table information for given Trend ID";
        info.usage = "checktrends <trendID>";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }


    @Override
    public int builtinMain()
    {
        String runMode = Core.getProperty("runmode");
        // The comparison is case-sensitive, so "design" is rejected.
        if (!runMode.equals("DESIGN"))
        {
            stderr.println("This command can be run only in DESIGN mode.");
            return CoreProcess.EXEC_ERROR;
        }

        // -1 is the default for a missing argument, so an explicit -1 is also treated as missing.
        int tid = nextIntArg(-1);
        if (tid == -1)
        {
            stderr.println("Usage: checktrends <trendID>");
            return CoreProcess.EXEC_ERROR;
        }

        TrendDB trenddb = CoreDatabaseServer.getTrendDB();

        try
        {
            // True means an inconsistency was found and repaired; false means nothing needed
            // changing.
            boolean wasCorrupt = trenddb.syncMetadataWithTrenddata(tid);
            if (wasCorrupt)
            {
                stdout.println("The Metadata and Trenddata for Trend ID " + tid + " was found to be inconsistent and the problem has been fixed");
            }
            else
            {
                stdout.println("No problem was detected for Trend ID " + tid);
            }

            return CoreProcess.EXEC_OK;
        }
        catch (Exception e)
        {
            stderr.println("checktrends failed: " + e.getMessage());
            // A failure is written both to stderr and to the fault log, and returns EXEC_ERROR.
            CJProduct.logFault(e.getMessage(), e);
            return CoreProcess.EXEC_ERROR;
        }
    }
}
