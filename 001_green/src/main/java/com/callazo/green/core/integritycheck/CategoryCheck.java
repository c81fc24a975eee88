/*
 * Tree-walking check that reports warnings when a node's schedule category, alarm category or
 * alarm template value is not among the keys that existed when the tool was initialised. initTool
 * reads the children of three reference nodes once, inside a single session, and keeps only their
 * key strings. examineNode then runs on each node the walker hands it and always returns true.
 * Nodes of type 48 get only an action-category check. Other nodes are compared against the stored
 * keys through verify, and the problem text names an equipment-relative location where one can be
 * found. Nothing is ever fixed.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CategoryCheck extends AbstractTool implements TreeWalkingTool {
    /**
     * Key snapshots taken in initTool; categories added after initialisation are reported as
     * unknown until the tool is initialised again.
     */
    private Collection allScheduleCats;
    private Collection allAlarmCats;
    private Collection allAlarmTemplates;

    protected void initTool(String description, String category) throws CJException
    {
        // Runs first so the problem list exists before any check can add to it.
        super.initTool(description, category);
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            allScheduleCats = buildList(session.getExpectedNode(RefName.SCHEDULE_CATEGORIES).getChildren());
            allAlarmCats = buildList(session.getExpectedNode(RefName.EVENT_CATEGORIES).getChildren());
            allAlarmTemplates = buildList(session.getExpectedNode(RefName.EVENT_TEMPLATES_BACNET).getChildren());

        }
        finally
        {
            // The session is closed even when a reference node is missing and initTool throws,
            // leaving the key collections partly or wholly null.
            if (session != null)
                session.close();
        }
    }

    /**
     * Collects each node's KEY attribute in child order and drops repeats with a linear contains,
     * so children keyed A, B, A give [A, B].
     */
    private Collection buildList(List nodeList)
    {
        Collection c = new ArrayList();
        for (Iterator iterator = nodeList.iterator(); iterator.hasNext();)
        {
            CoreNode node = (CoreNode) iterator.next();
            String key = node.getAttribute(CoreNode.KEY);

            // Skip duplicate keys
            if (!c.contains(key))
                c.add(key);
        }
        return c;
    }

    //  Only Warnings, nothing to fix
    public void fixProblem(Problem prob, UIPrompter interaction) throws Exception
    {
    }

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public int getTrees()
    {
        return 3;
    }

    /**
     * Returns true for every node, so this check never stops the walker from descending.
     */
    public boolean examineNode(CoreNode node)
    {
        // Type-48 nodes get only the action-category check and return early, so they skip the
        // schedule and alarm checks below.
        if (node.getNodeType() == 48)
        {
            try
            {
                ActionSetFileManager.checkForMissingActionCategory(node);
            }
            catch (CJMissingCategoryException e)
            {
                String msg = e.getMessage() + " at " + describeLocation(node);
                addProblem(new Problem(msg, Problem.WARNING, false, null));
            }
            return true;
        }

        final String refName = node.getReferenceName();

        // Verify the schedule category

        if (refName.equals(RefName.SCHEDULE_CATEGORY.toString()))
            verify("schedule category", allScheduleCats, node);

        // See if we can verify alarm category

        if (node.isInCategory(1024)) try
        {
            EventAdapter adapter = EventAdapter.createAdapter(node);
            if (adapter.isPotentialAlarmSource())
            {
                verify("alarm category", allAlarmCats, node.getExpectedChild(RefName.EQ_EVENT_CATEGORY));
                verify("alarm template", allAlarmTemplates, node.getExpectedChild(RefName.EQ_EVENT_TEMPLATE));
            }
        }
        catch (CoreEventManagerException e)
        {
            // A failure to build the adapter becomes an ERROR naming the node's full path, and the
            // walk continues.
            String msg = "Error with " + node.getFullPath() + ": " + e.getMessage();
            addProblem(new Problem(msg, Problem.ERROR, false, null));
        }

        return true;
    }

    /**
     * A null value gives a "not specified" warning; a value that is not in the collection gives an
     * "Unknown" warning. For example, key "X" missing from the schedule list yields: Unknown
     * schedule category "X" in "<relative path>" at "<equipment path>".
     */
    private void verify(String label, Collection c, CoreNode node)
    {
        String key = node.getValueString();
        if (key == null)
        {
            String descr = label + " is not specified in " + describeMicroblockLocation(node);
            addProblem(new Problem(descr, Problem.WARNING, false, null));
        }
        else
        {
            if (!c.contains(key))
            {
                String descr = "Unknown " + label + " \"" + key + "\" in " + describeMicroblockLocation(node);
                addProblem(new Problem(descr, Problem.WARNING, false, null));
            }
        }
    }

    /**
     * Builds the location as the parent's path relative to the owning equipment plus the
     * equipment's display path, and falls back to describeLocation when no equipment is found.
     */
    private String describeMicroblockLocation(CoreNode node) {
        try
        {
            final CoreNode eqNode = node.findMyEquipment();
            final String eqPath = eqNode.getDisplayPath();
            final String relPath = node.getParent().getRelativePath(eqNode);
            return "\"" + relPath + "\" at \"" + eqPath + "\"";
        }
        catch (CoreNotFoundException e)
        {
            // can't find equipment, fall back to a generic location
            return describeLocation(node);
        }
    }

    // if not an equipment location, just describe as node and top of category container
    private String describeLocation(CoreNode node)
    {
        // Uses the display path of the nearest ancestor in category 2 or 4, and otherwise the
        // node's own full path.
        try
        {
            int[] searchCats = new int[] { 2, 4 };
            return node.findAncestorOfCategories(searchCats).getDisplayPath();
        } catch (CoreNotFoundException e) {
            return node.getFullPath();
        }
    }
}
