/*
 * Runs the developer-only dbfind command, whose first argument picks one of three database
 * searches. unreachable prints every node the session reports as unreachable. badoverrides lists
 * override entries of the current delta master that match no node in its definition tree.
 * deltachildren walks the session cache and prints each computed-dbid node whose master is a delta
 * master. Any other or missing subcommand falls through to usageError.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeltaInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Implements the dbfind command, which finds things in the database.
 */
public class Dbfind extends CoreBuiltinBase {

    /**
     * Static descriptor shared by every run of the command and returned by getProcInfo; the static
     * block below fills it in when the class loads.
     */
    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Find stuff in the database.";
        info.usage = "dbfind unreachable   \r\n" +
                     "dbfind badoverrides  \r\n" +
                     "dbfind deltachildren " ;
    }

    /**
     * Returns 0 on success, 2 when badoverrides is run away from a delta master, and usageError's
     * result for an unknown subcommand. Lookup failures inside a branch are printed and do not
     * change the return value.
     */
    public int builtinMain() {
        // An empty default means a missing subcommand matches no branch and ends in usageError.
        final String command = nextStringArg("");  // grab first param (the subcommand)
        if (command.equalsIgnoreCase("unreachable")) {
            List unreachable = currentNode.getSession().findUnreachableCoreNodes();
            for (Iterator i = unreachable.iterator(); i.hasNext();) {
                try {
                    final BaseNode aNode = (BaseNode) i.next();
                    long dbid = aNode.getDbid();
                    // The definition node's dbid is used below to show where a computed dbid would
                    // point if it were rebuilt under the definition master instead of its own
                    // master.
                    long defMasterDbid = aNode.getSession().findDefNodeForDeltaMaster(aNode.getMaster()).getDbid();
                    stdout.print("Dbid: " + dbid);
                    // Only computed dbids carry a master part, so plain dbids print without the
                    // bracketed master and def details.
                    if (CoreDbid.isComputedDbid(dbid)) {
                        stdout.print(" (master: "+CoreDbid.getMasterPartOfComputedDbid(dbid) + " def: " + CoreDbid.getComputedDbidForNewMaster(dbid, defMasterDbid) + ")");
                    }
                    stdout.println();
                    stdout.print("    Path: " + aNode);
                    if (aNode.getMarkedForDelete()) {
                        stdout.print(", Deleted");
                    }
                    stdout.println();
                } catch (CoreNotFoundException e) {
                    stdout.println("Error: " + e);
                }
            }
        } else if (command.equalsIgnoreCase("badoverrides")) {
            // Overrides are kept only on a delta master, so there is nothing to check on any other
            // node.
            if (! currentNode.getIsDeltaMaster()) {
                stdout.println("Cannot \"find badoverrides\" on a non-delta-master node.");
                return 2;
            }
            try {
                // The delta info and definition are read from the root session's copy of the
                // current node, not from the caller's session.
                final BaseNode rootSessionDeltaMaster = (BaseNode)
                        CoreDataSession.getRootSession().getCorrespondingCoreNode(currentNode);
                final DeltaInfo deltaInfo = rootSessionDeltaMaster.getDeltaInfo();
                @SuppressWarnings({"unchecked"})
                final TLongObjectHashMap overridesCopy = (TLongObjectHashMap) deltaInfo.getOverridesMap().clone();
                final CoreNode def = rootSessionDeltaMaster.getCoreNodeAttribute(CoreNode.DEFINITION);
                final Stack nodeStack = new Stack();
                nodeStack.push(def);
                // Depth-first walk of the whole definition tree with an explicit stack; each
                // visited node removes the entry keyed by the unique part of its dbid. A
                // definition with no children removes only its own key.
                while (! nodeStack.isEmpty()) {
                    CoreNode aNode = (CoreNode) nodeStack.pop();
                    Long defUnique = new Long(CoreDbid.getUniquePartOfComputedDbid(aNode.getDbid()));
                    overridesCopy.remove(defUnique);  // remove if used
                    //noinspection unchecked
                    nodeStack.addAll(aNode.getChildren());                
                }
                // now anything left in the overridesCopy indicates overrides not in use
                final TLongObjectIterator i = overridesCopy.iterator();
                // Trove iterators must call advance before key and value are read.
                while (i.hasNext()) {
                    i.advance();
                    stdout.println("Dbid: " + i.key() + "  Override: " + i.value());
                }
            } catch (CoreNotFoundException e) {
                stdout.println("Error: " + e);
            }

        } else if (command.equalsIgnoreCase("deltachildren")) {
            // The tester never asks to stop, so the visit covers every node currently in the
            // cache, not only nodes reachable from the current node.
            currentNode.getSession().visitAllNodesInCache(new CoreNodeUtility.INodeTester() {
                public List processThisNode(CoreNode node) {
                    long dbid = node.getDbid();
                    // Only computed dbids have a master to test; other cached nodes are skipped
                    // without output.
                    if (CoreDbid.isComputedDbid(dbid)) {
                        try {
                            final CoreNode master = ((BaseNode) node).getMaster();
                            if (master.getIsDeltaMaster()) {
                                long defMasterDbid = node.getSession().findDefNodeForDeltaMaster(master).getDbid();
                                stdout.print("Dbid: " + dbid);
                                stdout.print(" (master: "+CoreDbid.getMasterPartOfComputedDbid(dbid) + " def: " + CoreDbid.getComputedDbidForNewMaster(dbid, defMasterDbid) + ")");
                                stdout.println();
                                stdout.print("    Path: " + node);
                                if (node.getMarkedForDelete()) {
                                    stdout.print(", Deleted");
                                }
                                stdout.println();
                            }
                        } catch (CoreNotFoundException e) {
                            stdout.println("Error: " + e);
                        }
                    }

                    // The node's output is already printed, so no list is handed back to the
                    // visitor.
                    return null;
                }
                public boolean doneWalking() { return false; }
            });
        } else
            return usageError();

        return 0;
    }


}
