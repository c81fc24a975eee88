/*
 * Developer command that creates a child under the current node, either as a new node of a named
 * type or as a clone of another node. The first argument is tried as a type name. When NodeType
 * rejects it, that same argument is evaluated as a path to the node to clone, and the next
 * argument becomes the clone's reference name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Mkn extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Make node.";
        info.usage =
"mkn <type> <reference-name> [<display-name>]\r\n" +
"or\r\n" +
"mkn <clone-source-path> [<reference-name]";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        String type = nextStringArg(null);
        if (type == null)
            return usageError();

        try
        {
            try
            {
                // A NodeTypeException here is not reported as an error; it switches to clone mode.
                short nodeType = NodeType.toNodeType(type);

                String refName = nextStringArg(null);
                // A missing display name defaults to an empty string. A missing reference name is
                // passed as null.
                String dispName = nextStringArg("");
                getCurrentNode().createChild(nodeType, refName, true, dispName);
            }
            catch (NodeType.NodeTypeException e)
            {
                String refName = nextStringArg(null);
                CoreNode cloneNode = getCurrentNode().evalToNode(type);
                cloneNode.clone(getCurrentNode(), refName);
            }

            return CoreProcess.EXEC_OK;
        }
        catch (Exception e)
        {
            stderr.println("error: " + e);
            return CoreProcess.EXEC_ERROR;
        }
    }
}
