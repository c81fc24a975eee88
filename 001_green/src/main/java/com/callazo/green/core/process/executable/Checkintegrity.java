/*
 * Runs one or all of four integrity checks, chosen by a single argument that defaults to "all",
 * and prints the errors they report. builtinMain collects the matching check objects into a list
 * and hands each one the same reporter. It prints a success line only when no check returned
 * false.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.integrity.DeviceIntegrityCheck;
import com.callazo.green.core.integrity.EquipmentIntegrityCheck;
import com.callazo.green.core.integrity.IntegrityCheck;
import com.callazo.green.core.integrity.IntegrityProgressReporter;
import com.callazo.green.core.integrity.SiteIntegrityCheck;
import com.callazo.green.core.integrity.SourceTreeIntegrityCheck;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;
import java.util.List;

public class Checkintegrity extends CoreBuiltinBase {
    static public final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Checks integrity of the system";
        info.usage = "checkintegrity [all|device|equipment|site|sourcetree]";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        String arg = nextStringArg("all");
        // With "all" every condition below matches, so the checks run in device, equipment, site,
        // source-tree order.
        List checkList = new ArrayList();
        if (arg.equals("device") || arg.equals("all"))
            checkList.add(new DeviceIntegrityCheck());
        if (arg.equals("equipment") || arg.equals("all"))
            checkList.add(new EquipmentIntegrityCheck());
        if (arg.equals("site") || arg.equals("all"))
            checkList.add(new SiteIntegrityCheck());
        if (arg.equals("sourcetree") || arg.equals("all"))
            checkList.add(new SourceTreeIntegrityCheck());
        // Prints only the error message, ignoring its number and fatal flag, and discards reports
        // of added nodes.
        IntegrityProgressReporter myReporter = new IntegrityProgressReporter() {
            public void reportError(int errorNumber, String errorMsg, boolean isFatal) {
                stdout.println(errorMsg);
            }

            public void reportAddition(CoreNode addedNode) {
            }
        };
        // An argument matching none of the names leaves the list empty, which is the only case
        // that returns 1.
        if (checkList.isEmpty()) {
            stdout.println("Unknown argument: " + arg);
            return 1;
        }
        boolean success = true;
        // A failed check does not stop the loop; later checks still run.
        for (Object aCheckList : checkList) {
            IntegrityCheck check = (IntegrityCheck)aCheckList;
            stdout.println("Doing " + check);
            if (!check.doCheck(myReporter))
                success = false;
        }
        if (success)
            stdout.println("Integrity Check successful.  No problems found.");
        // Returns EXEC_OK even when a check failed; a failure shows only as the missing success
        // line.
        return CoreProcess.EXEC_OK;
    }

}
