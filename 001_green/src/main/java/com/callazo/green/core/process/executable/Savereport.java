/*
 * Saves the report at the current node, or at an optional expression relative to it, as an Excel
 * file named by the first argument. Each stage runs in turn and has its own error message and
 * error return: argument check, privilege check, expression evaluation, report construction and
 * save.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.f1j.F1Report;

public class Savereport extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description = "Saves a Formula One report as an excel spreadsheet";
        info.usage = "SaveReport filename [ReportExpression]\r\n";
    }


    /**
     * Returns the command info
     *
     * @return CoreProcInfo for the command
     */

    
    public static final CoreProcInfo getProcInfo() {
        return info;
    }


    /**
     * Execute the savereport command
     *
     * @return 0 - for success, 2 for failure
     */

    
    @Override
    public int builtinMain() {
        // args[1] is the filename and args[2] the optional expression. Fewer than two entries
        // therefore means no filename was given.
        if (args.length < 2) {
			stderr.println("Error - not enough arguments.  Syntax is 'SaveReport filename [ReportExpression]'");
			return CoreProcess.EXEC_ERROR;
		}
		// This is a second privilege check on top of the command's file-I/O privilege. On failure
		// the user session is notified instead of stdout.
		if (!getCurrentNode().hasFuncPriv(PrivilegeSet.FUNC_MAINTAIN_GRAPHS_AND_REPORTS)) {
			getCurrentNode().getSession().getUserSession().notifyUserOfError(ErrorNumber.COMMAND_NOT_AUTHORIZED_ERROR, "Command Requres Maintain Graphs and Reports Privilege", new String[]{"SaveReport"});
			return CoreProcess.EXEC_ERROR;
		}
        // Without an expression, the report is built from the current node itself.
        CoreNode reportLocation = getCurrentNode();
        if (args.length > 2) {
			try {
				reportLocation = reportLocation.evalToNode(args[2]);
			}
			catch (Exception ex) {
			    stderr.println("Error evaluating report expression:" + ex);
				return CoreProcess.EXEC_ERROR;
			}
		}
        F1Report report;
        try {
			// The same node is passed as both constructor arguments. Reporting mode must be
			// enabled before the save below.
			report = new F1Report(reportLocation, reportLocation);
			report.enableReportingMode();
		}
		catch (Exception ex) {
		    stderr.println("Error running report:" + ex);
			return CoreProcess.EXEC_ERROR;
		}
        try {
			// The file is written only after the report was built without error.
			report.saveAsExcel(args[1]);
		}
		catch (Exception ex) {
		    stderr.println("Error saving report:" + ex);
			return CoreProcess.EXEC_ERROR;
		}
        return CoreProcess.EXEC_OK;
	}
}
