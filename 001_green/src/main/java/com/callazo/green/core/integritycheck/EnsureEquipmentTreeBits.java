package com.callazo.green.core.integritycheck;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supports the bookkeeping necessary to manage control links and
 * localized trees. Equipment instances which are part of controller trees
 * are references from two places: (1) the equipment bit is included in the
 * 'trees' attribute of the referenced equipment, and (2) the equipment appears
 * as the target of a link in some tree. This tool implements sanity checks on
 * these bits.
 */
public class EnsureEquipmentTreeBits extends AbstractTool implements CustomTool
{
    /**
     * The session is static and reassigned on each run, so two tools of this class running at once
     * would share and close the same session.
     */
    private static CoreDataSession session = null;
    private IndeterminateLongOperationInteractionInterface reporter = null;

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        this.reporter = reporter;


        try {
            // Every later query in this run reads through this session; the finally block closes
            // it even when a check fails.
            session = CoreDataSession.open();
                // Get list equipment instances from database
            List equipmentNodes = CoreEquipmentNode.getAllEquipmentInstances(session);

            // Populate a list of equipment object names (their full paths)
            List equipment = new ArrayList (equipmentNodes.size());

            // Paths are collected because link targets are stored as full path strings, so
            // matching is by path, not by node identity.
            Iterator iterator = equipmentNodes.iterator();
            while (iterator.hasNext()){
                CoreNode node = (CoreNode)iterator.next();
                equipment.add(node.getFullPath());
            }

            // Get trees type info for all equipment
            Map treeLocations = setActualLocations(equipment);
            // Runs only after every link has been counted, since a node's expected bits are the OR
            // of all trees that link to it.
            compareLocations(treeLocations, equipmentNodes);

            // Get list of Controller Trees equipment link targets from database
            Set ctrlTargets = setCtrlLocations(equipment);
            // Missing control links can only be judged once the full set of control link targets
            // has been gathered.
            compareCtrlLocations(ctrlTargets, equipmentNodes);
        }
        catch (CoreDatabaseException e) {
            // Report the error (unfixable)
            String descr = "The Equipment Assignment integrity tool could not analyze the data.";

            // The session is passed as tool data here, so fixProblem would fail on its ProblemData
            // cast; the problem is marked not fixable.
            Problem myProblem = new Problem(descr,
                    Problem.CRITICAL_ERROR,
                    false, // not fixable
                    session);
            addProblem(myProblem);
            return;
        }
        finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Find out what trees equipment links resolve to:
     * Return the frequency and location of each type
     *
     * @param equipment a list of equipment paths
     * @return a map of mutable integers indexed by path
     */
    private HashMap setActualLocations(List equipment)
    {
        // Keys are equipment paths; values hold the OR of the tree bits of every link to that
        // path, starting from 1.
        HashMap treeLocations = new HashMap ();

        // Get link nodes from trees
        short[] types = {2, 3};

        // Both link node types are read in one query; each link is checked against its own tree
        // type below.
        List links = session.selectNodesByType(types);

        // Classify Equipment Links
        Iterator it = links.iterator();
        while (it.hasNext()) {
            CoreNode link = (CoreNode)it.next();

            String target = link.getAttribute(CoreNodeConstants.TARGET);
            // Links in tree types 8 and 4 are never counted toward an equipment's tree bits.
            if (link.getTreeType() != TreeType.CFG &&
                 link.getTreeType() != TreeType.GRP)
                {
                // Look for equipment (note: this could also be assembly)
                if (equipment.contains(target))
                {
                    // Tree types are used as single bits and ORed into the mask, e.g. a start of 1
                    // plus trees 2 and 4 gives 7.
                    int treeType = link.getTreeType();
                    MutableInteger mappedValue = (MutableInteger)treeLocations.get(target);
                    // A new entry starts at 1, so equipment linked only from tree 2 expects a
                    // 'trees' value of 3.
                    if (mappedValue == null) {
                        // first time we've seen this
                        mappedValue = new MutableInteger();
                        treeLocations.put(target, mappedValue);
                    }
                    // check for duplicate trees (in case we missed the trees field in the eq node)
                    else if ((mappedValue.i & treeType) != 0) {
                        String descr = "Equipment " + target + " is in a tree more than once. " +
                                "Please find and delete the duplicate instance.";
                        ProblemData data = new ProblemData(link, treeType);
                        Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                        addProblem(myProblem);
                     }
                    mappedValue.i |= treeType;
                }
            }
            reporter.reportProgress();
        }
        return treeLocations;
    }

    /**
     * Ensure that locational and assignment bits match
     *
     * @param treeLocations
     * Use the treeLocations map to verify the 'trees' bits of all equipment nodes.
     * Assumes that the treeLocations map is populated with a mutable integer for every link to equipment
     * in the active database.
     */
    private void compareLocations(Map treeLocations, List equipment)
    {
        // Every equipment node is checked, including ones no link points to.
        Iterator it = equipment.iterator();

        while (it.hasNext())
        {

            CoreNode node = (CoreNode)it.next();

            int treeAttr = node.getTrees();
            MutableInteger mappedValue = (MutableInteger)treeLocations.get(node.getFullPath());
            // Report inconsistencies between 'trees' bits and the mapped values (expected)
            if (mappedValue == null && treeAttr != TreeType.GEO)
            {
                String descr = "Equipment " + node + " was not found in the trees it is assigned to.";

                ProblemData data = new ProblemData(node, TreeType.GEO);
                Problem myProblem = new Problem(descr, Problem.ERROR, true, data);
                addProblem(myProblem); // fixable
            }
            else if (mappedValue != null && mappedValue.i != treeAttr)
            {
                String descr = "Equipment " + node + " is not properly marked for the trees it is assigned to.";

                ProblemData data = new ProblemData(node, mappedValue.i);
                Problem myProblem = new Problem(descr, Problem.ERROR, true, data);
                addProblem(myProblem); // fixable
            }
            reporter.reportProgress();
        }
    }

    /**
     * Return the Set of
     * Control link targets paths, if any. Report any errors.
     */
    private Set setCtrlLocations(List eqList)
    {
        // Control links are read from every tree so that ones outside tree 2 can be reported.
        List ctrlLinks = session.selectNodesByType((short) 71);
        Set rtnLinks = new HashSet();
        Iterator it = ctrlLinks.iterator();

        while (it.hasNext()) {
            CoreNode ctrlLink = (CoreNode)it.next();

            String target = ctrlLink.getAttribute(CoreNodeConstants.TARGET);
            int treeType = ctrlLink.getTreeType();

            // "bad treeType error"
            if (treeType != TreeType.NET) {
                String descr = "Equipment " + target + " has a control link to a tree that does not support control links.";

                ProblemData data = new ProblemData(ctrlLink, treeType);
                Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                addProblem(myProblem); // Not fixable
            }
            else if (eqList.contains(target)) {
                // Set.add returns false for an already present path, so a second control link to
                // the same equipment is reported once per extra link.
                if (rtnLinks.add(target) == false) {
                    // equipment has a duplicate control link error.
                    String descr = "Equipment " + target + " has more than one control link. " +
                            "Please find and delete duplicate instances from the network tree.";

                    ProblemData data = new ProblemData(ctrlLink, treeType);
                    Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                    addProblem(myProblem); // Not fixable
                }
            }
            reporter.reportProgress();
        }

        return rtnLinks;
    }

    /**
     * Ensure that all equipment attached to a control device has a control link in the network tree
     */
    private void compareCtrlLocations(Set ctrlTargets, List equipment)
    {
        Iterator it = equipment.iterator();
        while (it.hasNext())
        {
            CoreNode node = (CoreNode)it.next();

                // Check to see if there is a control link to this piece of eq
            if (((CoreEquipmentNode)node).isAttachedToControlDevice() && !ctrlTargets.contains(node.getFullPath()))  {
                // Report the missing control link
                String descr = "A link to control equipment " + node + " was not found in the network tree.";

                ProblemData data = new ProblemData(node, TreeType.GEO);
                Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                addProblem(myProblem); // Not fixable

            }
            reporter.reportProgress();
        }
    }

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT,MODE_AUTOFIX};
    }

    public NumericConstant getSpeed()
    {
        return SPEED_QUICK;
    }

    /**
     * Only ProblemData from compareLocations is fixable; the fix writes its trees value into the
     * matching node in a new session.
     */
    public void fixProblem(Problem problem,UIPrompter prompter) throws Exception {
        if (getCurrentMode() == MODE_AUTOFIX) {
            CoreDataSession session=null;
            try
            {
                session = CoreDataSession.open(5);
                ProblemData data = (ProblemData)problem.getToolData();
                // The node in ProblemData belongs to the analysis session, which is closed, so it
                // is mapped into this session before writing.
                CoreNode node = session.getCorrespondingCoreNode(data.node);
                int trees = data.trees;
                node.setTrees(trees);
                // Commit before close; closing without it would drop the new tree bits.
                session.commit();
                problem.setResolution("Cleaned up trees assignment for equipment " + node);
            } finally
            {
                if(session!=null)session.close();
            }
        }
    }

    protected boolean isDeveloperOnly() {
        return false;
    }


    /**
     * Starts at 1 so every counted mask carries the base bit that unlinked equipment also holds.
     */
    private static class MutableInteger {
        public int i = 1;
    }

    private class ProblemData{
        public CoreNode node;
        public int trees;

        public ProblemData(CoreNode node, int trees)
        {
            this.node = node;
            this.trees = trees;
        }
    }

}
