/*
 * Lists every row of the history table, read from the core database. Each entry prints its date,
 * build and operation on one line, then its text on its own line, then a blank line. If the query
 * fails, the message is printed and the command returns 1.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

public class Showhistory extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo(); // show up in help

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Show the contents of the history table";
        info.usage = "showhistory";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }


    public int builtinMain() {
        List entries = null;
        try {
            entries = CoreDatabaseServer.getCoreDB().selectAllHistoryEntries();
        } catch (DatabaseException e) {
            stdout.println("Exception executing query: " + e.getMessage());
            return 1;
        }

        // DateFormat.getInstance gives the default locale's short date-and-time format.
        DateFormat df = DateFormat.getInstance();

        for (Iterator it = entries.iterator(); it.hasNext();) {
            CoreDB.HistoryEntry entry = (CoreDB.HistoryEntry) it.next();
            // Date and build are passed to CJIO.formatToLength with lengths 17 and 18, and each is
            // followed by three spaces before the operation on the same line.
            stdout.print(CJIO.formatToLength(df.format(entry.date), 17, true));
            stdout.print("   ");
            stdout.print(CJIO.formatToLength(entry.build, 18, true));
            stdout.print("   ");
            stdout.println(entry.operation);
            stdout.println(entry.text);
            stdout.println();
        }
        return CoreProcess.EXEC_OK;
    }
}
