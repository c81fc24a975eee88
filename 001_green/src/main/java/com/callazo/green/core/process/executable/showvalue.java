/*
 * Searches the tree from the current node down and prints the value of every node whose reference
 * name equals the argument, optionally only those whose value matches a given string. builtinMain
 * parses the arguments into instance fields, and the inner FindWalker reads those fields while
 * TreeWalker visits each node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Usage:
 *   showvalue [-v] <refname> [ <must match string> ]
 */
public class showvalue extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    /**
     * Set from an optional leading -v; when it is true, each printed value is prefixed with the
     * node's full path.
     */
    private boolean verbose;
    /**
     * Null when no match argument was given, so every value found is printed.
     */
    private String matchValue;
    private NodeAttribute attr;

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Final all values of node asked for from here and below";
        info.usage = "showvalue -v <ref-name> [ <must match string> ]";
    }

    public
    static
    final
    CoreProcInfo getProcInfo() {
        return info;
    }

    private class FindWalker extends TreeWalker{
        String refname = "";

        FindWalker(String refname){
            this.refname = refname;
        }

        /**
         * Called once for each node.
         *
         * @param node  node to process
         * @throws Exception on error
         */
        protected void process( CoreNode node ) throws Exception {
            // Names are compared exactly, but values are compared ignoring case, e.g. a match
            // string "active" accepts "ACTIVE".
            if(node.getReferenceName().equals(refname)){
                String value = node.getValueString();
                if(matchValue == null || matchValue.equalsIgnoreCase(value)){
                    if(verbose) stdout.print(node.getFullPath() + "." + attr + "=");
                    stdout.println(value);
                }
            }

            // Children are walked whether or not this node matched, so a match nested under
            // another match is still reported.
            walkChildrenList(node.getChildren());
        }
    }

    public int builtinMain()
    {
        // -v is taken only when it is the first argument, so the reference name must come after
        // it.
        verbose = nextStringArgIs("-v");

        // Defaults to object_identifier when no name is given.
        String refname = nextStringArg("object_identifier");
        matchValue = nextStringArg(null);

        TreeWalker walker = new FindWalker(refname);

        try
        {
            walker.start(getCurrentNode());
        }
        catch (TreeWalkerException ex)
        {
            // A walk failure is printed as a stack trace and also on stderr, and the command still
            // returns EXEC_OK.
            ex.printStackTrace();
            stderr.println(ex.toString());
        }

        return CoreProcess.EXEC_OK;
    }
}
