/*
 * Prints the values of one node attribute for the current node and every node below it.
 * builtinMain reads the options into fields, then starts a FindWalker at the current node. The
 * walker prints the attribute wherever a node has it, and when a match string was given only where
 * the value equals it ignoring case. With -v each value is preceded by the node's full path and
 * the attribute name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Showattr extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo(); // show up in help

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Final all values of an attribute from here and below";
        info.usage = "showattr -v <attr-name> [ <must match string> ]";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Inner class that reads verbose, matchValue and attr from the enclosing command, so those
     * fields must be set before start is called.
     */
    private class FindWalker extends TreeWalker {

        protected void process(CoreNode node) throws Exception {
            if (node.hasAttribute(attr)) {
                String value = node.getAttribute(attr);
                if (matchValue == null || matchValue.equalsIgnoreCase(value)) {
                    if (verbose)
                        stdout.print((node.getFullPath() + "." + attr + "="));
                    stdout.println(node.getAttribute(attr));
                }
            }
            // Children are walked whether or not this node matched, so the search always covers
            // the whole subtree.
            walkChildrenList(node.getChildren());
        }
    }

    private boolean verbose;
    private String matchValue;
    private NodeAttribute attr;

    public int builtinMain() {
        // -v is tested before the attribute name is read, so it must come first on the command
        // line.
        this.verbose = nextStringArgIs("-v");

        // With no attribute name "value" is used; with no match string matchValue stays null and
        // every value found is printed.
        String test = nextStringArg("value");
        this.matchValue = nextStringArg(null);
        this.attr = NodeAttribute.lookup(test);
        if (attr == null) {
            stderr.println("invalid attribute \"" + test + "\"");
            return 1;
        }
        TreeWalker walker = new FindWalker();
        try {
            walker.start(getCurrentNode());
        } catch (TreeWalkerException ex) {
            ex.printStackTrace();
            stderr.println(ex.toString());
        }
        return CoreProcess.EXEC_OK;
    }
}
