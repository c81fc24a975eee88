/*
 * Lists the children of a node, either one named by a leading path argument or the current node,
 * and prints them sorted in columns as sort number, a bar, the reference name and a slash for
 * nodes that have children. builtinMain reads the optional path and then consumes option arguments
 * in order. The filter helpers pull their own following arguments from the same shared argument
 * stream. Each selector rebuilds the list from the node's children, so only the last one counts.
 * Only accessible nodes are shown, and the column width is derived from the longest entry so that
 * as many columns as fit in 79 characters are printed.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

/**
 * Core version of nls
 */
public class Nls extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "List nodes in the database.";
        info.usage = "nls [options]        lists nodes under current node\r\n" +
                     "nls <path> [options] lists nodes under <path>\r\n\r\n" +
                     "where options are:\r\n" +
                     "  -l                 list nodes in long fashion (one per line)\r\n" +
                     "  -a <attr> [value]  only list nodes that match the attr-value pair\r\n" +
                     "  -c [or|and] <cats> only list nodes that match the comma separated categories\r\n" +
                     "                     (using or/and check, defaults to 'and')\r\n\r\n" +
                     "if more than one selector option (-a or -c) is given only the last specified\r\n" +
                     "selector is used";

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
        CoreNode node;
        // A first argument that does not start with a dash is taken as the path of the node to
        // list; otherwise the current node is listed.
        if(!nextStringArgStartsWith("-"))
            node = nextNodeArg();
        else
            node = currentNode;

        boolean useSingleColumn = false;
        List children = null;

        // Options are consumed until the next argument no longer starts with a dash. The -a and -c
        // helpers consume their own values before this check runs again.
        while(nextStringArgStartsWith("-"))
        {
            String arg = nextStringArg(null);
            try
            {
                if (arg.equalsIgnoreCase("-a"))
                    children = filterByAttribute(node);
                else if (arg.equalsIgnoreCase("-c"))
                    children = filterByCategory(node);
                else if (arg.equalsIgnoreCase("-l"))
                    useSingleColumn = true;
                else
                {
                    stderr.println("Invalid option: " + arg);
                    return 1;
                }
            }
            catch(IllegalArgumentException e)
            {
                stderr.println(e.getMessage());
                return 1;
            }
        }

        // With no selector given, every child is listed.
        if(children == null)
            children = node.getChildren();

        try
        {
            // Inaccessible nodes are dropped before sorting, so they neither print nor widen the
            // columns.
            List sortedChildren = CoreNode.sort(CoreNode.accessibleNodes(children));
            // Example: a longest entry with a 2-character sort string and a 4-character name
            // measures 4+2+2=8, giving width 10 and 79/10=7 columns. With -l the width of 80 gives
            // 0 columns, which is raised to 1 below.
            int width = useSingleColumn ? 80 : findLongestRefNameLength(sortedChildren) + 2;
            int cols  = 79 / width;
            // An empty list gives a width of 2 and 39 columns; the loop then prints no rows, only
            // the final blank line.
            if(cols < 1) cols = 1;

            // One buffer is reused for every entry and cleared with setLength(0) before each one.
            StringBuffer nameBuff = new StringBuffer(width);

            for(Iterator it = sortedChildren.iterator(); it.hasNext();)
            {
                // Each pass of the inner loop prints one row of up to cols entries, and the
                // println after it ends the row.
                for(int i=0; i < cols  && it.hasNext(); i++)
                {
                    CoreNode child = (CoreNode)it.next();
                    nameBuff.setLength(0);
                    nameBuff.append(CJIO.numToString(child.getSort()));
                    nameBuff.append('|');
                    nameBuff.append(child.getReferenceName());
                    if(child.hasChildren())
                        nameBuff.append('/');
                    rightPad(nameBuff, width);
                    stdout.print(nameBuff.toString());
                }
                stdout.println();
            }
            stdout.println();
            return CoreProcess.EXEC_OK;
        }
        catch(Exception ex)
        {
            stderr.println("nls error: " + ex);
            return CoreProcess.EXEC_ERROR;
        }
    }

    private int findLongestRefNameLength(List nodes)
    {
        int max = 0;
        int n = nodes.size();
        for(int i=0; i < n; i++)
        {
            CoreNode node = (CoreNode)nodes.get(i);
            int length = node.getReferenceName().length();
            // The extra 2 leaves room for the bar separator and a possible trailing slash.
            length += CJIO.numToString(node.getSort()).length() + 2;
            if(length > max)
                max = length;
        }

        return max;
    }

    private void rightPad(StringBuffer buff, int width)
    {
        // Entries already at or beyond the width are left as they are, not truncated.
        for(int i=buff.length(); i < width; i++)
            buff.append(' ');
    }

    private List filterByAttribute(CoreNode node) throws IllegalArgumentException
    {
        String attr = nextStringArg(null);
        if(attr == null)
            throw new IllegalArgumentException("-a option requires an attribute to be specified");
        NodeAttribute byNA = NodeAttribute.lookup(attr);
        if(byNA == null)
            throw new IllegalArgumentException(attr + " is an unknown attribute");

        // The value is optional; without it, as when an option follows, any child that has the
        // attribute is kept. A value such as -5 is still a value.
        String value  = nextStringArgStartsWith("-a") || nextStringArgStartsWith("-c") || nextStringArgStartsWith("-l")
                ? null : nextStringArg(null);

        // Children without the attribute are removed through the iterator. When a value is given,
        // children whose value differs, ignoring case, are removed too.
        List children = node.getChildren();
        for(Iterator it = children.iterator(); it.hasNext();)
        {
            CoreNode child = (CoreNode)it.next();
            if(!child.hasAttribute(byNA))
                it.remove();
            else
            {
                String childValue = child.getAttribute(byNA);
                if(value == null)
                    continue;
                // A child whose attribute value is null never equals the given value, so it is
                // removed.
                if(!value.equalsIgnoreCase(childValue))
                    it.remove();
            }
        }

        return children;
    }

    private List filterByCategory(CoreNode node) throws IllegalArgumentException
    {
        String arg = nextStringArg(null);
        if(arg == null)
            throw new IllegalArgumentException("-c option requires one or more categories to be specified");

        boolean orCategories = false;

        // An optional leading "or" or "and" picks the matching mode and moves on to the next
        // argument; any other word is itself read as the categories.
        if(arg.equalsIgnoreCase("or"))
        {
            orCategories = true;
            arg = nextStringArg(null);
        }
        else if(arg.equalsIgnoreCase("and"))
        {
            arg = nextStringArg(null);
        }

        if(arg == null)
            throw new IllegalArgumentException("-c option requires one or more categories to be specified");

        int cats = 0;
        try
        {
            // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal, so a number
            // is used directly as the category bitmask; for example "0x20" gives 32.
            cats = Integer.decode(arg).intValue();
        }
        catch(NumberFormatException e)
        {
            try
            {
                int beginIndex = 0;
                int separatorIndex = arg.indexOf(',');
                // Comma-separated category names are ORed into one mask. A string that begins with
                // a comma skips this loop and is passed whole as a single name below.
                while(separatorIndex > 0)
                {
                    String catName = arg.substring(beginIndex, separatorIndex);
                    cats = cats | NodeType.toCategory(catName);
                    beginIndex = separatorIndex + 1;
                    separatorIndex = arg.indexOf(',', beginIndex);
                }
                String catName = arg.substring(beginIndex);
                cats = cats | NodeType.toCategory(catName);
            }
            catch(NodeType.CategoryTypeException ex)
            {
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        // orCategories chooses between matching any of the bits and matching all of them, with all
        // being the default.
        return node.getChildrenByCategory(cats, orCategories);
    }
}
