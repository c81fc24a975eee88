package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Processor which makes the current node the blob master of all of its children.
 */
public class MakeBlobMaster implements Processor
{
    private String path;

    public MakeBlobMaster( Element sourceElem )
    {
        // Null when the "path" attribute is absent, in which case the current node is converted.
        path = sourceElem.getAttributeValue("path");
    }

    public void execute( CoreNode node )
    {
        try
        {
            CoreNode useNode = node;
            if ( path != null )
            {
                try
                {
                    useNode = node.evalToNode(path);
                }
                catch (CoreExpressionException e)
                {
                    throw new UpgradeFailedException("Failed to evalute path \"" + path + "\"", e);
                }
            }

            //if this is already a blob master, don't do anything
            if ( useNode.getIsBlobMaster() )
                return;

            // Both checks run before anything is moved, so a refused conversion leaves the tree
            // untouched.
            assertNoGlobalRefsUnderRoot(useNode);
            assertNoToLinks(useNode);
            // The temp node is created under the parent so the children have somewhere to live
            // while useNode's flag changes.
            CoreNode useParent = useNode.getParent();
            // Create a temp node
            CoreNode tmpNode = useParent.createChild((short) 37, useParent.makeUniqueRefName("~tmpnode"));

            // Move everything under node to the temp node
            for ( Iterator i = useNode.getChildren().iterator(); i.hasNext(); )
                ((CoreNode)i.next()).setParent(tmpNode);

            // make the useNode a blob master
            useNode.setFlag(CoreNode.IS_BLOB_MASTER,true);

            // and clone everything back
            for ( Iterator i = tmpNode.getChildren().iterator(); i.hasNext(); )
                (((CoreNode)i.next())).clone(useNode);

            // Finally delete the temp node
            tmpNode.delete();
        }
        catch (CoreIllegalOperationException e)
        {
            throw new UpgradeFailedException("Error while converting tree to a blob tree", e );
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Error while converting tree to a blob tree", e);
        }
    }

    /**
     * A tree cannot be converted to a blob tree if any descendants have global reference names.
     * This throws an UpgradeFailedException if it finds global reference names.  It assumes
     * the root node itself is global, but any descendants that are global is very strange.
     */
    private void assertNoGlobalRefsUnderRoot(final CoreNode rootNode)
    {
        // Collects every offending name so the exception lists all of them, not just the first.
        final List globals = new ArrayList();

        //make a walker to look for global references
        TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // The root is skipped because it is expected to be global; only descendants are
                // refused.
                if ( node != rootNode && RefName.isGlobal(node.getReferenceName()) )
                    globals.add(node.getReferenceName());
            }
        };

        // Use the walker
        try
        {
            walker.start(rootNode);
        }
        catch (TreeWalkerException e)
        {
            throw new UpgradeFailedException("Error while looking for global references under tree being converted to a blob tree", e);
        }

        //if we found globals, throw an exception
        if ( !globals.isEmpty() )
            throw new UpgradeFailedException("Cannot make " + rootNode +
                                             " a blob master when has descendants with global reference names " + globals + ".");
    }

    /**
     * A tree cannot be converted to a blob tree if any descendants have to-links.
     * This throws an UpgradeFailedException if it finds descendants with links.
     */
    private void assertNoToLinks(CoreNode node)
    {
        //check each child for links pointing into its subtree
        for ( Iterator it = node.getChildren().iterator(); it.hasNext(); )
        {
            CoreNode child = (CoreNode)it.next();
            // Prefix match on each child's full path finds links aimed anywhere in that child's
            // subtree.
            Collection links = node.getSession().linkTable.findLinksToStartsWith(child.getFullPath(), (short) 0);

            List linkNames = new ArrayList();
            if ( !links.isEmpty() )
            {
                for ( Iterator it2 = links.iterator(); it2.hasNext(); )
                {
                    LinkTable.LinkData link = (LinkTable.LinkData) it2.next();
                    linkNames.add(link.getName());
                }

                // Fails on the first child with incoming links; later children are not checked.
                throw new UpgradeFailedException("Case not handled where links point into the tree being converted to a blob tree.  Links: " + linkNames);
            }
        }
    }
}
