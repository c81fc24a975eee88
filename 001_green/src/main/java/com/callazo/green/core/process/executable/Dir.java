/*
 * Runs the dir command, which lists the accessible children of a node sorted by CoreNode.sort.
 * Each line shows the sort number, the reference name and a trailing "/" when the child has
 * children, padded to a shared width. The value, one named attribute (-a) or a full verbose dump
 * (-v) follows the name. The two private helpers compute that width and do the padding.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

/**
 * Implements the directory listing command.
 */
public class Dir extends CoreBuiltinBase {

    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Shows a listing of nodes and selected attributes.";
        info.usage =
                "dir [<path>]                 shows references names and values\r\n"+
                "dir -v [<path>]              shows all attributes\r\n"+
                "dir -a <attribute> [<path>]  shows specified attribute";
    }

    /**
     * Only one option is read: -v is checked only when -a is absent, and the node argument comes
     * after the option.
     */
    public int builtinMain() {
        NodeAttribute specificAttribute = CoreNode.VALUE;
        boolean verbose = false;

        // -a is "attribute", -v is "verbose"
        boolean attribute = nextStringArgIs("-a");
        if (attribute) {
            // With -a but no name, the VALUE attribute is used.
            final String attrStr = nextStringArg("VALUE");
            specificAttribute = NodeAttribute.lookup(attrStr);
            // An unknown attribute name stops the command with return code 1 before any node is
            // read.
            if (specificAttribute == null) {
                stderr.println("Attribute \"" + attrStr + "\" is invalid");
                return 1;
            }
        } else
            verbose = nextStringArgIs("-v");

        CoreNode node = nextNodeArg();

        try {
            List children = CoreNode.sort(CoreNode.accessibleNodes(node.getChildren()));

            // The two extra columns keep a gap between the padded name and the value that follows
            // it.
            final int width = findLongestRefNameLength(children) + 2;
            for (int i = 0; i < children.size(); i++) {
                CoreNode child = (CoreNode) children.get(i);
                String name = child.getSort() + "|" +
                        child.getReferenceName();
                // The "/" marks children that have children of their own.
                if (child.hasChildren()) {
                    name += "/";
                }
                name = rightPad(name, width);
                if (attribute) {
                    stdout.print( name);
                    stdout.print( "\"");
                    stdout.print( child.getAttribute(specificAttribute));
                    stdout.print( "\"");
                    stdout.println();
                } else if (verbose) {
                    stdout.print( name);
                    stdout.println( child.toStringVerbose());
                    stdout.println();
                } else {
                    stdout.print( name);
                    stdout.print( "\"");
                    stdout.print( child.getValueString());
                    stdout.print( "\"");
                    stdout.println();
                }
            }
            stdout.println();
        } catch (Exception ex) {
            // Any exception while listing goes to stderr and returns EXEC_ERROR.
            stderr.println( "nls error: " + ex);
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Estimates the widest "sort|name" label in the list and returns 0 for an empty list.
     */
    private static int findLongestRefNameLength(List nodes) {
        int max = 0;
        for (int i = 0; i < nodes.size(); i++) {
            CoreNode node = (CoreNode) nodes.get(i);
            int length = node.getReferenceName().length();
            // Adds sort/10 + 2 for the sort prefix: a child named "abc" with sort 35 counts as 3 +
            // 3 + 2 = 8.
            length += (node.getSort() / 10) + 2;
            if (length > max) {
                max = length;
            }
        }
        return max;
    }

    /**
     * Pads with spaces up to width; a string already that long or longer is returned unchanged and
     * is not cut.
     */
    private static String rightPad(String in, int width) {
        StringBuffer out = new StringBuffer(width);

        out.append(in);
        for (int i = in.length(); i < width; i++) {
            out.append(' ');
        }
        return out.toString();
    }

}
