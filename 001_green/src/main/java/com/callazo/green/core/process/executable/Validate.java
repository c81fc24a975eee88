/*
 * Walks the subtree under the current node and reports every node whose value string fails that
 * node's own validation. An anonymous TreeWalker checks each node and then walks its children, so
 * the whole subtree is visited depth first from the start node. Invalid values are printed to
 * stdout and the walk goes on; a TreeWalkerException ends the walk and its message goes to stderr.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Command to validate the values of a subtree.
 */
public class Validate extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "This command walks the subtree and validates the " +
                "VALUE of each node";
        info.usage = "validate";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        // The TreeWalker class makes writing a simple application
        // very easy
        TreeWalker walker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                // Nodes with a null value string are not validated, but their children are still
                // walked.
                String value = node.getValueString();
                if (value != null) {
                    try {
                        node.validate(CoreNode.VALUE, value);
                    } catch (CJDataValueException ex) {
                        // Each bad node gets a single line with its type, full path and the quoted
                        // value that was rejected.
                        stdout.println(NodeType.toString(node.getNodeType()) + " " + node.getFullPath()
                                + " invalid value \"" + value + "\"");
                    }
                }
                // Without this call the walk would stop at the start node, because the walker only
                // goes down through the children it is handed here.
                walkChildrenList(node.getChildren());
            }
        };
        try {
            walker.start(getCurrentNode());
        } catch (TreeWalkerException ex) {
            stderr.println(ex.getMessage());
        }
        // The command returns EXEC_OK even when invalid values were found or the walk failed.
        return CoreProcess.EXEC_OK;
    }

}
