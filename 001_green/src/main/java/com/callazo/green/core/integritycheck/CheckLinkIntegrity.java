/*
 * Scans the whole link table in one session. For each link, the FROM path is evaluated from the
 * root and the TO path relative to the resolved owner node, and each failure becomes a Problem
 * whose tool data is a BadLinkInfo. The loop reports progress for each link and stops early if the
 * user cancels, keeping the problems found so far. In autofix mode, fixProblem acts only on
 * fixable problems. It opens a fresh session, deletes the recorded owner node if there is one,
 * then deletes the link and commits.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeType;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * CheckLinkIntegrity checks for broken links in the system's link table. It attempts to resolve each FROM and TO field.
 * A link whose FROM cannot be resolved is reported as a fixable error. A link whose TO cannot be resolved is reported,
 * and is only fixable when it points to a "link" target from the download tree.
 */
public class CheckLinkIntegrity extends AbstractTool implements CustomTool
{
    /**
     * Detail for bad links is written here only when general tracing is on; the Problems are
     * recorded regardless.
     */
    private static final CJTrace trace = new CJTrace(CheckLinkIntegrity.class);

    /**
     * MessageFormat patterns in which doubled single quotes print literal quotes. In the TO
     * message {0} is the source path and {1} the target; in the FROM message {0} is the link name,
     * {1} the source and {2} the target.
     */
    private static final String BAD_TO_LINK_ERROR_MESSAGE = "''{0}'' is linked to non-existent node ''{1}''";
    private static final String BAD_FROM_LINK_ERROR_MESSAGE = "Serious error encountered. Link from non-existent source ''{1}''. Target: ''{2}''. Link: ''{0}''";

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }

    public void fixProblem(Problem prob, UIPrompter prompter) throws Exception
    {
        // Warnings are created non-fixable, so only ERROR problems reach the deletion code.
        if (getCurrentMode() == MODE_AUTOFIX && prob.isFixable())
        {
            BadLinkInfo info = (BadLinkInfo) prob.getToolData();
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);
                // The text accumulates as the steps run, for example "Deleted node /a/b. Deleted
                // L1".
                String solution = "";
                if (info.sourceLinkNode != null)
                {
                    // For a bad-TO error the owner node itself is deleted, after being looked up
                    // again in this write session.
                    CoreNode sourceNode = session.getCorrespondingCoreNode(info.sourceLinkNode);
                    solution = solution + "Deleted node " + sourceNode.getFullPath() + ". ";
                    sourceNode.delete();
                }
                // The link is deleted in every fix, whether or not an owner node was recorded.
                session.linkTable.deleteLink(info.data);
                solution = solution + "Deleted " + info.data.getName();
                session.commit();
                prob.setResolution(solution);
            }
            finally
            {
                if (session != null)
                    session.close();
            }

        }
    }

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            Collection allLinks = session.linkTable.getAllLinks();

            Iterator it = allLinks.iterator();
            while (it.hasNext() && !reporter.hasCancelled())
            {
                reporter.reportProgress();
                LinkTable.LinkData data = (LinkTable.LinkData) it.next();
                CoreNode linkOwnerNode = null;
                try
                {
                    // When FROM cannot be resolved, the link is reported and its TO is never
                    // checked, because there is no owner node to evaluate it against.
                    linkOwnerNode = session.getRoot().evalToNode(data.getFrom());
                }
                catch (CoreExpressionException e)
                {
                    if (trace.general)
                        trace.error(data.getName() + " has bad FROM link: " + data.getFrom(), e);
                    addBadSourceLink(data);
                    // the owner node is invalid, so continue processing
                    continue;
                }

                // Do special case data source processing
                try
                {
                    // For an owner named data_source, TO is resolved from the grandparent of its
                    // nearest type-35 ancestor, and success skips the normal check. Any failure
                    // here, including failing to find that ancestor, is caught below and reported
                    // as a bad TO.
                    if (linkOwnerNode.getReferenceName().equals("data_source"))
                    {
                        linkOwnerNode.findAncestorOfType((short) 35).getParent().getParent().evalToNode(data.getTo());
                        continue;
                    }
                    linkOwnerNode.evalToNode(data.getTo());
                }
                catch (Exception e) {
                    if (trace.general)
                        trace.error(data.getName() + " (from " + data.getFrom() + ") has bad TO link: " + data.getTo(), e);
                    addBadDestinationLink(data, linkOwnerNode);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // If the session cannot be opened, the fault is logged and no problems are added.
            CJProduct.logFault("Unexpected Exception: ", e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Tool data for a bad link; sourceLinkNode is null for a bad FROM and holds the scan session's
     * owner node for a bad TO.
     */
    private class BadLinkInfo
    {
        private LinkTable.LinkData data = null;
        private CoreNode sourceLinkNode = null;

        public BadLinkInfo(LinkTable.LinkData data, CoreNode sourceLinkNode)
        {
            this.data = data;
            this.sourceLinkNode = sourceLinkNode;
        }
    }

    /**
     * Only a TO starting with "link" whose user-known source path starts with
     * "/trees/config/download" is an ERROR and fixable. For example, target "linkA" from
     * "/trees/config/download/x" is an ERROR, while target "foo" is a non-fixable WARNING.
     */
    public void addBadDestinationLink(LinkTable.LinkData data, CoreNode sourceLink)
    {
        BadLinkInfo bli = new BadLinkInfo(data, sourceLink);
        final String userKnownSourceNodePath = this.getUserKnownSourceNode(sourceLink).getFullPath();
        String message = MessageFormat.format(BAD_TO_LINK_ERROR_MESSAGE, new String[] {userKnownSourceNodePath, data.getTo()});
        //A 'link...' target from under the download tree is treated as an error
        boolean isError = data.getTo().startsWith("link") && userKnownSourceNodePath.startsWith("/trees/config/download");
        Problem myProblem = new Problem(message, (isError) ? Problem.ERROR : Problem.WARNING, isError, bli);
        addProblem(myProblem);
    }

    /**
     * Always an ERROR and fixable; because no owner node is recorded, the fix deletes only the
     * link.
     */
    public void addBadSourceLink(LinkTable.LinkData data)
    {
        BadLinkInfo bli = new BadLinkInfo(data, null);
        String message = MessageFormat.format(BAD_FROM_LINK_ERROR_MESSAGE, new String[]{data.getName(), data.getFrom(), data.getTo()});
        boolean isError = true;
        Problem myProblem = new Problem(message, (isError) ? Problem.ERROR : Problem.WARNING, isError, bli);
        addProblem(myProblem);
    }

    // Find the ultimate parent of the node which is in category of interest, like a microblock or to a protocol device
    private CoreNode getUserKnownSourceNode(CoreNode node) {
        if (node.isInCategory(2) || node.isInCategory(4)) {
            return node;
        }

        CoreNode parent = node.getParent();
        CoreNode returnNode = node;
        boolean finished = false;
        while (!finished && parent != null) {
            if (parent.isInCategory(8192)) {
                if (NodeType.getProtocol(parent.getNodeType()) == 524288) {
                    returnNode = node;
                }
                finished = true;
            } else {
                returnNode = parent;
                parent = parent.getParent();
            }
        }
        if (!finished) {
            return node;
        }
        return returnNode;
    }
}
