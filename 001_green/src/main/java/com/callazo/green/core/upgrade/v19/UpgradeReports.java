/*
 * Upgrade task that turns old report and graph nodes into report instances bound to report
 * definitions. doWork opens a CoreDataSession and keeps it in a static field that makeDefinition,
 * the two tree walkers and their error handlers all use, so none of them work outside that call.
 * It first installs one definition per .properties file in the system reports/lvl5 directory. Then
 * ReportFinder walks $geo and $net and rebuilds each report node from the definition named in its
 * ~propfile. Next the lvl5 directory is deleted. Last, GraphFinder walks /defs/equipment and $geo
 * and turns each graph node into a report.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeAlreadyExistsException;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.ProxyReportNode;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.ReportConfigurationException;
import com.callazo.green.core.ui.ReportFileBuilder;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Each conversion ends with markSessionModified, so the changes are saved with the shared session.
 * makeDefinition commits each definition it installs as soon as it is made.
 */
public class UpgradeReports implements UpgradeTask
{
    private static final CJTrace trace = new CJTrace(UpgradeReports.class);
    /**
     * Set by doWork and closed in its finally block. It is shared by the static makeDefinition and
     * by the nested walkers, which log their errors to it.
     */
    private static CoreDataSession session = null;
    /**
     * Read only by GraphFinder, to decide whether a converted graph's ~propfile child is deleted.
     */
    private static boolean upgradingPre19System;

    /**
     * Only TreeWalkerException and CoreDatabaseException are caught here. Both are traced and then
     * logged on the context's session rather than the shared one, which may not have opened.
     * Errors inside single conversions are caught and logged by the walkers, so they do not stop
     * the walk.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        ctx.getReporter().reportMessage("Upgrading reports...");

        upgradingPre19System = ctx.shouldVersionedTaskExecute("1.8");

        try
        {
            // Every later step reads this static field, so it must be assigned before any helper
            // or walker runs.
            session = CoreDataSession.open(ctx.getSession());

            // Runs before the report walk so that most definitions already exist. makeDefinition
            // then only has to look each one up for every report node that points at the same
            // properties file.
            createReportDefinitions();

            new ReportFinder().start(session.getExpectedNode("$geo"));
            new ReportFinder().start(session.getExpectedNode("$net"));

            // Deleted only after both report walks. A ~propfile path into this directory can still
            // be read during conversion, but not by any later run.
            File reportsLvl5Dir = new File(Core.getSystemDirectory(), "reports" + File.separator + "lvl5");
            if (reportsLvl5Dir.exists()) {
                FileHelper.deleteDirectory(reportsLvl5Dir);
            }

            // Graph conversion runs after report conversion. A type 40 node under $geo is
            // therefore seen by ReportFinder only as a container to descend through, and it is
            // converted only here.
            new GraphFinder().start(session.getExpectedNode("/defs/equipment"));
            new GraphFinder().start(session.getExpectedNode("$geo"));
        }
        catch (TreeWalkerException e)
        {
            String msg = "Error upgrading reports: ";
            if(trace.general) trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
        }
        catch (CoreDatabaseException e)
        {
            String msg = "Error upgrading reports: ";
            if(trace.general) trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
        }
        finally
        {
            // Closes the session on success and on every caught or uncaught failure. Nothing in
            // this class commits it, so changes left unsaved here depend on markSessionModified.
            if(session != null)session.close();
        }
    }

private void createReportDefinitions(){
        final String LVL5 = "lvl5";
        final String REPORTS = "reports";
        final String endsWith = ".properties";

        try{
            File reportDir = new File(Core.getSystemDirectory(), REPORTS + File.separator + LVL5);
            File[] files = null;
            files = getFileList(reportDir, endsWith);
            // A missing directory gives null from listFiles, and an empty one gives a zero-length
            // array. Both end the method quietly.
            if(files == null || files.length == 0){
                return;
            }
            else{
                for(int i = 0; i < files.length; i++){
                   File nextFile = files[i];
                    makeDefinition(nextFile);
                }
            }
        }
        catch(Exception ex){
            trace.error("Report creating report definition. " + ex);
        }
    }

    /**
     * Reads one report properties file and returns the definition it names. An existing definition
     * is returned as it is. A new one is installed and given the file's descriptions and type. For
     * the three extras names it installs the bundled report and returns null. Every failure is
     * raised as CJRuntimeException.
     */
    private static CoreNode makeDefinition(File propFile) {
        String reportSheet = null;
        String type = null;
        CoreNode reportDefNode = null;
        Hashtable descriptions = null;
        String reportName = null;
        // One NodeAttribute per language variant of DISPLAY_NAME. Each variant's getLanguage() is
        // used below as the key into the descriptions hash.
        List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
        //Get the report props  and meta data.
        try{
            FileInputStream inFile = new FileInputStream(propFile);
            PropertyHash typeProperties = new PropertyHash();
            typeProperties.load(inFile);
            // Path relative to the system directory, as it is resolved that way when the
            // definition is installed.
            reportSheet = (String) typeProperties.get("report.sheet");
            descriptions = typeProperties.getHash("description");
            type = null;
            // Only the exact value "true" gives a create report. A missing value, "TRUE" or
            // anything else gives adhoc.
            if ("true".equals(typeProperties.get("create"))) {
                type = "create";
            }
            else {
                type = "adhoc";
            }
            inFile.close();
        }
        catch (Exception e){
           // Read failures of any kind end here. createReportDefinitions only traces this, and
           // convertReportNode deletes the old node when it happens.
           throw new CJRuntimeException("Error reading report properties file " + e.toString());
         }
        //If the report is an extras style report (no report.sheet value in the properties file), install the bundled extras report instead.
        if(reportSheet == null){
            String path = propFile.getPath();
            // Takes the file name up to its first dot. For
            // example ".../lvl5/alertids.properties" gives "alertids". Only the three names
            // checked below are handled; any other properties file without report.sheet makes this
            // method throw.
            String name = propFile.getName().substring(0, propFile.getName().indexOf("."));
            // Compared case-insensitively, so "AlertIds.properties" also matches. The bundled file
            // is then looked up under the name with its original case.
            if (name.equalsIgnoreCase("alertids") || name.equalsIgnoreCase("equipmentsources") ||
                name.equalsIgnoreCase("totalizerlinks")) {
                ReportHelper helper = new ReportHelper(session);
                // A .report name contains neither ".vts" nor ".xls", so installReport loads this
                // file directly, and the empty params map is not used.
                File report = new File(CJProduct.baseDir, "extras" + File.separator + "web" + File.separator + "reports" + File.separator + name + ".report");
                try {
                    helper.installReport(report, new HashMap());
                    session.commit();
                    return null;
                }
                catch (ReportConfigurationException e) {
                    throw new CJRuntimeException("Error creating extras report file " + path + " " + e.toString());
                }
            }
            else{
                throw new CJRuntimeException("Not converting report " + propFile.getPath() + ". Report sheet is not specified.");
            }
        }
        else{


        //Create report definitions based on the .report file name
            reportName = CoreSaxHandler.getReferenceNameBasedOnName(reportSheet.substring(reportSheet.lastIndexOf("/") + 1, reportSheet.indexOf(".")), "", 40);
        //Does a definition already exist
        try{
            // reportName comes from report.sheet. It takes the text after the last "/" up to the
            // first "." of the whole value, so "reports/lvl5/daily.vts" gives "daily", which is
            // passed through getReferenceNameBasedOnName with "" and 40. When the definition is
            // found, it is returned without applying the file's descriptions or type again.
            reportDefNode = CoreReportNode.getDefinition(session, reportName);
            return reportDefNode;
        }
        //A report Definition does not exist so create it.
        catch(CoreNotFoundException e ){
            try {
                // installReport works out its directory name from the sheet's file name the same
                // way, so the lookup just after it expects the installed definition under this
                // same reportName.
                ReportHelper helper = new ReportHelper(session);
                File upFile = new File(Core.getSystemDirectory(), reportSheet);
                HashMap params = new HashMap();
                // These params reach ReportFileBuilder only when the sheet name contains ".vts" or
                // ".xls". Other sheets are loaded without them.
                params.put("description", "Converted Report Description");
                params.put("category", "default");
                params.put("type", type);
                helper.installReport(upFile, params); //If the report already exists an exception will be thrown.
                reportDefNode = CoreReportNode.getDefinition(session, reportName);
                // Copies a description only for languages that the properties file provides. Other
                // languages keep whatever display name the installed definition carries.
                Iterator nameIter = dispNames.iterator();
                while(nameIter.hasNext()){
                    NodeAttribute name = (NodeAttribute)nameIter.next();
                    String description = (String)descriptions.get(name.getLanguage());
                    if(description != null){
                        reportDefNode.setAttribute(name, description);
                    }
               }
                // type can only be "adhoc" or "create" here, so the else branch is the create
                // case. The two ~meta-inf flags are always set opposite to each other.
                if(type.equalsIgnoreCase("adhoc")){
                    reportDefNode.getChild("~meta-inf").getChild("adhoc").setValueString("true");
                    reportDefNode.getChild("~meta-inf").getChild("create").setValueString("false");
                }
                else{
                  reportDefNode.getChild("~meta-inf").getChild("create").setValueString("true");
                  reportDefNode.getChild("~meta-inf").getChild("adhoc").setValueString("false");
                }
                session.commit();
            }
            catch(Exception e1){
                // Install, lookup and attribute errors are all wrapped in CJRuntimeException, so
                // callers see one failure type.
                throw new CJRuntimeException("Error creating report definition " + e1.toString());
            }
        }
        return reportDefNode;
        }

    }

    /**
     * Returns the entries whose names end with endsWith, and the match is case-sensitive, so
     * ".PROPERTIES" is skipped. The result is null when the directory is missing or is not a
     * directory, and also after a caught exception.
     */
    private File[] getFileList(File fileDir, final String endsWith)   {
        File[] files = null;
        try {
            files = fileDir.listFiles(new FilenameFilter() {
                public boolean accept(File parentDir, String fileName) {
                    if (fileName.endsWith(endsWith)) {
                        return true;
                    }
                    return false;
                }
            });
        }
        catch (Exception ex) {
            trace.error("Problem getting filelist. " + ex);
        }
        return files;
    }



    /**
     * Walks a subtree depth-first. It converts report nodes and descends into every other node. It
     * does not look inside a report node, because that node is replaced.
     */
    private static class ReportFinder extends TreeWalker
    {
        private ReportFinder()
        {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            short nodeType = node.getNodeType();
            // 35 is the report node type
            if (nodeType == 35)
            {
                convertReportNode(node);
            }
            else
                walkChildrenList(node.getChildren());
        }

        /**
         * Replaces an old report node with a new instance of the definition named by its
         * ~propfile. The new instance goes in the parent's reports directory. The old
         * parameter_list is copied across, and data from matching subtrees and the node's
         * attributes is merged in. The definition's printarea and parameter_list DEFINITION values
         * are set. The old node is deleted only after everything has been copied from it.
         */
        protected void convertReportNode(CoreNode node)
        {
            try
            {
                CoreNode parent = node.getParent();
               CoreReportNode report = null;
                CoreNode reportDefNode = null;
                CoreNode propFileNode = null; 
                File propFile = null;
                String reportName = null;
                String reportCatName = null;
                String displayName = null;
                List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);

                // Left out of the final attribute merge, so the new report's node type,
                // properties, graphics and table attributes are not overwritten by the old node's
                // values.
                NodeAttribute[] skipAttrs = new NodeAttribute[] {
                    CoreNodeConstants.NODE_TYPE,
                    CoreNodeConstants.PROPERTIES,
                    CoreNodeConstants.GRAPHICS,
                    CoreNodeConstants.TABLE
                };
                NodeAttribute[] noAttrs = new NodeAttribute[0];

                //get propfile, get definition
              try{
                    // A report node without ~propfile cannot be matched to a definition, so
                    // conversion stops with a runtime exception and the node stays in place.
                    propFileNode = node.getChild( "~propfile");
                }catch(CoreNotFoundException e){
                   throw new CJRuntimeException("Error reading ~propfile node" + e.getMessage());
                }

               try{
                    // The stored value is a portable path, which is turned into a platform File
                    // before the properties are read.
                    propFile = PlatformUtility.getFileFromPortablePath(propFileNode.getValueString());
                    reportDefNode = makeDefinition(propFile);
                }
                catch(Exception e){ //if we cant make the definiton from the file assume the file has already been deleted.
                    // The old node is removed without a replacement, so a report whose properties
                    // cannot be read or installed disappears from the tree.
                    trace.error("Error creating report definition. " + e.toString());
                    node.delete();
                    markSessionModified();
                    return;
                }
                // The definition's name is both the instance's starting reference name and its
                // parent reference name. Because makeUnique is true, an existing "daily" under the
                // reports directory makes the new instance take a unique variant of that name.
                reportName = reportDefNode.getReferenceName();
                reportCatName = reportDefNode.getAttribute(CoreNode.ACTION_CATEGORY);
                NodeAttribute na = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en");
                // Only the English display name goes into the bean. If it is null,
                // createReportInstance uses the definition's display name. Every language's name
                // is copied after the merge.
                displayName = node.getAttribute(na);
                ReportBean reportBean = new ReportBean();
                reportBean.setRefName(reportName);
                reportBean.setParentRefName(reportName);
                reportBean.setDisplayName(displayName);
                reportBean.setCategoryDefName(reportCatName);
                // The instance is created under the reports directory returned for parent, not
                // directly under parent, and the definition is resolved at
                // /defs/reports/<reportName>.
                report = ReportHelper.createReportInstance(parent, reportBean, true);
                // The definition's default parameter_list is swapped for a clone of the old node's
                // one. Parameters missing from the definition's version are kept, and the merge
                // below then finds the same parameter_list subtree on both sides.
                report.getChild("parameter_list").delete();
                node.getChild("parameter_list").clone(report);
                // The walker copies data only into children found in both trees. Old children with
                // no counterpart in the new report are dropped when the old node is deleted.
                MergeTreeWalker mtw = new MergeTreeWalker();
                CoreNodeUtility.walkTwoTrees(mtw, node, report);
                CoreNodeUtility.mergeNodeData(report, null, node, skipAttrs, noAttrs);
 
                Iterator nameIter = dispNames.iterator();
                while(nameIter.hasNext()){
                    NodeAttribute name = (NodeAttribute)nameIter.next();
                    if(node.hasAttribute(name)){
                        report.setAttribute(name, (node.getAttribute(name)));
                    }
                }
                
                report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true);
                report.clearAttribute(CoreNode.ACTION_SET);
                // After the clone and the merge, both children take the DEFINITION attribute of
                // the matching child in the new definition. A child missing from either tree makes
                // getChild throw, and the conversion of this node stops.
                report.getChild("printarea").setAttribute(CoreNode.DEFINITION, reportDefNode.getChild("printarea").getAttribute(CoreNode.DEFINITION));
                report.getChild("parameter_list").setAttribute(CoreNode.DEFINITION, reportDefNode.getChild("parameter_list").getAttribute(CoreNode.DEFINITION));
                
                // Deleted last, because every copy above reads from this node.
                node.delete();

                markSessionModified();
            }
            catch (CJException e)
            {
                // Only CJException is caught, so one failed conversion is logged and the walk
                // carries on with the next node.
                String msg = "Exception encountered: ";
                if(trace.general) trace.error(msg, e);
                UpgradeReports.session.logError(ErrorNumber.UNKNOWN, msg + e);
            }
        }

    }


    /**
     * Walks a subtree and converts each graph node it meets. Other nodes are descended into, and
     * the contents of a graph node are not walked.
     */
    private static class GraphFinder extends TreeWalker
    {
        private GraphFinder()
        {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            short nodeType = node.getNodeType();
            // 40 is the graph node type
            if (nodeType == 40)
            {
                createTrendReportNode(node);
            }
            else
            {
                walkChildrenList(node.getChildren());
            }
        }

        /**
         * A graph node whose parent has one of the listed trend types is turned into a report in
         * place, by rewriting its stored node type. Any other graph becomes a new trendgraph
         * report in the parent's reports directory, with copies of its subgraphs and its merged
         * data. If the graph opened on the trends tab, the parent's default trends view is pointed
         * at the new report. The graph node is then deleted.
         */
        protected void createTrendReportNode(CoreNode node)
        {
            try
            {
                // find the logical parent node under which the report should
                // be created
                CoreNode parent = node.getParent();
                // Only these six parent types take the in-place path. For all other parents,
                // including those with no trend type, a separate report is created.
                short parentNodeType = parent.getNodeType();
                CoreNode baseNode = null;
                CoreReportNode report = null;
                final String definitionName = "trendgraph";

                NodeAttribute[] skipAttrs = new NodeAttribute[]{
                        CoreNodeConstants.NODE_TYPE,
                        CoreNodeConstants.PROPERTIES
                };
                NodeAttribute[] noAttrs = new NodeAttribute[]{};

                // node types of trend related parents
                boolean isGraphUnderTrend = parentNodeType == 230
                            || parentNodeType == 252
                            || parentNodeType == 342
                            || parentNodeType == 343
                            || parentNodeType == 344
                            || parentNodeType == 345;

                // The in-place path returns early. It sets no definition, copies no subgraphs and
                // maps no default view, and the node keeps its reference name and position.
                if (isGraphUnderTrend)
                {
                    // convert the graph to a report, and make it a child of the
                    // parent that it is logically associated with
                    baseNode = parent;

                    // override what might be a hard value with a new computed attribute
                    node.setAttribute(CoreNode.PHONE, "unused");

                    // remove the phone attribute back to it's default, which is null
                    node.clearAttribute(CoreNode.PHONE);

                    // change the node type to report
                    node.getDbNodeData().setInt(CoreNode.NODE_TYPE, 35);

                    // Remove ~propfile child node, only old 1.8 graph nodes will have them.
                    // If a non-1.8 system was upgraded and then trends moved into this graphs
                    // trend tree, we dont want to chop off any newer nodes.
                    if (upgradingPre19System)
                    {
                        // The existing comment explains why this runs only for pre-1.9 systems. A
                        // missing ~propfile is only traced, and a delete failure is logged without
                        // stopping the conversion.
                        CoreNode propFile = null;
                        try {
                            propFile = node.getChild("~propfile");
                            propFile.delete();
                            if(trace.general) trace.info("Deleted node " + node.getFullPath() + "/~propfile");
                        } catch (CoreNotFoundException e) {
                            if(trace.general) trace.info("Node " + node.getFullPath() + "/~propfile not found for delete");
                        } catch (CoreDatabaseException e) {
                            String msg = "Unable to delete " + node.getFullPath() + " :";
                            if(trace.general) trace.error(msg, e);
                            node.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
                        }
                    }

                    markSessionModified();

                    return;
                }
                else
                {
                    // Returns the parent's reports directory, creating it if needed, as
                    // createReportInstance also does.
                    baseNode = ProxyReportNode.getOrCreateReportsDir(parent);
                }

                // create the report
                report = (CoreReportNode) baseNode.createChild((short) 35, node.getReferenceName());

                // associate with definition
                report.setDefinition(definitionName);

                // set up subgraph tree: replace the placeholder subgraph with copies
                // of the graph's subgraphs, without their graph_type child
                final CoreNode targetSubgraphsParent = report.getChild("sub_graphs");
                // The new report comes with a placeholder named newsubgraph, which is deleted so
                // that only the graph's own subgraphs are left.
                targetSubgraphsParent.getChild("newsubgraph").delete();
                // Each child of the graph's sub_graphs is cloned under the report. The clone's
                // graph_type child is deleted, so a subgraph without graph_type makes getChild
                // throw and ends this conversion.
                Iterator it = node.evalToNodes("sub_graphs/*").iterator();
                while (it.hasNext())
                {
                    CoreNode subgraph = (CoreNode) it.next();
                    CoreNode newSubGraph = subgraph.clone(targetSubgraphsParent);
                    newSubGraph.getChild("graph_type").delete();
                }

                // merge in the data from the graph node
                MergeTreeWalker mtw = new MergeTreeWalker();
                // Subtrees found in both trees are merged first, and then the graph's own
                // attributes, except node type and properties, are copied onto the report.
                CoreNodeUtility.walkTwoTrees(mtw, node, report);
                CoreNodeUtility.mergeNodeData(report, null, node, skipAttrs, noAttrs);

                List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
                Iterator nameIter = dispNames.iterator();
                while(nameIter.hasNext()){
                    NodeAttribute name = (NodeAttribute)nameIter.next();
                    if(node.hasAttribute(name)){
                        report.setAttribute(name, node.getAttribute(name));
                    }
                }

                // mark the report as dynamically created
                report.setBooleanAttribute(CoreNode.IS_DYNAMICALLY_CREATED, true);

                // clear the action set
                report.setAttribute(CoreNodeConstants.ACTION_SET, null);

                // If the graph was shown on the trends tab, map the trends tab's
                // default view to this report.
                if (node.getAttribute(CoreNodeConstants.DEFAULT_TAB) != null &&
                    "trends".equals(node.getAttribute(CoreNodeConstants.DEFAULT_TAB)))
                {
                    // The report has type 35, not 43, so getReportBean takes its action branch.
                    // The category comes from ACTION_CATEGORY when that attribute is present, and
                    // from the definition's default_category when its value is null. Without the
                    // attribute, gActionCat stays null. gActionInst is the report's reference
                    // name.
                    final ReportBean graphBean = ReportHelper.getReportBean(report);
                    final String gAction = "trends";
                    final String gActionCat = graphBean.getCategoryDefName();
                    final String gActionInst = graphBean.getRefName();
                    final String gFacet = "view";
                    final String uiType = "lvl5";

                    // Find action default mapping, create as we go
                    CoreNode defViewsNode = null;
                    try
                    {
                        // Each parent can hold its own ~defaultactionsviews. If it has none, the
                        // template at /defs/core/~defaultactionsviews is cloned under the parent
                        // first, so the lookup below always has a node to search.
                        defViewsNode = parent.getChild("~defaultactionsviews");
                    }
                    catch (CoreNotFoundException cnfe)
                    {
                        defViewsNode = parent.getSession().getRoot().getExpectedChild("defs").getExpectedChild("core").getExpectedChild("~defaultactionsviews").clone(parent);
                    }
                    CoreNode currentDefTrend = null;
                    // 48 is the default action view node type
                    Iterator iterator = defViewsNode.getChildrenByType((short) 48).iterator();
                    // Takes the first type 48 child whose ACTION is "trends" and whose UITYPE is
                    // "lvl5". Any later matches are left unchanged.
                    while(iterator.hasNext())
                    {
                        CoreNode defViewNode = (CoreNode)iterator.next();
                        if ("trends".equals(defViewNode.getAttribute(CoreNode.ACTION)) &&
                            uiType.equals(defViewNode.getAttribute(CoreNode.UITYPE)))
                        {
                            currentDefTrend = defViewNode;
                            break;
                        }
                    }
                    // No mapping, create new one for trend view.
                    if (currentDefTrend == null)
                    {
                        // The new mapping sets all five attributes. In the update branch ACTION
                        // and UITYPE already match, so only category, instance and facet are
                        // written.
                        CoreNode newViewNode  = defViewsNode.createNewChild();
                        newViewNode.setAttribute(CoreNode.ACTION, gAction);
                        newViewNode.setAttribute(CoreNode.ACTION_CATEGORY, gActionCat);
                        newViewNode.setAttribute(CoreNode.ACTION_INSTANCE, gActionInst);
                        newViewNode.setAttribute(CoreNode.FACET, gFacet);
                        newViewNode.setAttribute(CoreNode.UITYPE, uiType);
                    }
                    // Has mapping, update to new trend view.
                    else
                    {
                        currentDefTrend.setAttribute(CoreNode.ACTION_CATEGORY, gActionCat);
                        currentDefTrend.setAttribute(CoreNode.ACTION_INSTANCE, gActionInst);
                        currentDefTrend.setAttribute(CoreNode.FACET, gFacet);
                    }
                }

                // clear the default tab carried over from the graph
                report.setAttribute(CoreNodeConstants.DEFAULT_TAB, null);

                // delete old graph node
                node.delete();

                // mark database as modified for save at end of session
                markSessionModified();
            }
            catch (CJException e)
            {
                // Only CJException is caught, so one graph's failure is logged on the shared
                // session and the walk moves on.
                String msg = "Exception encountered: ";
                if(trace.general) trace.error(msg, e);
                UpgradeReports.session.logError(ErrorNumber.UNKNOWN, msg + e);
            }
        }
    }

    /**
     * Used with walkTwoTrees to copy data from old nodes into their new counterparts. It acts only
     * on child nodes found in both trees, and nodes that exist on one side only are ignored.
     */
    private static class MergeTreeWalker extends CoreNodeUtility.TwoTreeWalker {

        @Override
        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode node) {
            // Nothing to do
            return;
        }

        @Override
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node) {
            // Nothing to do
            return;
        }

        @Override
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {
            // A node present in both trees with a different family cannot be merged, so the whole
            // walk is aborted with a runtime exception.
            throw new CJRuntimeException("Error in nodeInBothDiffFamily");
        }

        @Override
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {

            NodeAttribute[] noAttrs = new NodeAttribute[] {};
            // Unlike the top-level merge, nothing is skipped here, so matched children take every
            // attribute from the source, node type included.
            CoreNodeUtility.mergeNodeData(targetNode, null, sourceNode, noAttrs, noAttrs);

            return targetNode;
        }
    }
  /**
   * Report install and lookup helpers bound to one CoreDataSession. The UserSession taken from it
   * supplies the operator for ReportFileBuilder.
   */
  private static class ReportHelper {
        public static final String CHANGE_ADHOC = "change_adhoc";
        public static final String CHANGE_CREATE = "change_create";
        public static final String CHANGE_DISPLAY_NAME = "change_display_name";
        public static final String CREATE_REF_NAME = "create_ref_name";
        public static final String SYSTEM_REPORT = "system_report";
        public static final String TRENDGRAPH = "trendgraph";
        private UserSession session = null;
        private CoreDataSession cds;

        public ReportHelper(CoreDataSession cds) {
            this.cds = cds;
            this.session = cds.getUserSession();
        }

        /**
         * The file name must contain a dot, because the part before the first dot gives the
         * directory name. For "daily.vts", dirName becomes "daily" after
         * getReferenceNameBasedOnName, and the built file is placed at REPORTS_DIR/daily.report.
         * The lower-cased name is checked for ".vts" or ".xls" anywhere in it.
         */
        public void installReport(File report, Map params) throws ReportConfigurationException {
            String fileName = report.getName();
            if (trace.detail) {
                trace.info("installing report " + fileName);
            }
            String dirName = fileName.substring(0, fileName.indexOf("."));
            dirName = CoreSaxHandler.getReferenceNameBasedOnName(dirName, "", 40);
            boolean formulaOne = false;
            CoreReportNode reportNode = null;
            File reportFile = null;
            try {
                // Files whose names contain ".vts" or ".xls" are first turned into a .report file
                // by ReportFileBuilder and then copied into REPORTS_DIR. Any other file is loaded
                // directly from the file passed in.
                if ((fileName.toLowerCase().indexOf(".vts") == -1) && (fileName.toLowerCase().indexOf(".xls") == -1)) {
                    reportFile = report;
                    reportNode = (CoreReportNode) CoreReportNode.loadDefinition(reportFile, cds);
                }
                else {
                    if (trace.detail) {
                        trace.info("The report is a F1 report");
                    }
                    reportFile = new File(CoreReportNode.REPORTS_DIR, dirName + ".report");
                    // params and the session operator reach the builder only here. The built file
                    // returned from it replaces the report reference, so the delete below removes
                    // the built file and not the original sheet.
                    ReportFileBuilder builder = new ReportFileBuilder(report, params, session.getOperator());
                    report = builder.buildReportFile();
                    formulaOne = true;

                    FileHelper.fileCopy(report, reportFile, true, false);
                    reportNode = (CoreReportNode) CoreReportNode.loadDefinition(reportFile, cds);
                }
                // On the spreadsheet branch report now holds the built file, which is deleted; a
                // .report file passed in is read in place and kept. The whole REPORTS_DIR is then
                // removed, so each install must load its definition before the next one starts.
                if (formulaOne) {
                    report.delete();
                }
                // The whole REPORTS_DIR is removed after every install, not just this report's
                // file, so each definition has to be loaded before the next install starts.
                FileHelper.deleteDirectory(CoreReportNode.REPORTS_DIR);
                if (formulaOne) {
                    // Only reports built from a spreadsheet record the original sheet name in
                    // ~meta-inf/file_name. getReportBean falls back to "" when that child is
                    // missing.
                    reportNode.getChild("~meta-inf").getChild("file_name").setValueString(fileName);
                }

            }
            catch (CoreNotFoundException e) {
                // Each database or parse failure is traced and turned into a
                // ReportConfigurationException that carries a message key. Runtime exceptions pass
                // through unchanged.
                if(trace.general) trace.error("Install Report Error - CoreNotFoundException", e);
                throw new ReportConfigurationException("Database_node_not_found_error", e);
            }
            catch (CoreNodeAlreadyExistsException e) {
                if(trace.general) trace.error("Install Report Error - CoreNodeAlreadyExistsException", e);
                throw new ReportConfigurationException("Report_already_exists", e);
            }
            catch (CoreXmlParsingException e) {
                if(trace.general) trace.error("Install Report Error - CoreXmlParsingException", e);
                throw new ReportConfigurationException("Error_parsing_report_xml", e);
            }
            catch (IOException e) {
                if(trace.general) trace.error("Install Report Error - IOException", e);
                throw new ReportConfigurationException("Error_finding_or_reading_report_xml", e);
            }

        }


        /**
         * Builds a ReportBean from a definition (type 43) or from a report instance. The two cases
         * differ in where the parent name and category come from. Category, meta-inf flags,
         * features and allowed trees and nodes are read only when ACTION_CATEGORY is present.
         * Without it, the bean has only its names and facet path.
         */
        public static ReportBean getReportBean(CoreNode reportNode) throws CoreNotFoundException {

            ReportBean report = new ReportBean();
            report.setDisplayName(reportNode.getDisplayName());
            report.setRefName(reportNode.getReferenceName());
            report.setFacetPath(reportNode.getAttribute(CoreNodeConstants.ACTION_INSTANCE));

            // A definition is its own parent, while an instance names its parent in the DEFINITION
            // attribute.
            if (reportNode.getNodeType() == 43) {
                report.setParentRefName(reportNode.getReferenceName());
            } else {
                report.setParentRefName(reportNode.getAttribute(CoreNodeConstants.DEFINITION));
            }

            if (reportNode.hasAttribute(CoreNodeConstants.ACTION_CATEGORY)) {

                if (reportNode.getNodeType() == 43) // Definition
                {
                    report.setCategoryDefName(reportNode.getChild("default_category").getValueString());


                    CoreNode categoryNode = null;

                    try {
                        // The trendgraph definition looks up its category under #trendCategories,
                        // and every other definition looks under #reportCategories. If the
                        // expression fails, categoryName stays null.
                        if (reportNode.getReferenceName().equals(TRENDGRAPH))
                        {
                            categoryNode = reportNode.evalToNode("#trendCategories/" + report.getCategoryDefName());
                        }
                        else {
                            categoryNode = reportNode.evalToNode("#reportCategories/" + report.getCategoryDefName());
                        }
                    } catch (CoreExpressionException e) {
                    }
                    if (categoryNode != null) {
                        report.setCategoryName(categoryNode.getDisplayName());
                    }

                    CoreNode metaInf = reportNode.getChild("~meta-inf");
                    CoreNode feature = metaInf.getChild("features");

                    // Both ~meta-inf children are required here. A missing one makes getChild
                    // throw CoreNotFoundException out of this method.
                    report.setAdhoc(metaInf.getChild("adhoc").getValueString());
                    report.setPersistant(metaInf.getChild("create").getValueString());
                    try {
                        report.setFileName(metaInf.getChild("file_name").getValueString());
                    } catch (CoreNotFoundException ex) {
                        report.setFileName("");
                    }
                    List features = feature.getChildren();
                    Iterator featureIter = features.iterator();
                    while (featureIter.hasNext()) {
                        CoreNode featureNode = (CoreNode) featureIter.next();
                        // Only features whose value is "true", in any case, are added, under their
                        // reference names.
                        if (featureNode.getValueString().equalsIgnoreCase("true")) {
                            report.addFeature(featureNode.getReferenceName());
                        }
                    }
                    // allowed_trees and allowed_nodes are optional. Values that are not integers
                    // are dropped by addTree and addNode.
                    try {
                        CoreNode tree = metaInf.getChild("allowed_trees");
                        List trees = tree.getChildren();
                        Iterator treeIter = trees.iterator();
                        while (treeIter.hasNext()) {
                            CoreNode treeNode = (CoreNode) treeIter.next();
                            report.addTree(treeNode.getValueString());
                        }
                    } catch (CoreNotFoundException e) {
                    }

                    try {
                        CoreNode node = metaInf.getChild("allowed_nodes");
                        List nodes = node.getChildren();
                        Iterator nodeIter = nodes.iterator();
                        while (nodeIter.hasNext()) {
                            CoreNode nodeNode = (CoreNode) nodeIter.next();
                            report.addNode(nodeNode.getValueString());
                        }
                    } catch (CoreNotFoundException e) {
                    }
                } else //Action
                {
                    String category = reportNode.getAttribute(CoreNodeConstants.ACTION_CATEGORY);
                    // An instance with an empty category falls back to its definition's
                    // default_category. The DEFINITION attribute is evaluated as an expression,
                    // and a failure there is raised as a runtime error.
                    if (category == null) {
                        try {
                            CoreNode reportDef = reportNode.evalToNode(reportNode.getAttribute(CoreNodeConstants.DEFINITION));
                            category = reportDef.getChild("default_category").getValueString();
                        } catch (CoreExpressionException e) {
                            throw new CJRuntimeException("Error setting report category - report definition did not evaluate to a node");
                        }
                    }

                    CoreNode categoryNode = null;

                    try {
                        // An instance counts as a trend report when its DEFINITION value ends with
                        // "trendgraph", so a path ending in that name also matches.
                        if (reportNode.getAttribute(CoreNodeConstants.DEFINITION).endsWith(TRENDGRAPH))
                            categoryNode = reportNode.evalToNode("#trendCategories/" + category);
                        else
                            categoryNode = reportNode.evalToNode("#reportCategories/" + category);
                    } catch (CoreExpressionException e) {
                    }
                    if (categoryNode != null) {
                        report.setCategoryName(categoryNode.getDisplayName());
                    }
                    report.setCategoryDefName(category);
                }
            }

            return report;
        }


        /**
         * Creates a type 35 node named from the bean under the reports directory of node, and
         * binds it to /defs/reports/<parentRefName>. When makeUnique is true, the bean's refName
         * is replaced with the unique name before the node is created, so the caller's bean is
         * changed. Auditing is off during creation, and one "added" audit entry is written after
         * it.
         */
        public static CoreReportNode createReportInstance(CoreNode node, ReportBean reportBean, boolean makeUnique) {
            node.getSession().setAuditEnabled(false);
            CoreReportNode report = null;
            CoreNode baseNode = ProxyReportNode.getOrCreateReportsDir(node);
            try {
                if (makeUnique) {
                    reportBean.setRefName(baseNode.makeUniqueRefName(reportBean.getRefName()));
                }
                final CoreNode reportDefNode = baseNode.evalToNode("/defs/reports/" + reportBean.getParentRefName());
                report = (CoreReportNode) baseNode.createChild((short) 35, reportBean.getRefName());
                report.setDefinition(reportBean.getParentRefName());
                // A null bean display name uses the definition's name. The empty string that is
                // the bean's default counts as a real name and is set as it is.
                if (reportBean.getDisplayName() == null) { //Use the default display name
                    report.setDisplayName(reportDefNode.getDisplayName());
                }
                else {
                    report.setDisplayName(reportBean.getDisplayName());
                }
                if (reportBean.getCategoryDefName() != null) {
                    report.setAttribute(CoreNodeConstants.ACTION_CATEGORY, reportBean.getCategoryDefName());
                }
                // Any failure while resolving, creating or setting up the node is wrapped in
                // CJRuntimeException, with the cause's message added to the text.
                report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true);
            }
            catch (Exception e) {
                throw new CJRuntimeException("Error creating report node or setting definition or displayname " + e.getMessage());
            }
            node.getSession().setAuditEnabled(true);
            node.getSession().logAuditDetail("added \"" + reportBean.getDisplayName() + "\"");
            return report;
        }
      }

    /**
     * Mutable holder filled by getReportBean and createReportInstance. Names default to "",
     * category and facet fields to null, and the boolean flags to false.
     */
    private static class ReportBean{

        private List features = new ArrayList();
        private List trees = new ArrayList();
        private List nodes = new ArrayList();
        private String displayName = "";
        private boolean adhoc = false;
        private boolean persistant = false;
        private String refName = "";
        private String categoryDefName = null;
        private String categoryName = null;
        private String facetPath = null;
        private String parentRefName = "";
        private String fileName = "";

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setFacetPath(String facetPath) {
            this.facetPath = facetPath;
        }


        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public void setCategoryDefName(String categoryName) {
            categoryDefName = categoryName;
        }

        public String getCategoryDefName() {
            return categoryDefName;
        }

        public void setParentRefName(String parentRefName) {
            this.parentRefName = parentRefName;
        }

        public String getParentRefName() {
            return parentRefName;
        }

        public void setRefName(String refName) {
            this.refName = refName;
        }

        public String getRefName() {
            return refName;
        }

        /**
         * Only "true", in any case, changes the flag. It is never set back to false, and a null
         * argument throws NullPointerException.
         */
        public void setAdhoc(String adhoc) {
            if (adhoc.equalsIgnoreCase("true")) {
                this.adhoc = true;
            }
        }

        public void setPersistant(String persistant) {
            if (persistant.equalsIgnoreCase("true")) {
                this.persistant = true;
            }
        }

        public void addFeature(String featureName) {
            features.add(featureName);
        }

        /**
         * Stores the value as an Integer, so "12" gives 12 and "abc" is skipped without error.
         */
        public void addTree(String tree) {
            //if tree value is not a number just ignore it;
            try {
                trees.add(new Integer(tree));
            } catch (NumberFormatException e) {
            }
        }

        /**
         * Same rule as addTree: only integer values are kept, and all others are dropped.
         */
        public void addNode(String node) {
            //If node value is not a number just ignore it;
            try {
                nodes.add(new Integer(node));
            } catch (NumberFormatException e) {
            }
        }

    }
}
