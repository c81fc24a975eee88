/*
 * Implements a developer command that sets the current node's reference name to its one argument.
 * Standard options are handled first, and the command ends with success when checkDefaultOptions
 * reports it handled them; an empty or missing name prints an error and returns EXEC_ERROR without
 * changing the node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Sets a node's reference name.
 *
 */

public class Rename extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Renames the current node to the given name.";

    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public int builtinMain()
    {
        if (checkDefaultOptions())
            return CoreProcess.EXEC_OK;
        String newName = nextStringArg("");
        if (newName.length() == 0)
        {
            stdout.println("A non-empty new reference name must be specified.");
            return CoreProcess.EXEC_ERROR;
        }
        getCurrentNode().setReferenceName(newName);
        return CoreProcess.EXEC_OK;
    }
    
}
