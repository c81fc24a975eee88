package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

public abstract class CoreBuiltinBase extends CoreCommandBase
{
    private static final CJTrace trace = new CJTrace(CoreBuiltinBase.class);

    abstract public int builtinMain();

    protected CoreNode currentNode;    // builtins use the shell's current node
    private CoreNode originalNode;   // builtins note if the shell provided a current node

    /**
     * Builtins run in the shell's own context, so the shell's current node is copied in and any
     * change is written back after builtinMain.
     */
    public final int commandMain() // final because this code calls builtinMain
    {
        claimBuiltinMode();
        currentNode = originalNode = super.getCurrentNode();
        int returnValue = builtinMain();

        // hand a changed current node back to the shell
        if (currentNode != originalNode)
        {
            try
            {
                super.setCurrentNode(currentNode);
            }
            catch(CoreDatabaseException e)
            {
                stderr.print("Builtin: error setting current working node: " + e);
            }
        }
        return returnValue;
    }

    /**
     * Builtins share the shell's session, so asking for a separate one aborts the process.
     */
    public void openDataSession()
    {
        String errorMessage = "Internal Error - builtin tried to get its own data session.";
        stderr.println(errorMessage);
        trace.error(errorMessage);
        throw new CoreProcessQuitError(errorMessage);
    }

    public CoreNode getCurrentNode()
    {
        return currentNode;
    }

    public void setCurrentNode(CoreNode n)
    {
        currentNode = n;
    }
}
