/*
 * Wraps a report definition's node tree and exposes its page, paper, margin, font, formatter and
 * parameter settings as getters and setters over child nodes. The constructor finds the layout,
 * page, details, header, footer and style nodes, picks the formatter class and format type, and
 * caches the parameter and meta nodes. Most later calls read or write through ErHelper on those
 * cached nodes. The paper size id is cached in paperSize, which page height and width use to pick
 * an entry from the page size set definition. Default font attributes and the column width
 * resource are built on first request.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.report.layout.util.ErHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * This is the primary class for accessing report layout definition. It holds
 * methods to access page size, margins, etc.
 *
 */
public class ReportLayoutDefinition
{
	/**
	 * Shared by all instances; used to log the missing-formatter error and header title failures.
	 */
	private static final CJTrace trace = new CJTrace(ReportLayoutDefinition.class);

    /**
     * Returned by getUnits whenever report_page has no units value or an empty one.
     */
    private static final String defaultUnits = "in";
    /**
     * Name of the report_styles child that holds the outer table border width, read and written as
     * a decimal string.
     */
    private static final String OUTER_TABLE_BORDER_NODE = "outer-table-border";
	/**
	 * Both this field and formatType are filled by the constructor from report_formatter and/or
	 * format_type, and can be changed later through their setters.
	 */
	private String formatterClass;
	private FormatType formatType;

	CoreNode reportPageElement;
	CoreNode reportLayoutElement;
	CoreNode reportDetailsElement;
	CoreNode reportHeaderElement;
	CoreNode reportFooterElement;
	CoreNode reportDefaultStylesElement;
	CoreNode reportStylesElement;
	CoreNode reportDefinitionCoreNode;
	CoreNode reportParametersNode;
	CoreNode reportMetaInfNode;
	CoreNode reportLocationsNode;
	/**
	 * showNode and paramNode are cached only when the report has a parameters node; otherwise they
	 * stay null.
	 */
	CoreNode showNode;
	CoreNode paramNode;

	/**
	 * Holds the size definitions evaluated from paper_layout/size_id. It stays null when there is
	 * no parameters node or the expression fails, and the page height and width getters then
	 * return null.
	 */
	CoreNode pageSizeSetDef;
	boolean showHeaderCriteria;
	boolean showHeaderLocation;
	boolean showHeaderDate;
	String dateFormatter;


	/**
	 * Cached paper size id, used as the key for page height and width lookups; setPageSize
	 * refreshes it.
	 */
	String paperSize;
	/**
	 * Left null when the report has no parameters node, since it is only built inside that branch.
	 */
	DatasourceLayout rootLevelDatasource;
	Locale runtimeReportLocale;


	/**
	 * Created lazily by getColumnWidthResource.
	 */
	PropertyResource columnWidthResource;
	/**
	 * Null until getDefaultFontAttrs first fills it.
	 */
	ReportAttributes defaultFontAttrs = null;


	/**
	 * layout and report_page must exist, and so must report_details, report_header and
	 * report_footer. A missing child ends construction with CoreNotFoundException, which the outer
	 * catch rethrows unchanged. A report with neither report_formatter nor format_type fails with
	 * CJException.
	 */
	public ReportLayoutDefinition(ReportDefinition reportDefinition)
		throws CJException
	{
		try
		{
			reportDefinitionCoreNode = reportDefinition.getReportNode();
			reportLayoutElement = reportDefinitionCoreNode.getChild( "layout");
			reportPageElement = reportLayoutElement.getChild( "report_page");

			if(reportLayoutElement.hasChild("locations"))
				reportLocationsNode = reportLayoutElement.getChild("locations");

			if (reportLayoutElement.hasChild("report_formatter"))
			{ // a custom formatter takes precedence; the format type comes from format_type
                // if one has been set as well, otherwise it is marked as custom
             	setFormatterClass(reportLayoutElement.getChild("report_formatter").getValueString());
                if (reportLayoutElement.hasChild("format_type")) {
                   setFormatType(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type").getValueString()));
                } else {
                    
				    setFormatType(FormatType.CUSTOM);
                }
			}
			else if (reportLayoutElement.hasChild("format_type")) {
				// With only format_type present, the formatter class is taken from the FormatType
				// that the value resolves to, so both fields come from that one value.
				setFormatterClass(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type")
						.getValueString()).getFormatterClass());
				setFormatType(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type").getValueString()));
			} else {
				// The message is logged before throwing so the failure shows in the trace even if
				// the caller swallows the exception.
				String errMsg = "No Format type or custom report formatter class found for report.";
				trace.error( errMsg);
				throw new CJException( errMsg);
			}

			reportDetailsElement = reportLayoutElement.getChild( "report_details");
			reportHeaderElement = reportLayoutElement.getChild( "report_header");
			reportFooterElement = reportLayoutElement.getChild( "report_footer");
			// Default cell styles start from the shared common font node. They are replaced only
			// when the report has report_styles with a default child.
			reportDefaultStylesElement = reportLayoutElement.evalToNode( "#commonui/EnhancedReportingCommon/report_fonts/normal_cell");
			if( reportLayoutElement.hasChild( "report_styles"))
			{
				reportStylesElement = reportLayoutElement.getChild( "report_styles");
				if( reportStylesElement.hasChild( "default"))
					reportDefaultStylesElement = reportStylesElement.getChild( "default");
			}

			// now to set up the parameters
			reportParametersNode = reportDefinition.getParametersNode();

			// get the meta information
			reportMetaInfNode = reportDefinition.getMetaInfNode();

			// set up various nodes used by getters & setters
			if(reportParametersNode != null)
			{
                try
                {
                    // This is the node tree's own expression syntax. Failure to evaluate is
                    // tolerated, leaving page height and width unavailable.
                    pageSizeSetDef = reportParametersNode.evalToNode("paper_layout/size_id/~definition");
                }
                catch (CoreExpressionException e)
                {
                    // page size definition is optional; leave it unset
                }

                paramNode =  reportParametersNode.getChild( "param");
                showNode =  reportParametersNode.getChild( "show");

                  // With a root child, the datasource is built from the details child of type 57;
                  // otherwise the no-node constructor is used. Both receive this, so the
                  // datasource sees a layout whose paperSize is not set yet.
                  rootLevelDatasource = reportDetailsElement.hasChild("root") ? new  DatasourceLayout( reportDetailsElement.getChildByType((short) 57), this) : new  DatasourceLayout(this);
			}

			// set up the paperSize string for use later on
			paperSize = getPageSize();
		}
		catch( CoreNotFoundException pnf)
		{
			// Lets the not-found error reach the caller as is, rather than being wrapped in
			// CJException.
			throw pnf;
		}

	}

    /**
     * Parses meta-inf/error_codes/<errorKey> as an int. Any failure gives 0, whether a node is
     * missing, the meta node is null or the text is not numeric. For example "12" gives 12 and
     * "abc" gives 0.
     */
    public int getErrorNumber(String errorKey) {
        int retNum = 0;

        try {
            retNum = Integer.parseInt(getMetaInfNode().getChild("error_codes").getChild(errorKey).getValueString());
        } catch (Throwable t) {
        }

        return retNum;
    }

	/**
	 * Finds the size definition child whose KEY attribute equals paperSize and returns its HEIGHT
	 * attribute. It returns null when no definition was evaluated or no child matches.
	 */
	public String getPageheight()
	{
		CoreNode setDefMember = null;

		try
		{
			// pageSizeSetDef stays null when there is no parameters node or the definition could
			// not be evaluated; there is then no height to give.
			if (pageSizeSetDef == null)
				return null;
			// If paperSize is "A4", the child keyed "A4" supplies the height.
			setDefMember = pageSizeSetDef.getChildByAttribute(CoreNodeConstants.KEY,paperSize);
		}
		catch( CoreNotFoundException pnf)
		{
			return null;
		}

		return setDefMember.getAttribute( CoreNodeConstants.HEIGHT);
	}

	public void setPageHeight( String pageHeight)
	{
		// Writes report_page/height, which getPageheight does not read, since it reads from the
		// size definition instead.
		ErHelper.setCoreNodeValue(reportPageElement, "height", pageHeight);
	}

	public String getPageWidth()
	{
		CoreNode setDefMember = null;

		try
		{
			if (pageSizeSetDef == null)
				return null;
			// Uses the same key lookup as getPageheight, but returns the WIDTH attribute.
			setDefMember = pageSizeSetDef.getChildByAttribute(CoreNodeConstants.KEY, paperSize);
		}
		catch( CoreNotFoundException pnf)
		{
			return null;
		}

		return setDefMember.getAttribute(CoreNodeConstants.WIDTH);
	}

	public void setPageWidth( String pageWidth)
	{
        ErHelper.setCoreNodeValue( reportPageElement, "width", pageWidth);
	}

    /**
     * Writes the new size id into paper_layout, then re-reads it so the paperSize cache and later
     * height and width lookups follow the change.
     */
    public void setPageSize( String pageSizeId)
	{
		CoreNode paperLayoutNode = null;

		try {
			paperLayoutNode = reportParametersNode.getChild("paper_layout");
		} catch (Exception e) {
		}

        ErHelper.setCoreNodeValue( paperLayoutNode, "size_id", pageSizeId);
        paperSize = getPageSize();
	}

    /**
     * Any exception from the lookup gives null. This includes the NullPointerException raised when
     * the report has no parameters node, so the constructor then caches a null paperSize.
     */
    public String getPageSize()
	{
		CoreNode paperLayoutNode = null;

		try {
			paperLayoutNode = reportParametersNode.getChild("paper_layout");
		} catch (Exception e) {
			return null;
		}
		return ErHelper.getCoreNodeValue(paperLayoutNode, "size_id");
	}

	public String getPageFormat()
	{

        return ErHelper.getCoreNodeValue( reportPageElement, "format");
	}


	/**
	 * An empty or missing units value falls back to "in". An explicit value such as "cm" is
	 * returned unchanged.
	 */
	public String getUnits()
	{
		String units = ErHelper.getCoreNodeValue( reportPageElement, "units");
		if(units == null || units.length() == 0)
			units = defaultUnits;

        return units;
	}

	public void setUnits( String units)
	{
		ErHelper.setCoreNodeValue( reportPageElement, "units", units);
	}

    public String getPageOrientation()
	{
		CoreNode paperLayoutNode = null;

		try {
			paperLayoutNode = reportParametersNode.getChild("paper_layout");
		} catch (Exception e) {
			return null;
		}
		return ErHelper.getCoreNodeValue(paperLayoutNode, "orientation");
	}

	/**
	 * If paper_layout cannot be found, the node passed to ErHelper is null.
	 */
	public void setPageOrientation( String pageOrientation)
	{
		CoreNode paperLayoutNode = null;

		try {
			paperLayoutNode = reportParametersNode.getChild("paper_layout");
		} catch (Exception e) {
		}

        ErHelper.setCoreNodeValue( paperLayoutNode, "orientation", pageOrientation);
	}

    /**
     * The local paramNode shadows the cached field and is looked up afresh on each call. Null is
     * returned when the parameters node or its param child is unavailable.
     */
    public String getCpWildcardMask()
	{
		CoreNode paramNode = null;

		try {
			paramNode = reportParametersNode.getChild("param");
		} catch (Exception e) {
			return null;
		}
		return ErHelper.getCoreNodeValue(paramNode, "equ_def_masks");
	}

    public void setCpWildCardMask(String cpWildCardMask)
	{
		CoreNode paramNode = null;

		try {
			paramNode = reportParametersNode.getChild("param");
		} catch (Exception e) {
		}

        ErHelper.setCoreNodeValue( paramNode, "equ_def_masks", cpWildCardMask);
	}

	/**
	 * Unlike the mask getter, this reads the cached paramNode field, which is null when the report
	 * had no parameters node.
	 */
	public boolean getFilterByCp()
	{
		return ErHelper.getCoreNodeBooleanValue( paramNode, "equ_filter_enabled");
	}


	public boolean getequDefMasksAsLocList() {
		return ErHelper.getCoreNodeBooleanValue( paramNode, "equ_def_masks_as_loc_list");
	}

    // TODO Need to work on the Boolean setters to take a boolean type and not a String
	public void setfilterByCp( String filterByCp)
	{
		CoreNode paramNode = null;

		try {
			paramNode = reportParametersNode.getChild("param");
		} catch (Exception e) {
		}

        ErHelper.setCoreNodeValue( paramNode, "equ_filter_enabled", filterByCp);
	}



	public String getLeftMargin()
	{

		return ErHelper.getCoreNodeValue( reportPageElement, "leftMargin");
	}

	public void setLeftMargin( String leftMargin)
	{
        ErHelper.setCoreNodeValue( reportPageElement, "leftMargin", leftMargin);
	}

	public String getRightMargin()
	{
		return ErHelper.getCoreNodeValue( reportPageElement, "rightMargin");
	}

	public void setRightMargin( String rightMargin)
	{
        ErHelper.setCoreNodeValue( reportPageElement, "rightMargin", rightMargin);
	}

	public String getTopMargin()
	{
		return ErHelper.getCoreNodeValue( reportPageElement, "topMargin");
	}

	public void setTopMargin( String topMargin)
	{
        ErHelper.setCoreNodeValue( reportPageElement, "topMargin", topMargin);
	}

	public String getBottomMargin()
	{
		return ErHelper.getCoreNodeValue( reportPageElement, "bottomMargin");
	}

	public void setBottomMargin( String bottomMargin)
	{
        ErHelper.setCoreNodeValue( reportPageElement, "bottomMargin", bottomMargin);
	}


	/**
	 * These default font handling methods probably should be in a separate
	 * class specifically designed to handle Fonts. For now, keep here to
	 * minimize disruption to other aspects of the data structure.
	 */


	public String getFontFamily()
	{
		return ErHelper.getCoreNodeValue( reportDefaultStylesElement, "font");
	}


	public String getFontSize()
	{
		return ErHelper.getCoreNodeValue( reportDefaultStylesElement, "font-size");
	}


	public String getFontStyle()
	{
		return ErHelper.getCoreNodeValue( reportDefaultStylesElement, "font-style");
	}



	public String getFontColor()
	{
        return ErHelper.getCoreNodeValue( reportDefaultStylesElement, "font-color");
	}

	public String getFontIsDefault()
	{
		return "true";
	}

	public String getFontIsEmbedded() {
		return "false";
	}

	/**
	 * Returns "0" when report_styles has no outer-table-border child.
	 */
	public String getOutterTableBorder() {
        return ErHelper.getChildNodeValueDefault(reportStylesElement, OUTER_TABLE_BORDER_NODE, "0");
    }

    /**
     * Reuses the existing border child or creates one of type 407, then stores the width as a
     * string, so 2 becomes "2". This needs report_styles to exist, because reportStylesElement is
     * only set when it does.
     */
    public void setOuterTableBorderWidth(int width) {
        CoreNode borderWidthNode = null;

        if (reportStylesElement.hasChild(OUTER_TABLE_BORDER_NODE)) {
            try {
                borderWidthNode = reportStylesElement.getChild(OUTER_TABLE_BORDER_NODE);
            } catch (CoreNotFoundException e) {
                // Not going to happen. Do nothing.
            }
        } else {
            borderWidthNode = reportStylesElement.createChild((short) 407, OUTER_TABLE_BORDER_NODE);
        }

        borderWidthNode.setValueString(Integer.toString(width));
    }

	public String getFormatterClass() {
		return formatterClass;
	}

	public void setFormatterClass(String formatterClass) {
		this.formatterClass = formatterClass;
	}

    /**
     * The title is kept as the display name of report_header/report_title. A missing title child
     * is logged only when general tracing is on, and otherwise ignored.
     */
    public void setReportHeader(String headerStr) {
        try {
			reportHeaderElement.getChild("report_title").setDisplayName(headerStr);
        } catch (CoreNotFoundException e) {
			if (trace.general)
				trace.error( "Failed to set display name for report header", e);
        }

    }



    /**
     * Returns "" both when the title child is missing and when its display name is null, so
     * callers never see null.
     */
    public String getReportHeader() {
        try {
			String headerString =  reportHeaderElement.getChild("report_title").getDisplayName();
            return headerString == null ? "" : headerString;
        } catch (CoreNotFoundException e) {
			if (trace.general)
				trace.error( "No report title found", e);
        }

        return "";
    }

	public boolean getAlternateRowColors() {
		return ErHelper.getCoreNodeBooleanValue( reportLayoutElement, "alternate-rows");
	}

	/**
	 * Reuses or creates the alternate-rows child of type 401. The child is cast to CoreBooleanNode
	 * so the flag is stored as a boolean value.
	 */
	public void setAlternateRowColors(boolean shouldAlternate) {
		CoreBooleanNode alternateNode = null;

		if (reportLayoutElement.hasChild("alternate-rows")) {
			try {
				alternateNode = (CoreBooleanNode) reportLayoutElement.getChild("alternate-rows");
			} catch (CoreNotFoundException e) {
				// should not happen. Do nothing
			}
		} else {
			alternateNode = (CoreBooleanNode) reportLayoutElement.createChild((short) 401, "alternate-rows");
		}

		alternateNode.setValue(shouldAlternate);
	}

	public void setPageFormat(String format) {
		// intentionally does nothing
	}

	public String getTestdataFile()
	{
		return ErHelper.getCoreNodeValue( reportLayoutElement, "testdata_file_name");
	}

	public String getMetadataFile()
	{
		return ErHelper.getCoreNodeValue(reportLayoutElement, "metadata_file_name");
	}

	public DatasourceLayout getRootLevelDatasource() {
		return rootLevelDatasource;
	}

	public FormatType getFormatType() {
		return formatType;
	}

	public void setFormatType(FormatType formatType) {
		this.formatType = formatType;
	}

	public CoreNode getReportLayoutElement() {
		return reportLayoutElement;  
	}

	public CoreNode getParametersNode() {
		return reportParametersNode;
	}

	public CoreNode getMetaInfNode() {
		return reportMetaInfNode;
	}

	public CoreNode getShowNode() {
		return showNode;
	}

	public CoreNode getParamNode() {
		return paramNode;
	}

	public CoreNode getLocationsNode() {
		return reportLocationsNode;
	}

	public boolean showSelectionCriteriaInHeader() {
		return ErHelper.getCoreNodeBooleanValue( reportHeaderElement, "show-criteria");
	}

	public boolean showSelectionCriteriaInFooter() {
        return ErHelper.getCoreNodeBooleanValue( reportFooterElement, "show-criteria");
	}

	/**
	 * Sets the value under report_header/show-date. When show-date is absent the call has no
	 * effect.
	 */
	public void setShowHeaderDate(boolean value) {
        try
        {
            ErHelper.setCoreNodeBooleanValue( reportHeaderElement.getChild("show-date"), "value", value);
        }
        catch (CoreNotFoundException e)
        {
            // do nothing
        }
    }

	/**
	 * Collects the TARGET attribute of each locations child in sorted-child order. The list is
	 * empty when the report has no locations node.
	 */
	public List getLocationsList()
    {
        List<String> sourceRestrictions = new ArrayList<String>();

        if (getLocationsNode() != null) {
            List locationNode = getLocationsNode().getSortedChildren();

            for (Object aLocations : locationNode) {
                CoreNode node = (CoreNode) aLocations;
                sourceRestrictions.add( node.getAttribute( CoreNodeConstants.TARGET));
            }
        }

        return sourceRestrictions;
    }



	public void setRuntimeReportLocale(Locale runtimeReportLocale) {
		this.runtimeReportLocale = runtimeReportLocale;
	}

	public Locale getRuntimeReportLocale() {
		return runtimeReportLocale;
	}

	/**
	 * Built once with the locale set at the time of the first call. A later setRuntimeReportLocale
	 * does not rebuild it.
	 */
	public PropertyResource getColumnWidthResource() {
		if(columnWidthResource == null)
			columnWidthResource = new PropertyResource(runtimeReportLocale, "ReportSizes");
		return columnWidthResource;
	}

    /**
     * Report wide default font attributes
     * @return  ReportAttributes
     *          If not set, initialize the default font for the report
     */
    public ReportAttributes getDefaultFontAttrs() {
        // Filled once from the default style node. Later changes to that node are not reflected,
        // and isDefault and embedded always come from the fixed "true" and "false" getters.
        if (defaultFontAttrs == null) {     // if not initialized, fill up the default font attributes
            defaultFontAttrs = new ReportAttributes();

            defaultFontAttrs.stuffStyle("font-family", getFontFamily());
            defaultFontAttrs.stuffStyle("font-size", getFontSize());
            defaultFontAttrs.stuffStyle("font-style", getFontStyle());
            defaultFontAttrs.stuffStyle("color", getFontColor());
            defaultFontAttrs.stuffStyle("isDefault", getFontIsDefault());
            defaultFontAttrs.stuffStyle("embedded", getFontIsEmbedded());
        }

        return defaultFontAttrs;
    }
}
