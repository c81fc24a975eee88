/*
 * Forces every node under a starting node to be loaded into memory by walking the tree depth-first
 * and asking each node for its children. With the "root" argument the walk starts at the root
 * session's node that corresponds to the current node; otherwise it starts at the current node. An
 * interrupt or a Java Error ends the walk with a message, not a failed exit code.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessInterruptException;

import java.util.List;

/*$categories: dev*/
/**
 * Explodes a tree of nodes into memory by loading all subnodes.
 */
public class Explodetree extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        
        info.userType=CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType=CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description="Explodes a tree of nodes in the memory (be carefull!).";
        info.usage="explodetree [root]";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Loads all subnodes of the current node, or of its counterpart in the root session.
     */
    public int builtinMain()
    {
        CoreNode node=null;
        try
        {
            // Failing to map the current node into the root session is the only case that returns
            // EXEC_ERROR.
            if (nextStringArgIs("root"))
             node=CoreDataSession.getRootSession().getCorrespondingCoreNode(currentNode);
            else
                node=currentNode;
        }
        catch (CoreNotFoundException e)
        {
            stdout.println("Error translating currentNode to root session:  "+e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        stdout.print("Pulling in all subnodes...this can take awhile....");
        // Flushed so the progress text appears before the possibly long walk starts.
        stdout.flush();
        try
        {
            explodeTree(node);
            stdout.println("done.");
        }
        catch (CoreProcessInterruptException e)
        {
            stdout.println("interrupted by user.");
        }
        catch (Error e)
        {
            // Errors such as OutOfMemoryError, or StackOverflowError from the recursion on a very
            // deep tree, are printed here rather than propagated.
            e.printStackTrace(stdout);
        }
        return CoreProcess.EXEC_OK;
    }

    private void explodeTree(CoreNode node)
    {
        checkAbort();
        List children=node.getChildren();
        int n=children.size();
        for (int i=0; i<n; i++)
        {
            checkAbort();
            CoreNode child=(CoreNode)children.get(i);
            explodeTree(child);
        }
    }
}
