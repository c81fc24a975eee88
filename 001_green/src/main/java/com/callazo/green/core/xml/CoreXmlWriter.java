/*
 * Serializes a tree of core nodes to XML through an XmlPrintWriter, one element per node, with
 * children nested in sorted order. write() opens its own session and starts at that session's
 * root; write(CoreNode) starts at a node the caller already holds. writeHelper and
 * writeChildrenToXml call each other recursively, and each level is indented two more than its
 * parent. Unless allNodes is set, mount points and nodes with only temporary children are written
 * as empty elements.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.List;

public final class CoreXmlWriter
{
    private static final CJTrace trace = new CJTrace(CoreXmlWriter.class);

    private XmlPrintWriter out;
    private int indent;
    /**
     * When true, mount points and nodes whose children are all temporary still have their children
     * written; the two-argument constructor leaves it false.
     */
    private boolean allNodes;

    public CoreXmlWriter(XmlPrintWriter out, int indent)
    {
        this(out, indent, false);
    }

    public CoreXmlWriter(XmlPrintWriter out, int indent, boolean allNodes)
    {
        this.out = out;
        this.indent = indent;
        this.allNodes = allNodes;
    }

    /**
     * The session is closed in finally even when writing fails; a CoreDatabaseException is traced
     * and rethrown as CJRuntimeException.
     */
    public void write()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            session.setContext(CoreDataSession.CONTEXT_NORULE);
            writeHelper(session.getRoot(), indent);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Unexpected exception while writing main database to XML: ", e);
            throw new CJRuntimeException(e.toString());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Opens and closes no session, so the caller must keep the node's session open until this
     * returns.
     */
    public void write(CoreNode node)
    {
        writeHelper(node, indent);
    }

    /**
     * Recursively writes XML for given node to output stream.
     *
     * @param node  the node to write
     * @param indentLevel   how much to indent node in output
     */
    private void writeHelper(CoreNode node, int indentLevel)
    {
        short nodeType = node.getNodeType();
        if (nodeType == 41) // nodes of this type are not written
            return;


        // This flag decides both whether the opening tag self-closes and whether a closing tag is
        // written, which keeps the output balanced.
        boolean recurse = node.hasChildren();
        if (!allNodes)
        {
            if (node.getIsMountPoint() || node.getHasTempChildrenOnly())
                recurse = false;
        }

        String tagName = NodeType.toString(nodeType);

        // opening tag
        out.indent(indentLevel);
        out.print("<");
        out.print(tagName);
        ((BaseNode)node).writeXmlAttributes(out, indentLevel);
        // A node that is not recursed into becomes a single self-closing element, for example a
        // mount point with allNodes false gives "<tag ... />" even when it has children.
        if (recurse)
            out.print(" >");
        else
            out.print(" />");
        out.println();

        if (recurse)
        {
            if(node.isInCategory(67108864))
            {
                // if the node is in the equipment instance category, write its children
                // from a freshly opened session.
                if(trace.general)
                    trace.info("Encountered Equipment Instance. Working on temporary session");

                // Now write its children
                CoreDataSession tempSession = null;
                // The temporary session is closed in finally. If opening it or looking up the node
                // fails, the error is logged on the node's own session and the closing tag below
                // is still written, so the element is left empty but well formed.
                try
                {
                    tempSession = CoreDataSession.open();
                    tempSession.setContext(CoreDataSession.CONTEXT_NORULE);
                    // The node is fetched again by its dbid so that its children are read through
                    // the new session and not through the node's original one.
                    CoreNode tempSesssionNode = tempSession.getExpectedNode(node.getDbidObject().longValue());
                    writeChildrenToXml(tempSesssionNode, indentLevel);
                }
                catch(CoreDatabaseException e)
                {
                    String msg = "Exception when creating a new session to write equipment instance :" + e.toString();
                    if (trace.general)
                        trace.error(msg);
                    node.getSession().logError(ErrorNumber.UNKNOWN, msg);
                }
                finally
                {
                    if (tempSession != null)
                        tempSession.close();
                }
            }
            else	// Now write its children
            {
                writeChildrenToXml(node, indentLevel);
            }
            // closing tag
            out.indent(indentLevel);
            // The closing tag uses the same indentLevel as its opening tag.
            out.print("</");
            out.print(tagName);
            out.print(">");
            out.println();
        }
    }

    /**
     * Writes out the sorted children of the given node
     * @param node
     * @param indentLevel
     */
    private void writeChildrenToXml(CoreNode node, int indentLevel)
    {
        // Children are written in the order returned by CoreNode.sort, not in the order
        // getChildren gives them.
        List children = CoreNode.sort(node.getChildren());
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            CoreNode child = (CoreNode) children.get(i);
            // Each child is indented two more than its parent: a root at 0 has children at 2 and
            // grandchildren at 4.
            writeHelper(child, indentLevel + 2);
        }
    }
}
