/*
 * Checks each source tree, chosen by reference name from a fixed list, so that no equipment is
 * targeted by more than one reference node within that tree. Every target must also lie in the
 * tree type of its source tree. doCheck opens one data session, walks the children of /trees, and
 * hands each matching tree to a recursive walk that visits every descendant. The reporter, the
 * running success flag and the target map are fields so the recursion can use them without
 * parameters; they carry state through one run, and the map is cleared between trees.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A check to see if there are any paths to the same equipment instance
 * within each of the source trees.
 */
public class SourceTreeIntegrityCheck implements IntegrityCheck
{
    private static final CJTrace trace = new CJTrace(SourceTreeIntegrityCheck.class);

    private IntegrityProgressReporter reporter;
    /**
     * Refilled on every doCheck; because it is a set, repeated adds leave it unchanged.
     */
    private Set sourceTreeRefNames = new HashSet(23);
    /**
     * Equipment target to the first reference node that named it, for the tree being walked.
     */
    private Map assignedTargets = new HashMap();
    /**
     * Success is reset to true at the start of each run of doCheck.
     */
    private boolean success = true;

    public boolean doCheck( IntegrityProgressReporter reporter )
    {
        initSourceTreeRefNames();
        success = true;
        // Stored so the recursive helper can report without a parameter.
        this.reporter = reporter;
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List trees = session.getExpectedNode("/trees").getChildren();
            Iterator it = trees.iterator();
            while(it.hasNext())
            {
                //Check each source tree for trouble
                CoreNode treeNode = (CoreNode) it.next();
                if(sourceTreeRefNames.contains(treeNode.getReferenceName()))
                {
                    if(trace.verbose)
                        trace.info("Checking source tree integrity for :"+treeNode);
                    checkSourceTreeIntegrity(treeNode);
                    // Clearing per tree lets one equipment be referenced once in each tree:
                    // equipment E referenced in cool and in heat passes, but E referenced twice
                    // under cool is reported.
                    assignedTargets.clear();
                }
            }
				}
				catch(CoreDatabaseException e)
				{
            reporter.reportError(ErrorNumber.UNKNOWN, "Unexpected error: " + e, true);
            success = false;
		}
		finally
		{
            if(session != null)
               session.close();
		}

        return success;
	}

    //Checks that no equipment instance is the target of more than one reference
    //within a source tree, and that each target belongs to the source tree's tree type.
    private void checkSourceTreeIntegrity(final CoreNode sourceTreeNode)
    {
        List children = sourceTreeNode.getChildren();
        Iterator it = children.iterator();
        while(it.hasNext())
		{
            CoreNode child = (CoreNode)it.next();
            // Only type-3 nodes are tested as references; every node, including these, is still
            // descended into below.
            if(child.getNodeType() == 3)
            {
                try
				{
                    CoreNode target = child.getCoreNodeAttribute(CoreNode.TARGET);
                    CoreNode sourceNode = (CoreNode) assignedTargets.get(target);
                    if(sourceNode == null)
                    {
                        assignedTargets.put(target, child);
                    }
				else
                    {
                        //error
                        reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                             "Equipment node "+target+" is target for "+child + " and "+ sourceNode, true);
                        success = false;
					}

                    // Tested even for a duplicate target, so one reference can give two errors.
                    if(!target.isInTree(sourceTreeNode.getTreeType()))
                    {
                        // Used only for the root's full path in the message.
                        CoreNode treeRoot = TreeType.getTree(sourceTreeNode);
                        reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Equipment node "+target+" has a reference in "+treeRoot.getFullPath() +" source tree", true);
                        success = false;
					}
				}
                catch(CoreNotFoundException e)
				{
                    // An unresolvable target is reported with its raw TARGET text, and traced with
                    // its stack when general tracing is on.
                    success = false;
                    String msg = "Cannot find target :" + child.getAttribute(CoreNode.TARGET);
                    if(trace.general)
                        trace.error(msg, e);
                    reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, true);
                }
            }
            // Recursion reaches references at any depth, and all of them share one map for the
            // current tree.
            checkSourceTreeIntegrity(child);
        }
    }

    private void initSourceTreeRefNames()
    {
        sourceTreeRefNames.add("cool");
        sourceTreeRefNames.add("heat");
        sourceTreeRefNames.add("demand");
        sourceTreeRefNames.add("user_defined_1");
        sourceTreeRefNames.add("user_defined_2");
        sourceTreeRefNames.add("user_defined_3");
        sourceTreeRefNames.add("user_defined_4");
        sourceTreeRefNames.add("user_defined_5");
        sourceTreeRefNames.add("user_defined_6");
        sourceTreeRefNames.add("user_defined_7");
        sourceTreeRefNames.add("user_defined_8");
        sourceTreeRefNames.add("user_defined_9");
        sourceTreeRefNames.add("user_defined_10");
    }

	public String toString()
	{
        return "Source Tree Integrity Check" ;
	}
}
