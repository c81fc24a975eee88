/*
 * Developer command that moves a node by making it a child of another node; both are given as
 * expressions evaluated from the current node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Mv extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Move a node to a destination directory.";
        info.usage = "Mv [src] [dest]\r\nWhere src and dest are GQL expressions";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain()
    {
        String src = nextStringArg(null);
        String dest = nextStringArg(null);

        if(src == null || dest == null)
            return usageError();

        try
        {
            // Both expressions are evaluated before setParent, so if either evaluation throws,
            // nothing is moved. The exception's stack trace goes to stderr and the command returns
            // EXEC_ERROR.
            CoreNode srcNode = currentNode.evalToNode(src);
            CoreNode destNode = currentNode.evalToNode(dest);
            srcNode.setParent(destNode);
            
            return CoreProcess.EXEC_OK;
        }
        catch (Exception e)
        {
            e.printStackTrace(stderr);
            return CoreProcess.EXEC_ERROR;
        }

    }
}
