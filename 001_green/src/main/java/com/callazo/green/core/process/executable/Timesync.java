/*
 * Runs a time synchronization from the node the user currently has selected by passing the user's
 * session and that node to TimeSyncService.execTimeSync. An optional -force argument sets the
 * force flag passed with the request. Each failure prints a message to stderr and returns
 * EXEC_ERROR: a TimeSyncException shows its own message, and a CoreNotFoundException is prefixed
 * with the node's full path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.ui.UserSession;

/**
 * A utility command to execute time synch from the current node and its
 * children.
 */
public class Timesync extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 0xfb;
        info.description =
                "Sends timesync request to all devices under the current location\r\n"
                        + "on network tree. Note: For CMnet networks, executing a timesync on a device\r\n"
                        + "sends timesync requests to its gateway, and all the devices under that gateway.";
        info.usage =
                "timesync .................... Executes timesync from current location\r\n"
                        + "timesync -force ............. Forces timesync (if site has disabled timesync)\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        boolean force = false;
        // A null default means no argument leaves force false. Any argument other than exactly
        // "-force" is ignored without an error.
        String forceTimesync = nextStringArg(null);
        if (forceTimesync != null && forceTimesync.equals("-force"))
            force = true;
        // The session from getUser goes to the service together with currentNode.
        UserSession uSession = getUser();
        try
        {
            TimeSyncService.execTimeSync(uSession, currentNode, force);
            return CoreProcess.EXEC_OK;
        }
        catch (TimeSyncService.TimeSyncException e)
        {
            stderr.println(e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        catch (CoreNotFoundException e)
        {
            // Includes the node's full path, since the exception message alone may not name the
            // node.
            String msg = "Unable to timesync " + currentNode.getFullPath() + " : " + e.getMessage();
            stderr.println(msg);
            return CoreProcess.EXEC_ERROR;
        }
    }

}
