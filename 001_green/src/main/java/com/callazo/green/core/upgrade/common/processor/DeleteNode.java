/*
 * Deletes either the node it runs on or the node reached by evaluating the element's trimmed text
 * as a path from it. When detail tracing is on, it logs the deleted node's full path.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Processor which deletes the current node or the node at the specified path.
 */
public class DeleteNode implements Processor
{
    private static final CJTrace trace = new CJTrace(DeleteNode.class);

    private String nodePath;

    public DeleteNode( Element sourceElem )
    {
        nodePath = sourceElem.getTextTrim();
    }

    public void execute( CoreNode node )
    {
        try
        {
            String myPath;
            // Empty text means the current node itself is the one deleted.
            if ( nodePath.length() == 0 )
            {
                // The path is read before delete so that the trace message can still name the node
                // afterwards.
                myPath = node.getFullPath();
                node.delete();
            }
            else
            {
                CoreNode targetNode = node.evalToNode(nodePath);
                myPath = targetNode.getFullPath();
                targetNode.delete();
            }
            if ( trace.detail ) trace.info("Deleted node " + myPath);
        }
        catch (CoreExpressionException e)
        {
            // ignore -- nothing to delete
        }
        catch(CoreDatabaseException e)
        {
            // Unlike a path that fails to evaluate, which is treated as nothing to delete, a
            // database failure stops the upgrade with the cause attached.
            throw new UpgradeFailedException("Error deleting node", e);
        }
    }
}
