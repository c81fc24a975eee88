package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Manager for running integrity tool checks.
 * @see com.callazo.green.core.integritycheck.AbstractTool
 */
public class Manager {
    private final static CJTrace trace = new CJTrace(Manager.class);
    
    private List allTools = null;

    private Set allCategories = null;

    private IndeterminateLongOperationInteractionInterface reporter;

    /**
     * Creates and initializes a manager instance
     */
    public static Manager getInstance(IndeterminateLongOperationInteractionInterface feedback) throws CJException {
        final Manager ourInstance = new Manager(feedback);
        ourInstance.init();
        return ourInstance;
    }

    private Manager(IndeterminateLongOperationInteractionInterface feedback) {
        this.reporter = feedback;
    }

    /**
     * manage the work associated with fixing tree integrity problems
     * 
     * @param selectedTools the list of tools to be run in this check
     */
    public void startIntegrityCheck(List selectedTools) throws Exception {
        CoreDataSession session = null;

        // Problems from the previous run are cleared first, even for tools not selected this time.
        clearProblemsForAllTools();

        try {
            //Do single tree walk...
            session = CoreDataSession.open();

            // setup tree walking job and start it (run over trees)
            List treeToolsList = filterToolsByType(selectedTools, TreeWalkingTool.class);
            TreeWalkingTool[] treeTools = new TreeWalkingTool[treeToolsList.size()];
            treeToolsList.toArray(treeTools);
            // All tree walking tools share one pass over the trees instead of each walking them
            // alone.
            TreeJogger myJogger = new TreeJogger(treeTools, reporter);
            try {
                myJogger.start(session);
            }
                catch (TreeWalkerException tx) {
                CJProduct.logFault("Exception while running tree walking system integrity tool", tx);
                throw new Exception(tx);
            }

            // Run the equipment tools:
            List customTools = filterToolsByType(selectedTools, CustomTool.class);
            Iterator iter = customTools.iterator();
            while (iter.hasNext()){
                
                // If the user has requested a cancel
                if (reporter.hasCancelled()){
                    // Returning still runs the finally block, which closes the session and reports
                    // the cancel.
                    return; // return rather than throw
                }

                
                AbstractTool myTool = (AbstractTool) iter.next();
                
                ((CustomTool)myTool).runTool(reporter);
                
                reporter.reportProgress();
            }

        }
        finally {
            if (session != null)
                session.close();

            // The cancel is reported whether it stopped the tree walk, the custom tools, or
            // neither.
            if (reporter.hasCancelled()){
                reporter.operationHasBeenCanceled();
            }
        }
    }

    /**
     * Return a list of AbstractTools that support the given mode.
     *
     * @param tools the list of tools
     * @param mode the set of tools compatible with this mode will be returned
     * @return the list of tools supporting the mode
     */
    public List filterToolsByMode(List tools, NumericConstant mode) {
        List filteredTools = new ArrayList();

        for (Iterator it = tools.iterator(); it.hasNext();) {
            AbstractTool myTool = (AbstractTool) it.next();
            if (myTool.isSupportedMode(mode))
                filteredTools.add(myTool);
        }
        return filteredTools;
    }

    /**
     * List of all tools
     */
    public List getAllTools() {
        // Read-only views; init replaces the underlying collections, so a view taken earlier will
        // not see a later reload.
        return Collections.unmodifiableList(allTools);
    }

    /**
     * Alphabetical set (set preserves order - see TreeSet documentation for details) 
     * of all the category names known to all supported tools.
     */
    public Set getAllCategories() {
        return Collections.unmodifiableSet(allCategories);
    }

    /**
     * Clear the problems recorded by all tools.
     */
    private void clearProblemsForAllTools() {
        Iterator it = allTools.iterator();
        while (it.hasNext()) {
            AbstractTool tool = (AbstractTool) it.next();
            tool.clearProblems();
        }
    }

    /**
     * Load and initialize all tools described by the xml files.
     */
    public void init() throws CJException {
        allTools = new ArrayList();
        allCategories = new TreeSet();

        File myDir = new File(CJProduct.xmlfilesDir, TOOL_XML_DIR);
        // listFiles returns null when the directory is missing or unreadable; then no tools are
        // loaded.
        File[] toolXmls = myDir.listFiles();
        if (toolXmls != null) {
            for (int i = 0; i < toolXmls.length; i++) {
                File toolXmlFile = toolXmls[i];

                try {
                    Document doc;
                    doc = XMLHelper.JDOMParse(toolXmlFile);
                    Element toolEl = doc.getRootElement();

                    String category = toolEl.getChildText("CATEGORY");
                    String clazz = toolEl.getChildText("CLASS");
                    String description = toolEl.getChildText("DESCRIPTION");
                    // getChildText returns null for an absent tag; the catch below logs the file
                    // and skips it.
                    if (category == null || clazz == null || description == null) {
                        throw new Exception("XML is missing one or more of CATEGORY, CLASS, or DESCRIPTION tags");
                    }

                    // CLASS is a simple name resolved in this package, so tools must live here.
                    Class myClass = Class.forName(getClass().getPackage().getName() + "." + clazz);
                    AbstractTool tool = (AbstractTool) myClass.newInstance();
                    // Developer-only tools are loaded only in developer mode; their categories are
                    // left out too.
                    if (!tool.isDeveloperOnly() || CoreProduct.isDeveloper()) {
                        tool.initTool(description, category);
                        allTools.add(tool);
                        allCategories.add(category);
                    }
                }
                catch (Exception e) {
                    // One bad file is skipped so the remaining tools still load; the error is
                    // logged only when tracing is on.
                    if (trace.on)
                        trace.error("Error loading tool from xml: " + toolXmlFile.getName(), e);
                }
            }
        }
    }

    /**
     * static class to walk the controller tree on behalf of the tree walking tools.
     */
    private static class TreeJogger extends TreeWalker {
        private TreeWalkingTool[] myTools;
        private IndeterminateLongOperationInteractionInterface reporter;

        public TreeJogger(TreeWalkingTool[] tools,
                          IndeterminateLongOperationInteractionInterface reporter) {
            myTools = tools;
            this.reporter = reporter;
        }

        public void start(CoreDataSession session) throws TreeWalkerException {
            // given list of tools, we walk the union of all their trees
            int trees = computeTrees();

            // trees we want to walk. we walk strict subset of all possible trees
            // as input tools only can run over this type of tree
            List myTrees = session.getExpectedNode("/trees").getChildren();
            for (Iterator it = myTrees.iterator(); it.hasNext();) {
                CoreNode treeNode = (CoreNode) it.next();
                // Only trees whose type shares a bit with the union are walked, e.g. a union of 3
                // walks trees 1 and 2.
                if ((treeNode.getTreeType() & trees) != 0) {
                    start(treeNode);
                }
            }
        }

        /**
         * Runs each tool and if any of the tools want to continue then it will.
         * @param node current node we are walking over
         */
        protected void process(CoreNode node) throws TreeWalkerException {
            reporter.reportProgress();

            // run all of our tools on this node
            // if ANY tool wants to continue (true), then we continue walking

            boolean shouldWalk = false;
            for (int i = 0; i < myTools.length; i++) {
                TreeWalkingTool tool = myTools[i];
                // A tool sees only nodes of tree types it asked for, though the walk spans the
                // union of all tools.
                if ((node.getTreeType() & tool.getTrees()) != 0) {
                    if (tool.examineNode(node)) {
                        shouldWalk = true;
                    }
                }
            }

            // Children are skipped only if every matching tool returned false; one true is enough
            // to descend.
            if (shouldWalk) {
                // Recursively walk the children list
                walkChildrenList(node.getChildren());
            }
        }

        /**
         * Build up a logical or (|) of each tools tree bits.
         */
        private int computeTrees() {
            int trees = 0;
            for (int i = 0; i < myTools.length; i++) {
                trees |= myTools[i].getTrees();
            }
            return trees;
        }

        /**
         * Checked by the walker so a user cancel stops the tree walk early.
         */
        protected boolean done() {
            if (reporter.hasCancelled()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Selects tools from the given list that are instances of a given class.
     * @param myTools given list of tools to select from
     * @param testClass the class to use to select out tools
     * @return same list as the selectedTools param passed in,
     * except only those tools having the given testClass are added.
     * Not null.
     */
    public static List filterToolsByType(List myTools, Class testClass) {
        List tools = new ArrayList();

        for (Iterator it = myTools.iterator(); it.hasNext();) {
            AbstractTool tool = (AbstractTool) it.next();
            if (testClass.isInstance(tool)) {
                tools.add(tool);
            }
        }
        return tools;
    }

    private static final String TOOL_XML_DIR = "integritycheck";
}
