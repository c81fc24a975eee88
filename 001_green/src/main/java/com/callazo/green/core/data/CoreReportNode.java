package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Report node stored in the tree; definitions live under REPORT_DEF_PATH_BASE and instances point
 * to their definition through the DEFINITION attribute.
 */
public class CoreReportNode extends WeakNode
{
    private static final CJTrace trace = new CJTrace(CoreReportNode.class);
    public static final String REPORT_DEF_PATH_BASE = "/defs/reports";
    public static final String TRENDGRAPH_DEF_PATH = REPORT_DEF_PATH_BASE + "/~trendgraph";
    /**
     * Scratch directory under the product base directory; it is fixed once, when the class loads.
     */
    public static final File REPORTS_DIR = new File(CJProduct.baseDir.getPath() + File.separator + "reportstemp");

    public CoreReportNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public static CoreReportNode getDefinition(CoreDataSession session, String defName) throws CoreNotFoundException
    {
        return (CoreReportNode) session.getExpectedNode(REPORT_DEF_PATH_BASE).getChild(defName);
    }

    public static List getAllDefinitions(CoreDataSession session)
    {
        return session.getExpectedNode(REPORT_DEF_PATH_BASE).getChildren();
    }

    public static List getAllInstances(CoreDataSession session)
    {
        // The lookup is only allowed on a read-only session, so any other session is rejected
        // before the link table is touched.
        if(!session.isReadonly()) throw new IllegalArgumentException("session must be marked read-only.");

        // Link type 35 joins a report instance to its definition; every link of that type is
        // collected, whatever definition it points to.
        Collection links = session.linkTable.findLinksOfType((short) 35);

        return resolveLinksToInstances(session, links);
    }

    public static List getInstances(CoreNode defNode)
    {
        if(!defNode.getSession().isReadonly()) throw new IllegalArgumentException("session must be marked read-only.");

        // Only the type-35 links that point at this definition's path are used, so the result
        // holds just this definition's instances.
        Collection links = defNode.getSession().linkTable.findLinksTo(defNode.getPath(), (short) 35);
        return resolveLinksToInstances(defNode.getSession(), links);
    }

    /**
     * Links whose source path no longer resolves are logged and skipped, so the returned list can
     * be shorter than the link collection.
     */
    private static List resolveLinksToInstances(CoreDataSession session, Collection links)
    {
        List insts = new ArrayList(links.size());
        for(Iterator it = links.iterator(); it.hasNext();)
        {
            LinkTable.LinkData linkData = (LinkTable.LinkData) it.next();

            String instPath = linkData.getFrom();
            try
            {
                insts.add(session.getRoot().evalToNode(instPath));
            }
            catch(CoreExpressionException e)
            {
                if(trace.general) trace.error("Error: ", e);
                session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, "Link to report instance is invalid: " + instPath);
            }
        }
        return insts;
    }

    /**
     * Merges the given definition into this instance report node and makes it the node's definition.
     *
     * @param newDefinitionNode identifies the model report node to use for the new definition
     */
    private void instantiateFromDefinition(CoreNode newDefinitionNode, CoreNode oldDefinitionNode)
    {
        if(trace.general) trace.info("instantiating report node=" + this
            + ", newDef=" + newDefinitionNode + ", oldDef=" + oldDefinitionNode);

        NodeAttribute[] testAttrs = {NodeAttribute.VALUE};
        // These root attributes keep the instance's own identity, such as its name, sort order and
        // definition link; the merge must leave them unchanged.
        NodeAttribute[] skipRootAttrs = {NODE_TYPE, DISPLAY_NAME, VALUE, SORT, NodeAttribute.REFERENCE_NAME, DEFINITION, IS_NOT_AUDITED, MOUNT};

        // Both lists are widened with extension attributes before the merge, so those attributes
        // get the same skip and test treatment.
        testAttrs = NodeAttribute.expandListByExtensions(testAttrs);
        skipRootAttrs = NodeAttribute.expandListByExtensions(skipRootAttrs);
        // The old definition is passed as the base of the merge, so values the instance changed
        // away from the old definition can be told apart from untouched ones.
        CoreNode.mergeNodeTree(this, oldDefinitionNode, newDefinitionNode, true, skipRootAttrs, null, null, testAttrs);
        // DEFINITION is set only after the merge; the old definition must stay referenced while
        // the merge runs.
        setCoreNodeAttribute(NodeAttribute.DEFINITION, newDefinitionNode);
    }

    /**
     * Forces this instance to be based on the specified definition.
     * The definition must have been previously defined.
     *
     * @param defName identifies the model report definition to use for this instance
     * @throws CoreNotFoundException if no definition with that name exists
     */
    public void setDefinition(String defName) throws CoreNotFoundException
    {
        CoreNode oldDef = null;
        // A node with no DEFINITION yet is merged with a null old definition.
        if(hasAttribute(DEFINITION)) oldDef = getCoreNodeAttribute(DEFINITION);
        CoreNode defNode = session.getExpectedNode(REPORT_DEF_PATH_BASE).getChild(defName);
        instantiateFromDefinition(defNode, oldDef);
    }

    /**
     * Recreates the definition of this report (optionally from a new report zip file) and
     * re-instantiates every instance of the old definition from the new one.
     * If this node is itself a report definition prototype, it is used as the definition;
     * otherwise the DEFINITION attribute is used.
     *
     * @param report the zip file with report definition, or null to reuse the already installed files
     * @throws CoreNotFoundException coreNotFoundException
     * @throws CoreDatabaseException coreDatabaseException
     * @throws java.io.IOException ioException
     * @throws CoreXmlParsingException coreXmlParsingException
     */
    public void reloadDefinition(File report) throws CoreNotFoundException,
        CoreDatabaseException, IOException, CoreXmlParsingException
    {
        // Pending changes are committed first, so the separate sessions opened below can see them.
        session.commit();
        CoreDataSession tmpSession = CoreDataSession.open(session.getUserSession(), 5);
        try
        {
            // Normal reports have CoreReference nodes. The target def is deduced by following the reference.
            // Graphs are different: each graph instance points directly to its
            // own unique graph def node, so we simply use "thisNode" as that definition.

            CoreNode tmpThis = tmpSession.getCorrespondingCoreNode(this);
            // Category 4194304 marks a stand-alone graph node, which serves as its own definition.
            CoreNode oldDef = tmpThis.isInCategory(4194304) ? tmpThis : tmpThis.getCoreNodeAttribute(DEFINITION);

            if(trace.general) trace.info("remaking report definition: " + oldDef);

            CoreDataSession querySession = null;
            List allInstances;

            try
            {
                // getInstances() requires a read-only session
                querySession = CoreDataSession.open(tmpSession.getUserSession(), CoreDataSession.OPEN_NOAUDIT);
                final CoreNode queryOldDef = querySession.getCorrespondingCoreNode(oldDef);

                allInstances = CoreReportNode.getInstances(queryOldDef);
            }
            finally
            {
                if(querySession != null) querySession.close();
            }

            String definitionName = oldDef.getReferenceName();

            // rename the old definition so the new one can take its name;
            // it is deleted once all instances have been updated
            String tempDefinitionName = definitionName + "_new";
            // The old definition is renamed, not deleted, because each instance still needs it as
            // the merge base in instantiateFromDefinition.
            oldDef.setReferenceName(tempDefinitionName);

            // extract the new definition into the file system
            if (report != null)
            {
                // With a null file, the files already in the install directory are read again.
                extractReport(report, definitionName);
            }

            // create the new definition from the installed report.xml
            CoreNode newDef = createDefinition(definitionName, tmpSession);

            // The new definition is committed before the loop, so each per-instance session opened
            // from tmpSession can see it.
            tmpSession.commit();

            // re-instantiate every instance from the new definition
            for(Iterator it = allInstances.iterator(); it.hasNext();)
            {
                CoreReportNode inst = (CoreReportNode) it.next();

                CoreDataSession updateSession = null;

                try
                {
                    // Each instance is updated and committed in its own session, so the instances
                    // that succeed before a failure stay updated.
                    updateSession = CoreDataSession.open(tmpSession);
                    CoreReportNode updateInst = (CoreReportNode) updateSession.getCorrespondingCoreNode(inst);
                    updateInst.instantiateFromDefinition(newDef, oldDef);
                    updateSession.commit();
                }
                finally
                {
                    if(updateSession != null) updateSession.close();
                }
            }

            // The old definition is deleted only after every instance has been moved to the new
            // one.
            oldDef.delete();
            tmpSession.commit();
        }
        finally
        {
            tmpSession.close();
        }
    }

    public static CoreNode loadDefinition(final File report, final CoreDataSession session)
        throws CoreNodeAlreadyExistsException, CoreXmlParsingException, IOException
    {
        CoreDataSession mySession = null;
        // the definition name is the file name up to the first dot
        final String defName = report.getName().substring(0, report.getName().indexOf("."));

        try
        {
            mySession = CoreDataSession.open(session.getUserSession(), CoreDataSession.OPEN_WRITABLE);

            // The uniqueness check runs before extraction, so an existing definition's files are
            // never overwritten.
            boolean unique = CoreNodeUtility.isUniqueRefName(defName, mySession, CoreReportNode.getAllDefinitions(mySession), null);
            if(!unique)
                throw new CoreNodeAlreadyExistsException("Cannot create report definition \"" + defName + "\" it already exists");

            extractReport(report, defName);

            // create the new definition from the installed report.xml
            CoreNode newDef = createDefinition(defName, mySession);
            mySession.commit();
            // The node is returned in the caller's session, because mySession is closed in the
            // finally block.
            return session.getCorrespondingCoreNode(newDef);
        }
        catch(CoreDatabaseException e)
        {
            if(trace.general) trace.error("Database Integrity Error: ", e);
            // The database error is rethrown as an integrity exception, which is unchecked here
            // and so is not declared.
            throw new CoreIntegrityException(e.getMessage());
        }
        finally
        {
            if(mySession != null) mySession.close();
        }
    }

    private static void extractReport(File report, String defName) throws IOException
    {
        // the physical location of the report
        final File reportInstallDir = new File(getInstallDir(), defName);

        // extract the report
        final ZipFile zipFile = new ZipFile(report);

        FileHelper.extractAllFilesFromZip(zipFile, reportInstallDir);
        // A failure while closing the zip is ignored. If extraction throws, the zip is not closed
        // here.
        try { zipFile.close(); } catch(Exception ignore) {}
    }

    public static CoreReportNode createDefinition(final String defName, final CoreDataSession mySession)
        throws CoreXmlParsingException, IOException
    {
        // the physical location of the report
        final File reportInstallDir = new File(getInstallDir(), defName);

        // the location of the report.xml file
        final File reportXml = new File(reportInstallDir, "report.xml");

        // the location of the definition in our tree
        final CoreNode location = mySession.getExpectedNode(REPORT_DEF_PATH_BASE);


        final HashMap options = new HashMap();
        // ROOT_NAME makes the XML root be created under the definition name, which is why the
        // lookup by defName below can find it.
        options.put("ROOT_NAME", defName);
        CoreXml.readXMLAlternateRoot(reportXml, mySession, location, options);

        try
        {
            return (CoreReportNode) location.getChild(defName);
        }
        catch(CoreNotFoundException e)
        {
            if(trace.general) trace.error("Database Integrity Error: ", e);
            throw new CoreIntegrityException(e.getMessage());
        }
    }

    public static File getInstallDir()
    {
        return new File(Core.getSystemDirectory() + File.separator + "reports" + File.separator);
    }

    public void deleteDefinition(UserSession userSession) throws CoreDatabaseException
    {
        CoreDataSession findSession = null;
        List allInstances = null;
        try
        {
            // getInstances() requires a read-only session
            findSession = CoreDataSession.open(userSession);
            allInstances = CoreReportNode.getInstances(findSession.getCorrespondingCoreNode(this));
        }
        finally
        {
            if(findSession != null) findSession.close();
        }

        // first delete all instances of this definition
        for(Iterator it = allInstances.iterator(); it.hasNext();)
        {
            CoreNode node = (CoreNode) it.next();
            CoreDataSession delSession = null;
            try
            {
                delSession = CoreDataSession.open(userSession, CoreDataSession.OPEN_WRITABLE);
                CoreNode delSessionNode = delSession.getCorrespondingCoreNode(node);
                delSessionNode.delete();
                delSession.commit();
            }
            finally
            {
                if(delSession != null) delSession.close();
            }
        }

        CoreDataSession tmpSession = null;
        try
        {
            // finally delete the definition itself
            tmpSession = CoreDataSession.open(userSession, CoreDataSession.OPEN_WRITABLE);
            CoreNode tmpSessionNode = tmpSession.getCorrespondingCoreNode(this);
            tmpSessionNode.delete( );
            tmpSession.commit();
        }
        finally
        {
            if(tmpSession != null) tmpSession.close();
        }
    }

    /**
     * @param title for this report
     */
    public void setTitle(String title)
    {
        try
        {
            CoreNode titleNode = evalToNode("layout/report_header/report_title");
            titleNode.setDisplayName(title);
        }
        catch(CoreExpressionException e)
        {
            // unexpected...
        }
    }

    public boolean isTrendGraph()
    {
        // A stand-alone graph counts as a trend graph only if it is the shared trend graph
        // definition itself.
        if(isInCategory(4194304)) // ad hoc graph stand-alone
            return getPath().equals(TRENDGRAPH_DEF_PATH);
        // This throws if DEFINITION is absent, because the code calls equals on its value.
        return getAttribute(NodeAttribute.DEFINITION).equals(TRENDGRAPH_DEF_PATH);
    }

    public boolean isTrendLog() {
        // Trend logs are trend graphs whose reference name starts with "~".
        return isTrendGraph() && getReferenceName().startsWith("~");
    }

    /**
     * @return the category under which this report is classified.
     */
    public String getCategoryRefName()
    {
        if(isInCategory(4194304)) // ad hoc graph stand-alone
            return getExpectedChild("default_category").getValueString();

        String category = getAttribute(ACTION_CATEGORY);
        // If the instance has no category of its own, it uses the category of its definition.
        if(category == null)
        {
            //get action category from the definition
            try
            {
                CoreReportNode reportDef = (CoreReportNode) getCoreNodeAttribute(DEFINITION);
                category = reportDef.getCategoryRefName();
            }
            catch(CoreNotFoundException e)
            {
                throw new CJRuntimeException("Error finding definition (" + getAttribute(DEFINITION) + ") of report " + this);
            }
        }
        return category;
    }

    /**
     * @return the category under which this report is classified
     * @throws CoreNotFoundException Core Not Found Exception
     */
    public CoreNode getCategoryNode() throws CoreNotFoundException
    {
        // Trend graphs and reports take their categories from separate category trees.
        final CoreNode catParent = session.getExpectedNode(isTrendGraph() ? "#trendCategories" : "#reportCategories");
        return catParent.getChild(getCategoryRefName());
    }
}
