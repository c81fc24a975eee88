/*
 * Builds a new report instance node in the reports directory that
 * ProxyReportNode.getOrCreateReportsDir returns, using the names held in a ReportDefinition bean.
 * createReportInstance looks up the definition node at /defs/reports/ plus the bean's parent ref
 * name. It picks a display name and a unique reference name and writes that reference name back
 * into the bean, then creates the child node and sets its definition, titles and flags. The names
 * it chose are kept in fields, so the getters report what the last call used and return null
 * before any call.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.proxy.ProxyReportNode;

/**
 * Creates report node and sets the necessary values in order for it to be a report instance.
 *
 */
public class ReportCoreInstanceCreator 
{
	/**
	 * Set by createReportInstance, after the bean has been given its unique name; not reset if a
	 * later call fails partway.
	 */
	private String refName;
	private String displayName;

	public static final String REPORT_REF_NAME_DEFAULT = "report";
	public static final String GRAPH_REF_NAME_DEFAULT  = "graph";
	
    /**
     * Returns the created node, or throws CJRuntimeException; the bean's ref name is changed in
     * place as a side effect.
     */
    public CoreReportNode createReportInstance(CoreNode node, ReportDefinition reportBean) {
    	
        CoreReportNode report = null;
        
        CoreNode baseNode = ProxyReportNode.getOrCreateReportsDir(node);
        try {
        	
            CoreNode reportDefNode = baseNode.evalToNode("/defs/reports/" + reportBean.getParentRefName());

            displayName = reportBean.getDisplayName();
            // A display name from the bean wins; otherwise the definition node's display name is
            // used for the display name, the title and the generated reference name.
            if (displayName == null)
            {
                displayName = reportDefNode.getDisplayName();
            }
            
            if (reportBean.getRefName() == null)
            {

            	// trend graph definitions get a "graph" based reference name, everything else a "report" one
            	if ( (reportDefNode != null) && ("~trendgraph".equals(reportDefNode.getReferenceName())))
                {
            		reportBean.setRefName(baseNode.makeUniqueRefName(ActionInfo.fixUpReferenceName(displayName, GRAPH_REF_NAME_DEFAULT)));
                }
                else
                {
                	reportBean.setRefName(baseNode.makeUniqueRefName(ActionInfo.fixUpReferenceName(displayName, REPORT_REF_NAME_DEFAULT)));
                }
            	
            }
            else
            {
            	// A caller-supplied name still goes through makeUniqueRefName, so it can come back
            	// different from what was passed in if baseNode already has a child with that
            	// name.
            	reportBean.setRefName(baseNode.makeUniqueRefName(reportBean.getRefName()));
            }
            
            refName = reportBean.getRefName();
                    	
            // The child is created with node type 35 and cast to CoreReportNode; a failed cast
            // lands in the catch below like any other error.
            report = (CoreReportNode) baseNode.createChild((short) 35, refName);
            report.setDefinition(reportBean.getParentRefName());
            report.setDisplayName(displayName);
            report.setTitle(displayName);
            
            if (reportBean.getCategoryDefName() != null)
            {
                report.setAttribute(CoreNodeConstants.ACTION_CATEGORY, reportBean.getCategoryDefName());
            }
            
            report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true);
        } catch (Exception e) {
            // Only the message text of the caught exception is carried into the new exception.
            throw new CJRuntimeException("Error creating report node or setting definition or displayname " + e.getMessage());
        }
    
        return report;
    }
    
	public String getDisplayName() {
		return displayName;
	}

	public String getRefName() {
		return refName;
	}

	
}
