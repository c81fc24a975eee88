/*
 * Implements a developer command that reloads the data behind a mount point. It resolves the path
 * argument (default ".") to a node, finds the corresponding node in the root session, and
 * re-mounts that node using the node's own MOUNT attribute. Any failure prints a stack trace and
 * returns EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Reloads the nodes linked to a given mount.
 */

public class Remount extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Reloads the data for a given mount point.";

    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public int builtinMain()
    {
        try {
            String path = nextStringArg(".");
            CoreNode reloadNode = currentNode.evalToNode(path);

            // The cast assumes the root session's corresponding node is a RootNode; if it is not,
            // the ClassCastException is caught below.
            RootNode rootReloadNode = (RootNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(reloadNode);

            rootReloadNode.temporarilyReMount(rootReloadNode.getAttribute(CoreNode.MOUNT));

            return CoreProcess.EXEC_OK;
        } catch (Exception e) {
            e.printStackTrace(stdout);
        }

        return CoreProcess.EXEC_ERROR;
    }
    
}
