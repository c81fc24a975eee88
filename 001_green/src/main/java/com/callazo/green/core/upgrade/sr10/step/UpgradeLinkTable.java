package com.callazo.green.core.upgrade.sr10.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Moves the links stored as children of /metadata/links in the core db into the link table,
 * removing the link nodes from the core db and finally deleting the /metadata folder.
 */
public class UpgradeLinkTable implements Step
{
    // bit fields for store link data bytes.
    private static final byte TOOLS_LOCKED = 1;
    private static final byte CLEAN_UP_TO_LINK = 2;
    /**
     * Number of link nodes processed between intermediate commits, bounding how much pending work
     * builds up before a flush.
     */
    private static final int LIMIT = 5000;

    public void execute()
    {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Upgrading link table");

        // open session that will allow modifications to the tree.
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), CoreDataSession.OPEN_WRITABLE);

            // get direct interface to core db, so we can remove stuff without affecting the node tree.
            CoreDB coreDb = CoreDatabaseServer.getCoreDB();

            int count = 0;

            List links = session.getRoot().evalToNodes("/metadata/links/*");
            Iterator linkIter = links.iterator();
            while (linkIter.hasNext())
            {
                CoreNode node = (CoreNode) linkIter.next();
                // Each link is written to the link table before its node is deleted, so a failure
                // between the two leaves the node in place rather than losing the link.
                putNodeInLinkTable(node);

                coreDb.deleteNode(node);
                count++;
                // in case this is a really big link table, flush it out to the db every once in a while.

                if ( count == LIMIT )
                {
                    // The link table is committed before the core db so the deleted nodes of a
                    // batch are never committed ahead of their link rows.
                    LinkTable.commitChangesToDB();

                    // and delete nodes from last batch
                    coreDb.commit();
                    // Reset so the next flush happens after another LIMIT links; a final partial
                    // batch is committed only by the session commits below.
                    count = 0;
                }

                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
                // Checked once per link, so cancelling can stop the upgrade partway through with
                // earlier batches already committed.
                UpgradeUtility.checkForCancelled();
            }

            // Runs only after every link node is moved; the whole /metadata folder goes, not just
            // its links child.
            session.getRoot().evalToNode("/metadata").delete();

            session.commit();
            // Both the session and the root session are committed so the folder deletion reaches
            // the database.
            CoreDataSession.getRootSession().commitRootToDB();

        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        catch (DatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        catch (CoreExpressionException e)
        {
            // can happen if no metadata exists
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * The reference name must be "link" followed by the numeric id, e.g. "link42" gives id 42; a
     * non-numeric suffix throws NumberFormatException.
     */
    public void putNodeInLinkTable(CoreNode node)
    {
        // link node, store data in db.
        String refName = node.getReferenceName();
        if (!refName.startsWith("link"))
            throw new UpgradeFailedException("Found link with invalid reference name: " + refName);

        int id = Integer.parseInt(refName.substring(4));
        String to = node.getValueString();
        String from = node.getAttribute(CoreNode.TARGET);
        short type;
        try
        {
            type = NodeType.toNodeType(node.getAttribute(CoreNode.LINK_TYPE));
        }
        catch(NodeType.NodeTypeException e)
        {
            throw new UpgradeFailedException("Found link with invalid link type: " + node.getAttribute(CoreNode.LINK_TYPE), e);
        }

        // Flags combine bits: a link with an on-target-delete attribute and tools locked gets 2 |
        // 1 = 3.
        byte flags = 0;
        if (node.hasAttribute(CoreNode.ON_TARGET_DELETE))
            flags |= CLEAN_UP_TO_LINK;
        if (node.getBooleanAttribute(CoreNode.TOOLS_LOCKED))
            flags |= TOOLS_LOCKED;

        LinkTable.addLinkDuringUpgrade(id, from, to, type, flags);
    }
}
