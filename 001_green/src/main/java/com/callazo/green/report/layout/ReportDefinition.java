/*
 * Holds the settings of a report definition: names, category, adhoc and persistent flags, allowed
 * tree and node numbers, data-source ids and enabled features. They are either set by hand through
 * the setters and the five-string constructor, or read from a core report node. The CoreNode
 * constructor first resolves the definition node, then initFromCore copies attributes and, for
 * type-43 nodes with a category, reads the ~meta-inf children. getParametersNode returns either
 * the report's own parameter_list or a per-operator copy, which is compared with
 * ParameterListDifferencesWalker and recloned in a separate session when it differs. The bean
 * constructors leave reportNode, cds and userSession null, so methods that touch nodes need the
 * CoreNode constructor.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class represents a Report Definition node.
 */
public class ReportDefinition {
    private static final CJTrace trace = new CJTrace(ReportDefinition.class);

    /**
     * features holds ref names of meta-inf feature children valued "true"; trees and nodes hold
     * Integers; sources holds Longs. Malformed numbers are dropped on add.
     */
    private List features = new ArrayList();
    private List trees = new ArrayList();
    private List nodes = new ArrayList();
    private List sources = new ArrayList();

    private String displayName = "";
    private String refName = "";

    private boolean adhoc = false;
    private boolean persistant = false;
    private String categoryDefName, categoryName;
    private String facetPath;
    private String parentRefName = "";
    private String fileName = "";
    private String layoutFileName = "";
    private ReportLayoutDefinition layoutDefinition;

    private CoreNode reportNode;
    private CoreNode reportDefinitionNode;
    private CoreNode metaInfNode;
    private UserSession userSession;
    private CoreDataSession cds;
    private boolean alreadyExisted = true;

    public ReportDefinition() {
    }

    /**
     * Order matters: reportDefinitionNode must be set before initFromCore, which reads ~meta-inf
     * from it.
     */
    public ReportDefinition(CoreNode reportNode) throws CoreNotFoundException
    {
        this.reportNode = reportNode;
        cds = reportNode.getSession();
        userSession = cds.getUserSession();
        
        //initialize our reportDefinitionNode, based on the incoming reportNode.
        reportDefinitionNode = findDefinition(reportNode);
        
        // finally, initialize our attributes based on incoming reportNode
        initFromCore((CoreReportNode) reportNode);
    }

    /**
     * dataseries is a comma-separated id list, for example "12,x,7" gives sources [12, 7]; null or
     * empty adds nothing.
     */
    public ReportDefinition(String refName, String reportName, String displayName, String reportCatName, String dataseries) {
        this.setRefName(refName);
        this.setParentRefName(reportName);
        this.setDisplayName(displayName);
        this.setCategoryDefName(reportCatName);
        this.addSources(dataseries);
    }

    /** 
     * Given report-parameter node, return the definition node.
     */
    private CoreNode findDefinition(CoreNode rptNode) throws CoreNotFoundException
    {
        // A type-43 node is its own definition; any other node is followed through its DEFINITION
        // attribute.
        if (rptNode.getNodeType() == 43)
        {
            return rptNode;
        }
        
        return rptNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
    }

    /**
     * Given a reportNode, it populates internal variables- reportName, reportDisplayName etc.
     * @param rptNode 
     */
    private void initFromCore(CoreReportNode rptNode) throws CoreNotFoundException
    {
                
        this.setDisplayName(rptNode.getDisplayName());
        this.setRefName(rptNode.getReferenceName());
        
        // facet-path of the report-convention
        this.setFacetPath(rptNode.getAttribute(CoreNodeConstants.ACTION_INSTANCE));

        // For a type-43 node the parent ref name is its own reference name; otherwise it is the
        // raw DEFINITION attribute string.
        if (rptNode.getNodeType() == 43)
        {
            this.setParentRefName(rptNode.getReferenceName());
        }
        else
        {
            this.setParentRefName(rptNode.getAttribute(CoreNodeConstants.DEFINITION));
        }
        
        // Read for every node type; if the definition has no ~meta-inf child, the
        // CoreNotFoundException from getChild leaves the constructor.
        metaInfNode = reportDefinitionNode.getChild("~meta-inf");

        if (rptNode.hasAttribute(CoreNodeConstants.ACTION_CATEGORY))
        {
            try
            {
                CoreNode categoryNode = rptNode.getCategoryNode();
                this.setCategoryDefName(categoryNode.getReferenceName());
                this.setCategoryName(categoryNode.getDisplayName());
            }
            catch (CoreNotFoundException e)
            {
                // Core couldn't find the category node, just use the category ref name
                this.setCategoryDefName(rptNode.getCategoryRefName());
            }

            // features, adhoc and create are read without a catch, so a missing one aborts
            // initialisation; the file names, allowed_trees and allowed_nodes are optional.
            if (rptNode.getNodeType() == 43)
            {	    	
            	CoreNode feature = metaInfNode.getChild("features");
            		        	
            	// The String setters can only switch the flags on, so a meta-inf value other than
            	// "true" leaves the default false.
            	this.setAdhoc(metaInfNode.getChild("adhoc").getValueString());
            	this.setPersistant(metaInfNode.getChild("create").getValueString());

            	try {
            		this.setFileName(metaInfNode.getChild("file_name").getValueString());
            	}
            	catch (CoreNotFoundException ex)
            	{
            		this.setFileName("");
            		// Its ok if we don't have this filename node.
            	}

            	try {
            		this.setLayoutFileName(metaInfNode.getChild("layout_file_name").getValueString());
            	}
            	catch (CoreNotFoundException ex)
            	{
            		this.setLayoutFileName("");
            		// Its ok if we don't have this filename node.
            	}

            	List features = feature.getChildren();
            	Iterator featureIter = features.iterator();
            	while (featureIter.hasNext())
            	{
            		CoreNode featureNode = (CoreNode) featureIter.next();
            		// Compared case-insensitively, so "TRUE" enables a feature while "yes" or "1"
            		// does not.
            		if (featureNode.getValueString().equalsIgnoreCase("true"))
            			this.addFeature(featureNode.getReferenceName());
            	}

            	try {
            		CoreNode tree = metaInfNode.getChild("allowed_trees");
            		List trees = tree.getChildren();
            		Iterator treeIter = trees.iterator();
            		while (treeIter.hasNext())
            		{
            			CoreNode treeNode = (CoreNode) treeIter.next();

            			// Values that are not integers are dropped silently by addTree(String).
            			this.addTree(treeNode.getValueString()); 
            		}
            	} catch (CoreNotFoundException e){
            		// Its ok if there are no trees
            	}

            	try {
            		CoreNode node = metaInfNode.getChild("allowed_nodes");
            		List nodes = node.getChildren();
            		Iterator nodeIter = nodes.iterator();
            		while (nodeIter.hasNext())
            		{
            			CoreNode nodeNode = (CoreNode) nodeIter.next();
            			this.addNode(nodeNode.getValueString()); 
            		}
            	} catch (CoreNotFoundException e) {
            		// Its ok if there are no nodes
            	}

            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setLayoutFileName(String layoutFileName) {
        this.layoutFileName = layoutFileName;
    }

    public String getLayoutFileName() {
        return layoutFileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
 
    public String getFacetPath() {
        return facetPath;
    }

    public void setFacetPath(String facetPath) {
        this.facetPath = facetPath;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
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

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }
    
    /**
     * Anything but "true" (any case) leaves the current value unchanged rather than clearing it; a
     * null argument throws NullPointerException.
     */
    public void setAdhoc(String adhoc) {
        if (adhoc.equalsIgnoreCase("true"))
        {
            this.adhoc = true;
        }
    }

    
    public boolean isAdhoc() {
        return adhoc;
    }

    public void setPersistant(boolean persistant) {
        this.persistant = persistant;
    }
    
    public void setPersistant(String persistant) {
        if (persistant.equalsIgnoreCase("true"))
        {
            this.persistant = true;
        }
    }
    
    
    public boolean isPersistant() {
        return persistant;
    }
        
    public void addFeature(String featureName) {
        features.add(featureName);
    }
    
    public boolean hasFeature(String featureName) {
        return features.contains(featureName);
    }
    
    public List getFeature() {
        return features;
    }

    public void addTree(int tree) {
        trees.add(new Integer(tree));
    }
    
    public void addTree(String tree) {
    	try {
    		trees.add(new Integer(tree));
    	}
    	catch (NumberFormatException e){
    		//if the node ref is bogus, just ignore it...
    	}
    }
    
    /**
     * An empty list means no restriction, so every tree number passes until at least one tree is
     * added.
     */
    public boolean hasTree(int tree) {
    	if (trees.isEmpty())
    		return true;
        return trees.contains(new Integer(tree));
    }
    
    public List getTrees() {
        return trees;
    }

    public void addNode(int node) {
        nodes.add(new Integer(node));
    }

    public void addNode(String node) {
    	try {
    		nodes.add(new Integer(node));
    	}
    	catch (NumberFormatException e){
    		//if the node ref is bogus, just ignore it...
    	}    	
    }
    
    public boolean hasNode(int node) {
    	//we want to return true if we're not checking this node...
    	if (nodes.isEmpty())
    		return true;
        return nodes.contains(new Integer(node));
    }
    
    public List getNodes() {
        return nodes;
    }
    
    public List getSources() {
        return sources;
    }

    /**
     * StringTokenizer skips empty tokens, so "5,,9" yields 5 and 9; a token with spaces such as "
     * 7" fails Long parsing and is ignored.
     */
    public void addSources(String sourceString) {
        if (sourceString != null && sourceString.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(sourceString, ",");
            while (tokenizer.hasMoreTokens())
            {
                String dbidToken = tokenizer.nextToken();
                addSource(dbidToken);
            }
        }
    }

    public void addSource(long dbid) {
        sources.add(new Long(dbid));
    }

    public void addSource(String dbid) {
        try {
            sources.add(new Long(dbid));
        }
        catch (NumberFormatException e){
            //if the node ref is bogus, just ignore it...
        }    	
    }
    
    /**
     * Unlike hasTree and hasNode, an empty source list matches nothing.
     */
    public boolean hasSource(long dbid) {
    	if (sources.isEmpty())
    		return false;
        return sources.contains(new Long(dbid));
    }
        
    public boolean getMakeDefault() {
        return hasFeature("make_default");
    }

    /**
     * Checks the report node passed to the constructor, not reportDefinitionNode.
     */
    public boolean hasLayoutDefinition() {
        return reportNode.hasChild("layout");
     }

    /**
     * Get the layout definition for this report definition, if there is one.
     */
    public ReportLayoutDefinition getLayoutDefinition()
    {
        // Cached after the first success; if there is no layout child or parsing throws, the field
        // stays null and the next call tries again.
        if (layoutDefinition == null)
        {
            try
            {
                if (reportNode.hasChild("layout"))
                {
                    layoutDefinition = new ReportLayoutDefinition(this);
                }
            }
            catch (Exception e)
            {
                if (trace.general) {
                    trace.error("Unexpected exception parsing report definition", e);
                }
            }
        }
        return layoutDefinition;
    }

    /**
     * Adhoc reports use the operator's own copy of the parameters, others the report node's
     * parameter_list; any exception is logged and null is returned.
     */
    public CoreNode getParametersNode()
    {
        CoreNode parametersNode = null;
        
        try
        {
            if (isAdhoc())
            {
                parametersNode = getOperatorParametersNode();
            }
            else
            {
                parametersNode = getReportParametersNode();
            }
        }
        catch (Exception e)
        {
            if (trace.general) {
                trace.error("Unable to determine parameter_list node", e);
            }
        }
        
        return parametersNode;
    }

    
    /**
     * Collects a single yes/no answer while walkTwoTrees visits both trees; once a callback sets
     * isDifferent it is never cleared, so one mismatch decides the result.
     */
    private static class ParameterListDifferencesWalker extends CoreNodeUtility.TwoTreeWalker {
        private boolean isDifferent = false;

        /**
         * walkTwoTrees() method will mark this as "different".
         */
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode sourceNode) {
            isDifferent = true;
        }

        /**
         * walkTwoTrees() method will mark this as "different".
         */
        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode) {
            isDifferent = true;
        }

        /**
         * walkTwoTrees() method will NOT traverse children if nodes are of a different type.
         * it'll also mark this as "different".
         */
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {
            isDifferent = true;
            return null;
        }

        /**
         * walkTwoTrees() method ensures source and target data-point definitions match.
         * It, however, does not compare any of the other properties of nodes below "show" node.
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {

            // mark this as different if source and target both have a definition and they differ.
            if (sourceNode.hasAttribute(CoreNodeConstants.DEFINITION) &&
                    targetNode.hasAttribute(CoreNodeConstants.DEFINITION) &&
                           ! sourceNode.getAttribute(CoreNodeConstants.DEFINITION).equals(targetNode.getAttribute(CoreNodeConstants.DEFINITION)))
            {
                // Returning null here stops the comparison below this pair.
                isDifferent = true;
                return null;
            }
            
            // if nodes are of the same type;
            //   1. return null, if they are subfolders
            //   2. return targetNode, if they are not subfolders (i.e data-points)
            if (sourceNode.getNodeType() == 503)
            {
                return null;
            }
            
            return targetNode;
        }

        public boolean IsDifferent()
        {
            return isDifferent;
        }
    }

    /**
     * Works in a separately opened session so the clone is committed on its own; the new node is
     * then mapped back into cds so callers get a node from the report's session. Uses the refName
     * field, which initFromCore sets from the report node's reference name.
     */
    private CoreNode createParametersList(CoreNode configOperatorReportsNode, CoreNode reportDefinitionNode) throws CoreDatabaseException
    {
        CoreDataSession tempSession = CoreDataSession.open(configOperatorReportsNode.getSession().getUserSession(), 5);
        CoreNode newParametersNode = null;
        try
        {
            CoreNode tempParent = tempSession.getCorrespondingCoreNode(configOperatorReportsNode);
            CoreNode tempReportDef = tempSession.getCorrespondingCoreNode(reportDefinitionNode);

            // Does it already exist? Delete, so that it can be regenerated.
            CoreNode operReport;
            // An existing operator child is reused and only its stale parameter_list is removed;
            // otherwise a type-4 child named refName is created.
            if (tempParent.hasChild(refName))
            {
                operReport = tempParent.getChild(refName);
                if (operReport.hasChild("parameter_list"))
                {
                    operReport.getChild("parameter_list").delete();
                }
            }
            else
            {
                operReport = tempParent.createChild((short) 4, refName);
            }

            // Clone the parameter list from the definition
            CoreNode tempParametersNode = tempReportDef.getChild("parameter_list").clone(operReport);

            // Commit comes before mapping into cds, and the finally block closes the temporary
            // session whether or not cloning succeeded.
            tempSession.commit();
            newParametersNode = cds.getCorrespondingCoreNode(tempParametersNode);
        }
        finally
        {
            if (tempSession != null)
            {
                tempSession.close();
            }
        }
        return newParametersNode;
    }

    public CoreNode getOperatorParametersNode() throws CoreDatabaseException {
        try {
            // A missing operator reports node is reported as CoreIntegrityException; the report
            // node itself is passed as the definition whose parameter_list is compared and cloned.
            CoreNode reportParent = userSession.getOperator().getNode(cds).getExpectedChild(XMLPath.OPERATOR_REPORTS);

            return getRelativeReportParametersNode(reportParent, reportNode);

        } catch (CoreNotFoundException ex) {
            throw new CoreIntegrityException("Can't find node for operator");
        }
    }

    public CoreNode getReportParametersNode() throws CoreDatabaseException
    {
        return reportNode.getChild("parameter_list");
    }

    
    private CoreNode getRelativeReportParametersNode(CoreNode reportParent, CoreNode reportDefinitionNode) throws CoreDatabaseException {
        // This local refName shadows the field and is used only for the lookup and the error
        // message here.
        String refName = reportNode.getReferenceName(); 

        CoreNode parametersNode = null;

        try
        {
        	if ( reportParent.hasChild(refName) )
        	{
	            parametersNode = reportParent.getChild(refName).getChild("parameter_list");
                String defPath = parametersNode.getAttribute(CoreNode.DEFINITION);
                // A definition path containing "vts" in any case, for example "#A/VTS/b", keeps
                // the existing list without comparing; a null path is compared.
                if (defPath == null || defPath.toLowerCase().indexOf("vts") < 0)
                {
                    // compare and if it's different, create a new "parameter_list" node
                    ParameterListDifferencesWalker differencesWalker = new ParameterListDifferencesWalker();
                    // The operator copy is the source tree and the definition's parameter_list the
                    // target, so extra or missing parameters on either side count as different.
                    CoreNodeUtility.walkTwoTrees(differencesWalker, parametersNode, reportDefinitionNode.getChild("parameter_list"));
                    if (differencesWalker.IsDifferent())
                    {
                        parametersNode = createParametersList(reportParent, reportDefinitionNode);
                    }
                }
        	}
        	else
        	{
        		// First use by this operator: there is no copy yet, so one is cloned from the
        		// definition.
        		parametersNode = createParametersList(reportParent, reportDefinitionNode);
        	}
        	return parametersNode;
        }
        catch (CoreNotFoundException e)
        {
        	// A missing child, such as a definition without parameter_list, becomes a
        	// CJRuntimeException naming the report.
        	throw new CJRuntimeException("Error cloning parameter-list for report:[" + refName + "]" + e.toString());
        }
    }

    /**
     * Adds a boolean parameter under the show node of whichever parameter list getParametersNode
     * picks; nothing is committed here, so commitChanges is still needed.
     */
    public void createShowParameter(String parameterName, String defaultValue) throws CJDataValueException, CoreNotFoundException{
        CoreNode parameterListNode = getParametersNode();
        CoreNode showNode = parameterListNode.getChild("show");
        CoreNode parameterInstanceNode = showNode.createChild((short) 401, parameterName);
        parameterInstanceNode.setValueString(defaultValue);
        parameterInstanceNode.setAttribute(CoreNodeConstants.DEFINITION, "#CommonUI/TrueFalse");
    }
    
    public CoreNode getReportNode() {
        return reportNode;
    }
    
    public boolean alreadyExisted() {
        return alreadyExisted;
    }
    
    /**
     * Commits cds, the session the report node came from; work done in createParametersList has
     * already been committed separately.
     */
    public void commitChanges () {
    	cds.commit();
    }

    public void delete() throws CoreDatabaseException {
        reportNode.delete();
    }

    public CoreNode getMetaInfNode() {
        return metaInfNode;
    }
   
    /**
     * Produces, for example, "refname=[r1] reportname=[def] displayname=[Sales]
     * reportcatname=[null] dataseries=[[12, 7]]".
     */
    public String toString() {
        return "refname=[" + this.getRefName() + 
        "] reportname=[" + this.getParentRefName() + 
        "] displayname=[" + this.getDisplayName() +
        "] reportcatname=[" + this.getCategoryDefName() +
        "] dataseries=[" + this.getSources().toString() +
        "]";
    }
}
