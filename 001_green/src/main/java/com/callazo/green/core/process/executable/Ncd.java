package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Core version of ncd
 */
public class Ncd extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Change current node in the database.";
        info.usage = "ncd  [<path>] ";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * This is the method that is called when the command is run.  Since this
     * executable is executing as a Builtin, the command line isn't passed
     * in; instead the command line args are broken out into freespace, options,
     * and Nodesets (available in the inherited CoreBuiltinBase).
     * @return  the return value for the process.
     *          Return of 0 means success, anything else is an error.
     */
    public int builtinMain()
    {
        String path = nextStringArg(null);

        // if no arg print out the current node and return
        if(path == null || path.length() == 0)
        {
            stdout.println(currentNode.getFullPath());
            return CoreProcess.EXEC_OK;
        }

        try
        {
            // ".." on a node of type 1 leaves the current node unchanged
            if(currentNode.getNodeType() == 1 && path.equals(".."))
                return CoreProcess.EXEC_OK;
            // The dot-dot segments are rewritten before evalToNode, so relative paths like "../x"
            // are resolved against the current node.
            path = CommandLineUtils.convertDotDots(path);
            CoreNode testNode = currentNode.evalToNode(path);
                //see if the user has view privilege
            if(testNode.hasViewPriv())
                currentNode = testNode;
            else
                stderr.println("Access Denied, no privilege to view");
        }
        catch(CoreExpressionException e)
        {
            stderr.println("ncd error: "+e);
            return CoreProcess.EXEC_ERROR;
        }

        return CoreProcess.EXEC_OK;
    }
}
