/*
 * Implements the getdeferrednodes builtin, where the first argument picks the mode. "wait" asks
 * the current node's session for its deferred nodes with both flags set, optionally bounded by "-t
 * <seconds>", times the call and maps its boolean result to EXEC_OK or EXEC_ERROR. Any other first
 * argument makes a single call with no timeout and both flags cleared. The static info block
 * supplies the privilege, help and usage text that the command framework reads through
 * getProcInfo.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Builtin command <code>getdeferrednodes</code> that uploads parameters for nodes
 * in the deferred lists, optionally waiting for the result.
 */
public class Getdeferrednodes  extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Initiates the action of uploading parameters for nodes in the deferred lists.";
        info.usage = "getdeferrednodes................Uploads parameters for nodes in the deferred lists. \r\n" +
                "getdeferrednodes wait...........Uploads parameters using sync request for nodes in the deferred lists.\r\n" +
                "getdeferrednodes wait -t <timeout in seconds>..Uploads parameters using sync request for nodes in the deferred lists, but only waits the specified number of seconds.\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {

        // Defaults to "show" when no argument is given; only "wait" is special, so "show" or any
        // other word takes the plain call at the end.
        String subcommand = nextStringArg("show").toLowerCase();

        try {
            if (subcommand.equals("wait")) {
                long timeout = -1;
                boolean fSuccessful;
                // Only "-t" sets a timeout; anything else leaves it at -1.
                String arg =nextStringArg("show").toLowerCase() ;
                if (arg.equals("-t")){
                    // A missing number gives -1; e.g. "-t 5" becomes 5000 ms, and "-t 0" stays 0
                    // because 0 > -1.
                    timeout = nextIntArg(-1);

                    // seconds to milliseconds; negative means no timeout
                    timeout = (timeout > -1) ? (timeout * 1000) : -1;
                }
                long startTime = System.currentTimeMillis();
                fSuccessful = getCurrentNode().getSession().getDeferredNodes(timeout, true, true, FieldPriority.DEFAULT);
                long stopTime = System.currentTimeMillis();
                long duration = stopTime - startTime;
                if(fSuccessful){
                    stdout.println("Status: EXEC_OK  Duration (msecs): " + duration);
                    return CoreProcess.EXEC_OK;
                }
                else{
                    stdout.println("Status: EXEC_ERROR  Duration (msecs): " + duration);
                    return CoreProcess.EXEC_ERROR;
                }

            }

            // The result is discarded here, so this path reports EXEC_OK unless a CJException is
            // thrown.
            getCurrentNode().getSession().getDeferredNodes(-1, false, false, FieldPriority.DEFAULT);

            return CoreProcess.EXEC_OK;
        } catch (CJException e) {
            stderr.println("Error collecting deferred nodes. " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
    }
}
