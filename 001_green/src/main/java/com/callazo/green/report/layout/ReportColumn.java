/*
 * Wraps one column node of a report layout's core node tree. Width, alignment, formatter, border,
 * header and data settings are read and written as child nodes of that column node, while font and
 * indent setters change only in-memory ReportAttributes. The protected constructor loads an
 * existing column's dsfields children into Field objects. Each Field gets an XPath from
 * loadDsField, built from the type-of-data, class, schema-ref and group-name attributes that
 * setTypeOfData writes. The public constructors instead create a new column node with default
 * children. Where-clause restrictions are built or reloaded lazily by createWhereSkeleton, which
 * every restriction and time accessor calls first.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.DefaultCellFontAttributes;
import com.callazo.green.report.layout.attributes.DefaultHeaderCellAttributes;
import com.callazo.green.report.layout.attributes.DefaultHeaderFontAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.report.layout.util.ErHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * An encapsulation of the columns stored in a report layout
 *
 */
public class ReportColumn
{
    /**
     * Used only to log core-node errors that setBorderProperties, setAlignmentProperties and
     * createWhereSkeleton catch rather than rethrow.
     */
    private static final CJTrace trace = new CJTrace(ReportColumn.class);

    public static final String ALTERNATE_HEADER_NODE = "alt-header-name";
    /**
     * Selectors for setFontStyle; any value other than these two makes it throw
     * IllegalArgumentException.
     */
    public static final int CELL_FONT = 1;

    public static final int HEADER_FONT = 2;
    /**
     * Built with the private no-argument constructor, so it has no column node, and every method
     * that reads columnNode cannot be used on it.
     */
    public static ReportColumn EmptyColumn = new ReportColumn();

    /**
     * Side names that parseSide recognises; callers also pass them as suffixes for border child
     * names, so "top" becomes "width-top" or "color-top".
     */
    public static final String LEFT_STRING   = "left";

    public static final String RIGHT_STRING  = "right";
    public static final String TOP_STRING    = "top";
    public static final String BOTTOM_STRING = "bottom";

    String name;
    String width;
    String header;
    String formatter;
    String headerFormatter;
    String font;
    String weight;
    String color;
    String verticalAlignment;
    String headerVerticalAlignment;
    String horizontalAlignment;
    String headerHorizontalAlignment;
    boolean groupBy;
    String schemaRef;
    String groupFieldName;
    /**
     * Written only by setIndent together with cellFontAttributes; getIndent reads the
     * column-indent node instead of this field.
     */
    String indent          = "0";
    /**
     * Field objects in the order loadDsField received them; getColumnFieldXpath indexes into this
     * list by position.
     */
    List   dsFields        = new ArrayList();
    /**
     * DatasourceLayout objects added through addDatasource; it is returned live by getDatasource,
     * not as a copy.
     */
    List   datasources     = new ArrayList();
    /**
     * Lazily built caches for the three cell-attribute getters; null means not yet built.
     */
    ReportAttributes cellLevelAttributes;
    ReportAttributes columnHeaderCellAttributes;
    ReportAttributes columnAltHeaderCellAttributes;
    /**
     * Font settings live here in memory, not in the node tree, and setFontStyle replaces these
     * objects wholesale.
     */
    ReportAttributes cellFontAttributes   = new ReportAttributes();
    ReportAttributes headerFontAttributes = new ReportAttributes();
    int              ordinalValue         = 0;
    /**
     * The backing node; every persisted column setting is a child or attribute of it, so most
     * getters throw CoreNotFoundException when the expected child is absent.
     */
    CoreNode columnNode;
    /**
     * Used for the style fallbacks in getStyleNode and as context when building Where clauses;
     * only the protected constructor sets it.
     */
    CoreNode reportLayoutNode;
    private ReportLayoutDefinition layoutDefinition;
    /**
     * Reference name of the dsfields child that holds the field shown in the column, managed by
     * setValueToDisplay and getValueToDisplay.
     */
    static final String refName = "value-to-display";
    /**
     * Reference name of the child node that groups a column's data-source fields, its type-of-data
     * attributes and its where clause.
     */
    static final String dsFieldsRefName = "dsfields";

    /**
     * Exists only so that EmptyColumn can be built without a backing node.
     */
    private ReportColumn()
    {}

    /**
     * Loads an existing column: each enabled dsfields child becomes a Field through loadDsField,
     * and an existing where child is wrapped in a Where object.
     */
    protected ReportColumn(CoreNode columnNode, ReportLayoutDefinition layoutDef) throws CJException {
        this.columnNode = columnNode;
        this.reportLayoutNode = layoutDef.getReportLayoutElement();
        this.layoutDefinition = layoutDef;

        // A column without a dsfields child ends up with no fields and no where clause.
        if (columnNode.hasChild(dsFieldsRefName)) {
            CoreNode fieldGrpNode = columnNode.getChild(dsFieldsRefName);
            // Only children of the node type that setValueToDisplay also creates (60) count as
            // data-source fields.
            List dsFieldCoreNodes = fieldGrpNode.getChildrenByType((short) 60);
            // Sorting first fixes the order in which fields enter dsFields, and so the indexes
            // that getColumnFieldXpath relies on.
            CoreNode.sort(dsFieldCoreNodes);
            Iterator dsFieldIter = dsFieldCoreNodes.iterator();
            while (dsFieldIter.hasNext()) {
                String className = "";
                CoreNode dsFieldNode = (CoreNode)dsFieldIter.next();
                if (dsFieldNode.hasAttribute(CoreNodeConstants.CLASS)) {
                    className = dsFieldNode.getAttribute(CoreNodeConstants.CLASS);
                }
                // A field is loaded unless its enable parameter resolves to a layout parameter
                // node whose value is exactly "false".
                boolean makeField = true;
                if (dsFieldNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM)){
                	String epName = dsFieldNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
                	if (epName != null){
	                	try{
							// A parameter name with no matching node throws CoreNotFoundException,
							// which is swallowed, so the field stays enabled.
							CoreNode epNode = layoutDefinition.getParamNode().getChild(epName);
							if (epNode.getValueString().equals("false")){
								makeField = false;
							}
						}
						catch (CoreNotFoundException e){

						}
                	}
                }
                // Boolean.valueOf gives true only for a case-insensitive "true", so any other
                // implied attribute text yields a non-implied field.
                if (makeField)
                	loadDsField(new Field(dsFieldNode.getValueString(), Boolean.valueOf(dsFieldNode.getAttribute(CoreNodeConstants.IMPLIED)).booleanValue() , className, dsFieldNode.getAttribute(CoreNodeConstants.FORMATTER)));
            }
            // The three-argument Where constructor is used here to wrap an existing clause;
            // createWhereSkeleton later reloads its restrictions through initRestrictions.
            if(fieldGrpNode.hasChild("where")) {
                fieldGroupwhereClause = new Where(fieldGrpNode, null, reportLayoutNode);
            }
        }
    }

    /**
     * True as soon as any loaded field is implied; an empty field list gives false.
     */
    public boolean isImplied() {
        Iterator iter = dsFields.iterator();
        while (iter.hasNext()) {
            Field field = (Field)iter.next();
            if (field.isImplied()) return true;
        }
        return false;
    }
    
    /**
     * Creates a new column child under the given root and fills in the defaults every accessor
     * expects. It does not create alt-header sections, width-key or scale-to-title nodes, so
     * getters that read those through getChild throw CoreNotFoundException until they exist.
     */
    private void init(CoreNode dataSourceRootNode, String columnName)
    {
        columnNode = dataSourceRootNode.createChild((short) 58, columnName);

        // Default width is 1 in proportional units.
        CoreNode newNode = columnNode.createChild((short) 4, "column-width");
        newNode.createChild((short) 404,
                "width").setValueString("1");
        newNode.createChild((short) 409, "width-units").setValueString(
                "proportional");


        // Cells default to top/left alignment and headers to bottom/left.
        newNode = columnNode.createChild((short) 4, "column-alignment");
        newNode.createChild((short) 409, "vertical").setValueString("top");
        newNode.createChild((short) 409, "horizontal").setValueString("left");

        newNode = columnNode.createChild((short) 4, "header-alignment");
        newNode.createChild((short) 409, "vertical").setValueString("bottom");
        newNode.createChild((short) 409, "horizontal").setValueString("left");

        // These defaults match the fallbacks in getHeaderFormatter ("label") but not getFormatter,
        // which falls back to "char" only when the child is absent.
        columnNode.createChild((short) 409,"headerFormatter").setValueString("label");

        columnNode.createChild((short) 409,"formatter").setValueString("custom_general");

        columnNode.createChild((short) 403,"digits-past-decimal").setValueString("1");

        // Only the top and left border widths are seeded (to 0); right and bottom stay absent, so
        // getBorderWidth returns null for them.
        newNode = columnNode.createChild((short) 4, "column-border");
        newNode.createChild((short) 409, "width-top").setValueString("0");
        newNode.createChild((short) 409, "width-left").setValueString("0");    

        newNode = columnNode.createChild((short) 4, "header-border");
        newNode.createChild((short) 409, "width-top").setValueString("0");
        newNode.createChild((short) 409, "width-left").setValueString("0");    

        // The empty dsfields child is what setValueToDisplay, setTypeOfData and the where-clause
        // methods hang their data on.
        columnNode.createChild((short) 409,"column-indent");
        columnNode.createChild((short) 69,dsFieldsRefName);
    }

    /**
     * Neither public constructor sets reportLayoutNode or layoutDefinition; only columnNode is
     * created.
     */
    public ReportColumn(CoreNode dataSourceRootNode, String columnName)
    {
        init(dataSourceRootNode, columnName);
    }

    public ReportColumn(CoreNode dataSourceRootNode)
    {
        // The root is asked for a unique reference name based on "column", which then becomes the
        // column's name returned by getName.
        init(dataSourceRootNode, dataSourceRootNode.makeUniqueRefName("column"));
    }

    /**
     * Resolves the style node for font lookups by precedence: an explicit style-ref child is
     * evaluated relative to the column, then the report's default style, then the normal cell
     * font.
     */
    private CoreNode getStyleNode() throws CoreExpressionException,
                                           CoreNotFoundException
    {
        CoreNode styleNode = null;

        if (columnNode.hasChild("style-ref"))
        {
            styleNode = columnNode.evalToNode(columnNode.getChild("style-ref").getValueString());
        }
        else if (reportLayoutNode.hasChild("report_styles") && reportLayoutNode.getChild("report_styles").hasChild("default"))
        {
            styleNode = reportLayoutNode.evalToNode("report_styles/default");
        }
        else
        {
            styleNode = reportLayoutNode.evalToNode("#report_fonts/normal_cell");
        }

        return styleNode;
    }

    /**
     * Throws CoreNotFoundException when the width child is missing; setWidth instead creates it.
     */
    public String getWidth() throws CoreNotFoundException
    {

        return columnNode.getChild("column-width").getChild("width").getValueString();
    }

    /**
     * Updates the existing width child or creates it, but still requires the column-width section
     * itself to exist.
     */
    public void setWidth(String width) throws CoreNotFoundException
    {
        if (columnNode.getChild("column-width").hasChild("width"))
        {
            columnNode.getChild("column-width").getChild("width").setValueString(width);
        }
        else
        {
            columnNode.getChild("column-width").createChild((short) 404,
                    "width").setValueString(width);
        }

    }

    public String getWidthUnits() throws CoreNotFoundException
    {
        return columnNode.getChild("column-width").getChild("width-units").getValueString();
    }

    /**
     * Same reuse-or-create pattern as setWidth, for the units child.
     */
    public void setWidthUnits(String widthUnits) throws CoreNotFoundException
    {
        if (columnNode.getChild("column-width").hasChild("width-units"))
        {
            columnNode.getChild("column-width").getChild("width-units").setValueString(
                    widthUnits);
        }
        else
        {
            columnNode.getChild("column-width").createChild((short) 409,
                    "width-units").setValueString(widthUnits);
        }

    }
    
    /**
     * The header text is the column node's display name, not a separate child.
     */
    public String getHeader()
    {
        return this.columnNode.getDisplayName();
    }
    
    public boolean hasAlternateHeader(){
    	return this.columnNode.hasChild(ALTERNATE_HEADER_NODE);
    }
    
    /**
     * Returns an empty string when there is no alternate header child or it cannot be fetched,
     * never null.
     */
    public String getAlternateHeader(){
    	if (hasAlternateHeader()){
    		try{
    			return this.columnNode.getChild(ALTERNATE_HEADER_NODE).getDisplayName();
    		}
    		catch(CoreNotFoundException e){
    			return "";
    		}
    	}
    	else
    		return "";
    }

    public void setHeader(String header) throws CJDataValueException
    {
        this.columnNode.setDisplayName(header);
    }
    
    /**
     * A missing formatter child yields "char"; setFormatter, by contrast, requires the child to
     * exist.
     */
    public String getFormatter() throws CoreNotFoundException
    {
        return columnNode.hasChild("formatter") ? this.columnNode.getChild("formatter").getValueString() : "char";
    }

    public void setFormatter(String formatter) throws CoreNotFoundException
    {
        this.columnNode.getChild("formatter").setValueString(formatter);
    }
    
    /**
     * A missing or unreadable digits child yields 0; a child that is not a CoreIntegerNode fails
     * the cast with ClassCastException, which is not caught.
     */
    public int getDigitsPastDecimal()
    {
    	CoreIntegerNode digitNode;
    	if (columnNode.hasChild("digits-past-decimal"))
    	{
    		try
			{
    			digitNode = (CoreIntegerNode)columnNode.getChild("digits-past-decimal");
    			return digitNode.getValue();
			} 
    		catch (CoreNotFoundException e)
			{
				return 0;
			} 
    		catch (CJDataValueException e)
			{
				return 0;
			}
    	}
    	return 0;
    	
    }
    
    /**
     * Reuses the existing digits child or creates one, then stores the string as given; parsing
     * happens only when getDigitsPastDecimal reads it.
     */
    public void setDigitsPastDecimal(String numString)
    {
    	CoreNode digitNode = null;
    	if (columnNode.hasChild("digits-past-decimal"))
    	{
    		try
			{
    			digitNode = columnNode.getChild("digits-past-decimal");
			} 
    		catch (CoreNotFoundException e)
			{
			}
    	}
    	else
    	{
    		digitNode = columnNode.createChild((short) 403,"digits-past-decimal");
    	}
    	digitNode.setValueString(numString);
    }
    
    /**
     * Both date and time flags are stored through setParameterValue as child nodes of type 401 and
     * read back as CoreBooleanNode values.
     */
    public void setFormatShowDate(String boolString)
    {
       	setParameterValue("format-show-date", (short) 401, boolString);	
    }
    
    /**
     * Defaults to true when the child is absent or cannot be read as a boolean.
     */
    public boolean getFormatShowDate()
    {
    	return getBooleanParameter("format-show-date", true);
    }
    
    public void setFormatShowTime(String boolString)
    {
    	setParameterValue("format-show-time", (short) 401, boolString);	
    }
    
    public boolean getFormatShowTime()
    {
    	return getBooleanParameter("format-show-time", true);
    }
    
    /**
     * Reuse-or-create helper: an existing child keeps its node type, and only a newly created
     * child gets nodeType.
     */
    private void setParameterValue(String optionName, short nodeType, String value)
    {
    	CoreNode optionNode = null;
    	if (columnNode.hasChild(optionName))
    	{
    		try
			{
    			optionNode = columnNode.getChild(optionName);
			} 
    		catch (CoreNotFoundException e)
			{
			}
    	}
    	else
    	{
    		optionNode = columnNode.createChild(nodeType,optionName);
    	}
    	optionNode.setValueString(value);
    }

    /**
     * Marks the option node with its own name as class and the parameter reference as param;
     * getBooleanOption looks option nodes up by this class attribute.
     */
    public void setOptionReference(String optionName, String parameterReference) throws CJDataValueException
    {
    	CoreNode optionNode = null;
    	if (columnNode.hasChild(optionName))
    	{
    		try
			{
    			optionNode = columnNode.getChild(optionName);
			} 
    		catch (CoreNotFoundException e)
			{
			}
    	}
    	else
    	{
    		optionNode = columnNode.createChild((short) 65,optionName);
    	}
    	optionNode.setAttribute(CoreNodeConstants.CLASS,optionName);
    	optionNode.setAttribute(CoreNodeConstants.PARAM, parameterReference);
    }
    
    /**
     * Falls back to defaultValue when the child is missing or unreadable; a child of another node
     * type fails the CoreBooleanNode cast.
     */
    private boolean getBooleanParameter(String optionName, boolean defaultValue){
    	boolean result = defaultValue;
    	if (columnNode.hasChild(optionName)){
    		try
			{
    			CoreBooleanNode  boolNode = (CoreBooleanNode)columnNode.getChild(optionName);
    			result = boolNode.getValue();
			}
    		catch (CoreNotFoundException e){
    		}
    		catch (CJDataValueException e) {
			}
    	}
    	return result;
    }

	/**
     * Gets the default type of value when displaying a header label for this column
     * @return Default value for header types
     * @throws CoreNotFoundException
     */
    public String getHeaderFormatter() throws CoreNotFoundException
    {
        return columnNode.hasChild("headerFormatter") ? this.columnNode.getChild("headerFormatter").getValueString() : "label";
    }

    /**
     * Sets the default type of value when displaying a header label for this column
     * @param headerFormatter Default value for header types
     * @throws CoreNotFoundException
     */
    public void setHeaderFormatter(String headerFormatter) throws CoreNotFoundException
    {
        // Throws CoreNotFoundException if the headerFormatter child is missing; nothing creates it
        // here except init.
        this.columnNode.getChild("headerFormatter").setValueString(headerFormatter);
    }

    /**
     * Starts from fresh default font attributes and overrides only the non-null arguments, then
     * replaces the stored cell or header set. Earlier setFont, setWeight, setColor or setIndent
     * changes are therefore lost. Example: (CELL_FONT, null, "bold", null, "10") keeps the default
     * family and colour with bold weight and size 10.
     */
    protected void setFontStyle(int fontType, String font, String weight, String color, String size)
    {
        ReportAttributes ra;

        if (fontType == CELL_FONT)
        {
            ra = new DefaultCellFontAttributes();
        }
        else if (fontType == HEADER_FONT)
        {
            ra = new DefaultHeaderFontAttributes();
        }
        else
        {
            throw new IllegalArgumentException("Unknown font type:" + fontType);
        }
            
        
        if (font != null)
            ra.setFontFamily(font);

        if (weight != null)
            ra.setFontWeight(weight);

        if (color != null)
            ra.setFontColor(color);

        // Integer.parseInt throws NumberFormatException for a non-numeric size such as "10pt".
        if (size != null)
            ra.setFontSize(Integer.parseInt(size));

        if (fontType == CELL_FONT)
        {
            cellFontAttributes   = ra;
        }
        else if (fontType == HEADER_FONT)
        {
            headerFontAttributes = ra;
        }
    }

    /**
     * Reads the font from the resolved style node, not from the in-memory cell font attributes
     * that setFont changes.
     */
    public String getFont() throws CoreExpressionException, CoreNotFoundException
    {

        return getStyleNode().getChild("font").getValueString();
    }

    /**
     * Changes only the field and the in-memory cell font attributes; the node tree and getFont are
     * unaffected.
     */
    protected void setFont(String font)
    {
        this.font = font;
        cellFontAttributes.setFontFamily(font);
    }

    public String getWeight() throws CoreExpressionException, CoreNotFoundException
    {
        return getStyleNode().getChild("font-weight").getValueString();
    }

    /**
     * The same weight string is applied as both font weight and font style.
     */
    protected void setWeight(String weight)
    {
        this.weight = weight;
        cellFontAttributes.setFontWeight(weight);
        cellFontAttributes.setFontStyle(weight);
    }

    public String getColor() throws CoreExpressionException, CoreNotFoundException
    {
        return getStyleNode().getChild("font-color").getValueString();
    }

    public void setColor(String color)
    {
        this.color = color;
        cellFontAttributes.setFontColor(color);
    }

    /**
     * Parsed with Integer.parseInt, so a non-numeric size throws NumberFormatException.
     */
    public void setFontSize(String size)
    {
        cellFontAttributes.setFontSize(Integer.parseInt(size));
    }
    
    /**
     * Points the column at a single displayed field: the value-to-display child is created or
     * reused, and the in-memory field list is replaced by that one field. Because loadDsField
     * builds the XPath from the current type-of-data attributes, those must already be set, as
     * setTypeOfData does before calling this.
     */
    public void setValueToDisplay(String dsFieldName) throws CJException
    {
    	CoreNode fieldNode = null;
    	if (!columnNode.getChild(dsFieldsRefName).hasChild(refName)){
    		fieldNode = columnNode.getChild(dsFieldsRefName).createChild((short) 60, refName);
    	}
    	else{
    		fieldNode = columnNode.getChild(dsFieldsRefName).getChild(refName);
    	}
    	// A null name is taken from the type-of-data table; for "expression" that gives "value",
    	// and for "trend-value" or "trend-time" it gives "sample".
    	if (dsFieldName == null){
    		DataType dataTypeInfo = (DataType)schemaRef2ClassMap.get(this.getTypeOfData());
    		if (dataTypeInfo != null)
    			dsFieldName = dataTypeInfo.valueToDisplay;
    	}
    	fieldNode.setValueString(dsFieldName);
    	fieldNode.setAttribute(CoreNodeConstants.CLASS, "field");
    	// Clearing drops fields loaded by the constructor, so afterwards dsFields holds exactly
    	// this field.
    	dsFields.clear();
    	Field dsField = new Field(dsFieldName, false, "field", null);
    	loadDsField(dsField);
    	
    }
    /**
     * Returns null when either dsfields or its value-to-display child is missing.
     */
    public String getValueToDisplay()
    {
    	String valueToDisplayKey = null;
    	try
		{
			valueToDisplayKey = columnNode.getChild(dsFieldsRefName).getChild(refName).getValueString();
		} 
    	catch (CoreNotFoundException e)
		{
		}
    	return valueToDisplayKey;
    }

    /**
     * The field is added to dsFields before its XPath is built, so it stays in the list even if
     * XPath creation throws.
     */
    protected void loadDsField(Field dsField) throws CJException
    {
        dsFields.add(dsField);
        try
        {
            // Constant fields get no XPath here.
            if (!dsField.isConstant())
            {
                // Datasource fields are located inside a result-list named by the group field
                // name; any other class uses a plain match on the field's name attribute.
                if (getFieldGroupClass().equalsIgnoreCase("datasource"))
                {
                    if (getTypeOfData().equalsIgnoreCase("trend_sample"))
                    {
                        // Example: group name "column3" and schema ref "trend-sample" give
                        // child::result-list[@name='column3']/trend-sample/sample.
                        dsField.setFieldXpath(XPath.newInstance("child::result-list[@name='" + getGroupFieldName() + "']/" + getSchemaRef() + "/sample"));
                    }
                    else if (getTypeOfData().equalsIgnoreCase("trend-value"))
					{
						dsField.setFieldXpath(XPath.newInstance("child::result-list[@name='" + getGroupFieldName() + "']/" + getSchemaRef() + "/sample"));
					}
                    else if (getTypeOfData().equalsIgnoreCase("trend-time"))
					{
						// Time columns select the datetime element named after the group instead
						// of a result list.
						dsField.setFieldXpath(XPath.newInstance("child::datetime[@name='" + getGroupFieldName() + "']"));
					}
                    else if (getTypeOfData().equalsIgnoreCase("trend_calculation"))
                    {
                        dsField.setFieldXpath(XPath.newInstance("child::result-list[@name='" + getGroupFieldName() + "']/" + getSchemaRef() + "/real"));
                    }
                    else  // default to single result entry
                    {
                        // Example: type "point" (schema ref "microblock"), group "column3" and
                        // field "value" give
                        // child::result-list[@name='column3']/microblock/child::*[@name='value'].
                        dsField.setFieldXpath(XPath.newInstance("child::result-list[@name='" + getGroupFieldName()+ "']/" + getSchemaRef()+ "/child::*[@name='"+ dsField.getName()+ "']"));
                    }
                }
                else
                {
                    // Example: field "value" gives *[@name='value'], matched against direct
                    // children of the context element.
                    dsField.setFieldXpath(XPath.newInstance("*[@name='" +dsField.getName()+"']"));
                }
            }
        }
        catch (JDOMException e)
        {
            // Only the JDOM message is carried over into the CJException.
            throw new CJException(e.getMessage());
        }
    }

    /**
     * Only appends to the in-memory list; nothing is written to the column node.
     */
    protected void addDatasource(DatasourceLayout dsLayout)
    {
        datasources.add(dsLayout);
    }

    public boolean hasFields()
    {
        return (dsFields.size() > 0);
    }

    public boolean hasDatasources()
    {
        return (datasources.size() > 0);
    }

    public List getDatasource()
    {
        return datasources;
    }

    public List getDsFields()
    {
        return dsFields;
    }

    /**
     * Group-by is stored as a boolean attribute on the column node itself, not as a child.
     */
    public boolean isGroupBy()
    {
        return columnNode.getBooleanAttribute(CoreNodeConstants.GROUP_BY);
    }

    protected void setGroupBy(boolean groupBy)
    {
        columnNode.setBooleanAttribute(CoreNodeConstants.GROUP_BY, groupBy);
    }

    /**
     * Delegates to ErHelper with the child name "dsFields" and null as the default.
     */
    public String getSchemaRef() {
        return ErHelper.getChildNodeAttributeValueDefault(columnNode, "dsFields", CoreNodeConstants.SCHEMA_REF, null);
    }

    /**
     * Same lookup as getSchemaRef, but it defaults to an empty string, so loadDsField can compare
     * the result without a null check.
     */
    public String getFieldGroupClass()
    {
        return ErHelper.getChildNodeAttributeValueDefault(columnNode, "dsFields", CoreNodeConstants.CLASS, "");
    }

    protected void setFieldGroupClass(String className) throws CoreNotFoundException, CJDataValueException {
        this.columnNode.getChild(dsFieldsRefName).setAttribute(CoreNodeConstants.CLASS, className);
    }

    protected void setSchemaRef(String schemaRef) throws CoreNotFoundException, CJDataValueException {
        this.columnNode.getChild(dsFieldsRefName).setAttribute(CoreNodeConstants.SCHEMA_REF, schemaRef);
    }

    protected void setFieldGroupTypeOfData(String typeOfData) throws CoreNotFoundException, CJDataValueException {
        this.columnNode.getChild(dsFieldsRefName).setAttribute(CoreNodeConstants.TYPE_OF_DATA, typeOfData);
    }

    /**
     * The group field name is the value of the field-group node; setTypeOfData sets it to the
     * column's own name.
     */
    public String getGroupFieldName()
    {
        return ErHelper.getChildNodeValueDefault(columnNode, "dsFields", null);
    }

    protected void setGroupFieldName(String groupFieldName) throws CoreNotFoundException
    {
        this.columnNode.getChild(dsFieldsRefName).setValueString(groupFieldName);
    }

    /**
     * An unknown field name gets an XPath that selects nothing (".[false()]"), so callers receive
     * empty results rather than null; null comes back only if compiling that expression fails.
     */
    public XPath getColumnFieldXpath(String fieldName) {
        int index = indexOf(fieldName);
        if (index < 0) {
            try {
                return XPath.newInstance(".[false()]");
            } catch (JDOMException e) {
                return null;
            }
        }
        return ((Field)dsFields.get(index)).getFieldXpath();
    }

    /**
     * Returns the index of the datasource field whose name is fieldName or -1
     * if not found
     *
     * @param fieldName name of the field, compared ignoring case
     * @return the index of the field, or -1
     */
    private int indexOf(String fieldName)
    {
        int index = -1;

        Iterator iter = dsFields.iterator();

        while (iter.hasNext())
        {
            // The counter is incremented before the comparison, so the first field is index 0.
            index++;
            Field nextField = (Field) iter.next();

            if (nextField.getName().equalsIgnoreCase(fieldName))
            {
                return index;
            }
        }

        return -1;
    }

    // 1 = top, 2 = bottom, 3 = left, 4 = right
    private int parseSide(String sideString)
    {
        // Anything other than the three recognised names, including null or "left", maps to 3
        // (left).
        int side = 3;

        if (TOP_STRING.equals(sideString))
        {
            side = 1;
        }
        else if (RIGHT_STRING.equals(sideString))
        {
            side = 4;
        }
        else if (BOTTOM_STRING.equals(sideString))
        {
            side = 2;
        }

        return side;
    }

    public String getBorderWidth(String side) throws CoreNotFoundException
    {
        return getBorderAttrFromCoreHelper(side, "column-border","width");
    }

    /**
     * Passing a null colour tells setBorderAttrToCoreHelper to change the width only; the
     * column-border section must already exist.
     */
    public void setBorderWidth(String side, int width) throws 
                                                       CoreNotFoundException
   {
	   setBorderAttrToCoreHelper(this.columnNode.getChild("column-border"), side, null, width);
   }

    public String getHeaderBorderWidth(String side) throws CoreNotFoundException
    {
        return getBorderAttrFromCoreHelper(side, "header-border", "width");
    }

    public void setHeaderBorderWidth(String side, int width) throws
                                                       CoreNotFoundException
   {
        setBorderAttrToCoreHelper(this.columnNode.getChild("header-border"), side, null, width);
   }

    public String getAltHeaderBorderWidth(String side) throws CoreNotFoundException
    {
        return getBorderAttrFromCoreHelper(side, "alt-header-border", "width");
    }

    public void setAltHeaderBorderWidth(String side, int width) throws
                                                       CoreNotFoundException
   {
        setBorderAttrToCoreHelper(this.columnNode.getChild("alt-header-border"), side, null, width);
   }


    /**
     * Any CoreNotFoundException from the lookup is replaced by the read-only default cell colour
     * for the side; for example "bottom" maps to side 2.
     */
    public String getBorderColor(String side)
    {
        try
        {
            return getBorderAttrFromCoreHelper(side, "column-border", "color");
        }
        catch (CoreNotFoundException e)
        {
            return DefaultCellAttributes.readOnly.getBorderColor(parseSide(side));
        }
    }

    /**
     * Width -1 tells setBorderAttrToCoreHelper to change the colour only.
     */
    public void setBorderColor(String side, String color) throws
                                                       CoreNotFoundException
   {
	   setBorderAttrToCoreHelper(this.columnNode.getChild("column-border"), side, color, -1);
   }

    public String getHeaderBorderColor(String side) throws CoreNotFoundException
    {
        return getBorderAttrFromCoreHelper(side, "header-border", "color");
    }

    public void setHeaderBorderColor(String side, String color) throws
                                                       CoreNotFoundException
   {
        setBorderAttrToCoreHelper(this.columnNode.getChild("header-border"), side, color, -1);
   }

    public String getAltHeaderBorderColor(String side) throws CoreNotFoundException
    {
        return getBorderAttrFromCoreHelper(side, "alt-header-border", "color");
    }

    public void setAltHeaderBorderColor(String side, String color) throws
                                                       CoreNotFoundException
   {
        setBorderAttrToCoreHelper(this.columnNode.getChild("alt-header-border"), side, color, -1);
   }

    /**
     * Builds the cell attributes once and caches them; callers get a copy.
     */
    public ReportAttributes getCellLevelAttributes() throws CoreNotFoundException
    {
        // Once built, the cache is never rebuilt here, so border or alignment changes made after
        // the first call do not appear in later results.
        if (cellLevelAttributes == null)
        {
            cellLevelAttributes = new DefaultCellAttributes();
            setBorderProperties("column-border", cellLevelAttributes, this.columnNode);
            setAlignmentProperties("column-alignment", cellLevelAttributes, this.columnNode);
        }
        return new ReportAttributes(cellLevelAttributes);
    }

    /**
     * Builds the header cell attributes once and caches them; callers get a copy.
     */
    public ReportAttributes getColumnHeaderCellAttributes()
    {
        if (columnHeaderCellAttributes == null)
        {
            columnHeaderCellAttributes = new DefaultHeaderCellAttributes();
            setBorderProperties("header-border",
                                columnHeaderCellAttributes,
                                this.columnNode);
            setAlignmentProperties("header-alignment",
                                   columnHeaderCellAttributes,
                                   this.columnNode);
        }
        return new ReportAttributes(columnHeaderCellAttributes);
    }

    /**
     * Builds the alternate header cell attributes once and caches them; callers get a copy.
     */
    public ReportAttributes getColumnAltHeaderCellAttributes() throws CoreNotFoundException
    {
        // When the alt-header sections are absent, the cached attributes keep the
        // DefaultHeaderCellAttributes values, because both property helpers skip missing sections.
        if (columnAltHeaderCellAttributes == null)
        {
            columnAltHeaderCellAttributes = new DefaultHeaderCellAttributes();
            setBorderProperties("alt-header-border",
                                columnAltHeaderCellAttributes,
                                this.columnNode);
            setAlignmentProperties("alt-header-alignment",
                                   columnAltHeaderCellAttributes,
                                   this.columnNode);
        }
        return new ReportAttributes(columnAltHeaderCellAttributes);
    }

    public ReportAttributes getCellFontAttributes()
    {
        return new ReportAttributes(cellFontAttributes);
    }

    public ReportAttributes getHeaderFontAttributes()
    {
        return new ReportAttributes(headerFontAttributes);
    }

    /**
     * Writes only the field and the in-memory cell font attributes; the column-indent node read by
     * getIndent is not changed.
     */
    public void setIndent(String indent)
    {
        this.indent = indent;
        cellFontAttributes.setIndentLeft(indent);
    }

    public String getIndent() throws CoreNotFoundException
    {
        return columnNode.getChild("column-indent").getValueString();
    }

    public String getVerticalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("column-alignment").getChild("vertical").getValueString();
    }

    public void setVerticalAlignment(String verticalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("column-alignment").getChild("vertical").setValueString(verticalAlignment);
    }

    /**
     * The column's name is its node reference name, which the public constructors set from
     * columnName or a generated unique name.
     */
    public String getName()
    {
        return columnNode.getReferenceName();
    }

    public String getHorizontalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("column-alignment").getChild("horizontal").getValueString();
    }

    public void setHorizontalAlignment(String horizontalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("column-alignment").getChild("horizontal").setValueString(horizontalAlignment);
    }

    public String getHeaderVerticalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("header-alignment").getChild("vertical").getValueString();
    }

    public void setHeaderVerticalAlignment(String headerVerticalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("header-alignment").getChild("vertical").setValueString(headerVerticalAlignment);
    }

    public String getAltHeaderVerticalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("alt-header-alignment").getChild("vertical").getValueString();
    }

    public void setAltHeaderVerticalAlignment(String headerVerticalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("alt-header-alignment").getChild("vertical").setValueString(headerVerticalAlignment);
    }    
    public String getHeaderHorizontalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("header-alignment").getChild("horizontal").getValueString();
    }

    public void setHeaderHorizontalAlignment(String headerHorizontalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("header-alignment").getChild("horizontal").setValueString(headerHorizontalAlignment);
    }

    public String getAltHeaderHorizontalAlignment() throws CoreNotFoundException
    {
        return columnNode.getChild("alt-header-alignment").getChild("horizontal").getValueString();
    }

    public void setAltHeaderHorizontalAlignment(String headerHorizontalAlignment) throws CoreNotFoundException
    {
        this.columnNode.getChild("alt-header-alignment").getChild("horizontal").setValueString(headerHorizontalAlignment);
    } 
    

    /**
     * The order is persisted as the column node's sort value.
     */
    public void setOrder(int ordinalValue)
    {
        this.columnNode.setSort(ordinalValue);
    }

    public int getOrder()
    {
        return this.columnNode.getSort();
    }

    /**
     * Builds the child name from attribute and side, for example ("top", "column-border", "width")
     * reads "width-top". It returns null, without throwing, when the section or that child is
     * missing.
     */
    private String getBorderAttrFromCoreHelper(String side, String sectionName, String attribute) throws CoreNotFoundException
    {
        String retVal = null;
        
        String attrName = attribute + "-" + side;
        
        if (this.columnNode.hasChild(sectionName))
        {
            CoreNode columnBorderNode = this.columnNode.getChild(sectionName);
            if (columnBorderNode.hasChild(attrName))
            {
                retVal = columnBorderNode.getChild(attrName).getValueString();
            }
        }
        
        return retVal;
    }
    
    /**
     * A null colour leaves colours untouched and a negative width leaves widths untouched, so one
     * helper serves both colour and width setters. Example: side "left", width 2 stores "2" in
     * width-left, creating it with type 409 if needed.
     */
    private void setBorderAttrToCoreHelper(CoreNode columnBorderNode, String side, String color, int width) throws CoreNotFoundException
    {
       if(null != color)
       { 
          String colorAttr = "color-" + side;
          if (columnBorderNode.hasChild(colorAttr))
          {
             columnBorderNode.getChild(colorAttr).setValueString(color);
          }
          else
          {
             columnBorderNode.createChild((short) 409, colorAttr).setValueString(color);
          }
       }
       
       if(width > -1)
       {
           String widthAttr = "width-" + side;
           
           if(columnBorderNode.hasChild(widthAttr))
           {
               columnBorderNode.getChild(widthAttr).setValueString((width + ""));
           }
           else
           {
               columnBorderNode.createChild((short) 409,widthAttr).setValueString(width + "");
           }
       }
    }

    /**
     * Copies each border colour and width found in the section onto attrs; sides with no child
     * keep the defaults of the attribute object passed in.
     */
    private void setBorderProperties(String sectionName, ReportAttributes attrs, CoreNode columnNode)
    {

       if (columnNode.hasChild(sectionName))
       {
           CoreNode columnBorderNode = null;
           
           try
           {
               columnBorderNode = columnNode.getChild(sectionName);
           }
           catch (CoreNotFoundException e1)
           {
           }
           try
           {
              //Left side
              if (columnBorderNode.hasChild("color-left"))
              {
                 attrs.setBorderColor(ReportAttributes.CELL_LEFT, columnBorderNode.getChild("color-left").getValueString());
              }
    
              //Top side
              if (columnBorderNode.hasChild("color-top"))
              {
                 attrs.setBorderColor(ReportAttributes.CELL_TOP, columnBorderNode.getChild("color-top").getValueString());
              }
    
              //Right side
              if (columnBorderNode.hasChild("color-right"))
              {
                 attrs.setBorderColor(ReportAttributes.CELL_RIGHT, columnBorderNode.getChild("color-right").getValueString());
              }
    
              //Bottom side
              if (columnBorderNode.hasChild("color-bottom"))
              {
                 attrs.setBorderColor(ReportAttributes.CELL_BOTTOM, columnBorderNode.getChild("color-bottom").getValueString());
              }
    
              //Left side width
              if (columnBorderNode.hasChild("width-left"))
              {
                 // Widths are stored as strings and parsed here; a non-numeric value throws
                 // NumberFormatException, which the CoreNotFoundException handler does not catch.
                 attrs.setBorderWidth(ReportAttributes.CELL_LEFT, Integer.parseInt(columnBorderNode.getChild("width-left").getValueString()));
              }
    
              //Top side width
              if (columnBorderNode.hasChild("width-top"))
              {
                 attrs.setBorderWidth(ReportAttributes.CELL_TOP, Integer.parseInt(columnBorderNode.getChild("width-top").getValueString()));
              }    
              //Right side width
              if (columnBorderNode.hasChild("width-right"))
              {
                 attrs.setBorderWidth(ReportAttributes.CELL_RIGHT, Integer.parseInt(columnBorderNode.getChild("width-right").getValueString()));
              }
    
              //Bottom side width
              if (columnBorderNode.hasChild("width-bottom"))
              {
                 attrs.setBorderWidth(ReportAttributes.CELL_BOTTOM, Integer.parseInt(columnBorderNode.getChild("width-bottom").getValueString()));
              }
           }
           catch (CoreNotFoundException e)
           {
              //Not expected, each child is checked with hasChild before it is read.
              if (trace.general)
              {
                 trace.error("Unexpected CoreNotFound Exception:", e);
              }
           }
       }
    }

    /**
     * Copies vertical and horizontal alignment when present; a missing section or child leaves the
     * defaults in attrs.
     */
    private void setAlignmentProperties(String sectionName, ReportAttributes attrs, CoreNode columnNode)
    {
        if (columnNode.hasChild(sectionName))
        {
            try
            {
                CoreNode columnAlignmentNode = columnNode.getChild(sectionName);
                if (columnAlignmentNode.hasChild("vertical"))
                {
                    attrs.setVerticalAlignment(columnAlignmentNode.getChild("vertical").getValueString());
                }
                if (columnAlignmentNode.hasChild("horizontal"))
                {
                    attrs.setHorizontalAlignment(columnAlignmentNode.getChild("horizontal").getValueString());
                }
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    {
                        trace.error("Unexpected CoreNotFound Exception:", e);
                    }
            }
        }
    }

    /**
     * One type-of-data table entry: the schema ref and field-group class to store, plus an
     * optional value-to-display field name.
     */
    private static class DataType {
    	String schemaRef;
    	String className;
    	String valueToDisplay;
    	
    	protected DataType(String schemaRef, String className, String valueToDisplay){
    		this.schemaRef = schemaRef;
    		this.className = className;
    		this.valueToDisplay = valueToDisplay;
    	}
    }
    
    /**
     * Keyed by type-of-data key; setTypeOfData writes the entry's values to the field-group node,
     * and setValueToDisplay falls back to its valueToDisplay.
     */
    private static HashMap schemaRef2ClassMap = new HashMap();
    
    static {
    	schemaRef2ClassMap.put("point", new DataType("microblock", "datasource", null));
    	schemaRef2ClassMap.put("trend_sample", new DataType("trend-sample", "datasource", null));
    	schemaRef2ClassMap.put("trend_calculation", new DataType("trend-calculation", "datasource", null));
    	schemaRef2ClassMap.put("equipment", new DataType("", "field", null));
    	schemaRef2ClassMap.put("expression", new DataType("gql-expression", "datasource", "value"));
		schemaRef2ClassMap.put("trend-value", new DataType("trend-sample", "datasource", "sample"));
		schemaRef2ClassMap.put("trend-time", new DataType("trend-sample", "datasource", "sample"));
    }
    
    /**
     * Records the data type on the field-group node in an order that matters: schema ref, class,
     * group name and type are all set before setValueToDisplay, because its loadDsField reads them
     * to build the XPath. An unknown key sets no attributes but still reshapes any existing group
     * restriction.
     */
    public void setTypeOfData(String typeKey) throws CJException, CJDataValueException{
    	// The field-group node may be gone after removeFieldGroupDefinition, so it is recreated
    	// before attributes are written to it.
    	if (!columnNode.hasChild(dsFieldsRefName)){
    		columnNode.createChild((short) 69, dsFieldsRefName);
    	}
    	DataType dataTypeInfo = (DataType)schemaRef2ClassMap.get(typeKey);
    	if (dataTypeInfo != null){
    		setSchemaRef(dataTypeInfo.schemaRef);
    		setFieldGroupClass(dataTypeInfo.className);
	        // The group field name becomes the column's own reference name, so the XPath reads the
	        // result-list named after the column.
	        setGroupFieldName(getName());
    		setFieldGroupTypeOfData(typeKey);
    		if (dataTypeInfo.valueToDisplay != null)
    			setValueToDisplay(dataTypeInfo.valueToDisplay);
    	}
    	// Existing source restrictions are converted in place so they match what
    	// addSourceRestriction would create for the new type: expression checks for "expression",
    	// display-name equality otherwise.
    	if (groupRestriction != null){
    		if (typeKey.equals("expression")) {
    			groupRestriction.setOperationName("expression-exists");
    		}
    		else {
    			groupRestriction.setOperationName("or");
    		}
    		for (Iterator iterator = groupRestriction.getChildRestrictions().iterator(); iterator.hasNext();) {
				Restrict nextRestriction = (Restrict) iterator.next();
	    		if (typeKey.equals("expression")) {
	    			nextRestriction.setOperationName("expression");
	    			nextRestriction.setClassName("");
	    		}
	    		else {
	    			nextRestriction.setOperationName("field-equals");
	    			nextRestriction.setClassName("display-name");
	    		}				
			} 
    	}
    }
    
    /**
     * Null when no type has been set; several callers compare the result without a null check.
     */
    public String getTypeOfData(){
		return ErHelper.getChildNodeAttributeValueDefault(columnNode, "dsFields", CoreNodeConstants.TYPE_OF_DATA, null);
    }
    
    /**
     * Deleting the field-group node also removes its where clause and fields, but the cached
     * Restrict fields and dsFields in memory are not reset here.
     */
    public void removeFieldGroupDefinition() throws CoreDatabaseException
    {
        if (columnNode.hasChild(dsFieldsRefName))
        {
            columnNode.getChild(dsFieldsRefName).delete();
        }
    }

    /**
     * References into the where clause, filled either by createWhereSkeleton when it builds the
     * clause or by initRestrictions when it reloads one.
     */
    Restrict groupRestriction;
    Restrict topRestriction;
    Restrict startTimeRestriction;
    Restrict endTimeRestriction;
    Restrict trendSampleRestrictions;
    Restrict trendSampleReferenceNameRestriction;
    Where fieldGroupwhereClause;
    /**
     * Adds one source value under the group restriction, shaped by the current type of data: an
     * expression match for "expression", a display-name equality for other types, or "unknown"
     * when no type is set.
     */
    public void addSourceRestriction(String fieldName, String sourceValue, String predicate) throws CoreNotFoundException, CJDataValueException
    {
    	createWhereSkeleton();
    	Restrict newRestriction;
    	if (getTypeOfData() == null){
   			newRestriction = new Restrict(groupRestriction.getRestrictNode(), "unknown", sourceValue, "unknown", null);
    	}
    	else if (getTypeOfData().equalsIgnoreCase("expression")){
			newRestriction =  new Restrict(groupRestriction.getRestrictNode(), "value", sourceValue, "expression", null);
		}
		else {
			newRestriction =  new Restrict(groupRestriction.getRestrictNode(),"display-name", sourceValue, "field-equals", null);
		}
    	groupRestriction.addRestriction(newRestriction);
    }

    /**
     * Stores the path on the reference-name-path restriction, which createWhereSkeleton guarantees
     * is built or reloaded first.
     */
    public void addReferenceNameRestriction(String refNamePath) throws CoreNotFoundException, CJDataValueException
    {
    	createWhereSkeleton();
    	trendSampleReferenceNameRestriction.setLocationPath(refNamePath);
    }

    public String getReferenceNameRestriction() 
    {
    	createWhereSkeleton();
    	return trendSampleReferenceNameRestriction.getLocationPath();
    }

    /**
     * Builds the where clause on first use and is a no-op apart from reloading afterwards, since
     * the where child then exists. The clause has an "and" restriction holding the group, plus
     * end-time, start-time, trend-sample link and reference-name-path restrictions at the root.
     * Failures are only logged, so the restriction fields may stay null and later setters can then
     * fail.
     */
    private void createWhereSkeleton(){
    	try{
    		CoreNode fieldGrpNode = columnNode.getChild(dsFieldsRefName);
    		// A where child that already exists, whether loaded by the constructor or built
    		// earlier, is reloaded instead of rebuilt.
    		if(!fieldGrpNode.hasChild("where")){
	    		fieldGroupwhereClause = new Where(fieldGrpNode, reportLayoutNode);
	    		topRestriction = new Restrict(fieldGroupwhereClause.getRootWhereNode(), null, null, "and", null); 
	    		fieldGroupwhereClause.addRestriction(topRestriction);
	    		// The group's operation follows the current type, matching the conversion done in
	    		// setTypeOfData.
	    		if (getTypeOfData() == null){
	    			groupRestriction = new Restrict(topRestriction.getRestrictNode(), null, "0", "unknown", "group");
	    		}
	    		else if (getTypeOfData().equalsIgnoreCase("expression")){
	    			groupRestriction = new Restrict(topRestriction.getRestrictNode(), null, "0", "expression-exists", "group");
	    		}
	    		else{
	    			groupRestriction = new Restrict(topRestriction.getRestrictNode(), null, "0", "or", "group");
	    		}
	    		
    			topRestriction.addRestriction(groupRestriction);
    			// Both time bounds start with value "0"; the time setters later fill in units,
    			// period and time of day.
    			endTimeRestriction =  new Restrict(fieldGroupwhereClause.getRootWhereNode(), "time", "0", "before", "end-time"); 
    			startTimeRestriction =  new Restrict(fieldGroupwhereClause.getRootWhereNode(), "time", "0", "after", "start-time");
    			trendSampleRestrictions = new Restrict(fieldGroupwhereClause.getRootWhereNode(), null, "", "link", "trend-sample-restrictions");
    			trendSampleRestrictions.setTarget("trend-sample-restrictions");
    			trendSampleReferenceNameRestriction = new Restrict(fieldGroupwhereClause.getRootWhereNode(), "", "", "reference-name-path", "reference-name-path");
    			trendSampleReferenceNameRestriction.setLocationPath("");
    			fieldGroupwhereClause.addRestriction(endTimeRestriction);
    			fieldGroupwhereClause.addRestriction(startTimeRestriction);
    			fieldGroupwhereClause.addRestriction(trendSampleRestrictions);
    			fieldGroupwhereClause.addRestriction(trendSampleReferenceNameRestriction);
    			// The new clause is committed at once, so even read-only callers such as
    			// getTimeUnit persist the skeleton.
    			fieldGroupwhereClause.getRootWhereNode().getSession().commit();
    		} 
    		else 
    			initRestrictions();
    	}
    	catch (CoreNotFoundException e){
    		// A missing field-group node lands here, leaving every restriction field unset.
    		trace.error("Can't find core node", e);
    	}
    	catch(CJDataValueException e){
    		trace.error("Bad data value", e);
    	}
    }
    
    /**
     * Returns the values of the group's child restrictions in their stored order, or an empty list
     * when there is no group restriction.
     */
    public List getSourceRestrictions(){
    	List sourceRestrictions = new ArrayList();
    	// Each call to getOrRestriction runs createWhereSkeleton, so this read may create and
    	// commit a where clause.
    	if (getOrRestriction() != null){
	    	List restrictionList = getOrRestriction().getChildRestrictions();
	    	for (Iterator iter = restrictionList.iterator(); iter.hasNext();) {
				Restrict restriction = (Restrict)iter.next();
				sourceRestrictions.add(restriction.getValue());
			}
    	}
    	return sourceRestrictions;
    }
    
    /**
     * Removes the group child restriction whose value matches; nothing happens when there is no
     * group restriction.
     */
    public void deleteSourceRestriction(String restrictionValue){
    	if (getOrRestriction() != null)
    		getOrRestriction().deleteRestriction(restrictionValue);
    }

    public Where getFieldGroupwhereClause() {
        return fieldGroupwhereClause;
    }
    
    /**
     * Runs only while groupRestriction is null, looking up each restriction in the existing clause
     * by operation name. The trend-sample link restriction is not looked up here. Any exception is
     * swallowed, leaving the fields that were assigned before it.
     */
    private void initRestrictions(){
    	if (groupRestriction == null){
    		try{
    			topRestriction =  fieldGroupwhereClause.getFirstChildRestrictByOperationName("and");
    			groupRestriction = topRestriction.getChildByName("group");
    			startTimeRestriction = fieldGroupwhereClause.getFirstChildRestrictByOperationName("after");
    			endTimeRestriction = fieldGroupwhereClause.getFirstChildRestrictByOperationName("before");
    			trendSampleReferenceNameRestriction = fieldGroupwhereClause.getFirstChildRestrictByOperationName("reference-name-path");

    		}
    		catch(Exception e){}
    	}
    }
    
    /**
     * Every getter here builds or reloads the where clause before returning its cached
     * restriction.
     */
    private Restrict getOrRestriction() {
    	createWhereSkeleton();
        return groupRestriction;
    }

    private Restrict getTopRestriction() {
    	createWhereSkeleton();
        return topRestriction;
    }

    private Restrict getStartTimeRestriction() {
    	createWhereSkeleton();
        return startTimeRestriction;
    }
    
    /**
     * Units and period go to both time bounds, while beginning time is set only on the start bound
     * and ending time only on the end bound.
     */
    public void setTimeUnit(String timeUnit) throws CJDataValueException, CoreNotFoundException{
    	createWhereSkeleton();
    	startTimeRestriction.setTimeUnits(timeUnit);
    	endTimeRestriction.setTimeUnits(timeUnit);
    }
    
    /**
     * Units, period and beginning time are read from the start bound; null means it could not be
     * built or reloaded.
     */
    public String getTimeUnit(){
    	createWhereSkeleton();
    	return (startTimeRestriction != null)? startTimeRestriction.getTimeUnits() : null;
    }
    
    public void setTimePeriod(String timePeriod) throws CJDataValueException{
    	createWhereSkeleton();
    	startTimeRestriction.setTimePeriod(timePeriod);
    	endTimeRestriction.setTimePeriod(timePeriod);
    }

    public String getTimePeriod(){
    	createWhereSkeleton();
    	return (startTimeRestriction != null)? startTimeRestriction.getTimePeriod() : null;
    }
    public void setBeginningTime(String beginningTime) throws CJDataValueException{
    	createWhereSkeleton();
    	startTimeRestriction.setTimeOfDayStart(beginningTime);
    }

    public String getBeginningTime(){
    	createWhereSkeleton();
    	return (startTimeRestriction != null)? startTimeRestriction.getTimeOfDayStart() : null;
    }
    public void setEndingTime(String endingTime) throws CJDataValueException{
    	createWhereSkeleton();
    	endTimeRestriction.setTimeOfDayEnd(endingTime);
    }

    /**
     * The ending time is read from the end bound; null means it could not be built or reloaded.
     */
    public String getEndingTime(){
    	createWhereSkeleton();
    	return (endTimeRestriction != null)? endTimeRestriction.getTimeOfDayEnd(): null;
    }

    /**
     * True only for trend_sample, trend_calculation and trend-value; trend-time and the other
     * types are not date-aware.
     */
    public boolean isDateAware(){
    	return getTypeOfData().equals("trend_sample") || getTypeOfData().equals("trend_calculation")|| getTypeOfData().equals("trend-value");
    }

    /**
     * True as soon as any loaded field is a span list; an empty field list gives false.
     */
    public boolean hasASpanList(){
    	for (Iterator iterator = dsFields.iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			if (field.isASpanList())
				return true;
		}
    	return false;
    }
    
    /**
     * Finds the option child by its class attribute, the one setOptionReference writes. Only
     * "true" or "false", in any case, override defaultValue; other text or a missing option keeps
     * the default.
     */
    public boolean getBooleanOption(String optionClassName, boolean defaultValue)
    {
    	boolean result = defaultValue;
    	try
		{
    		CoreNode optionNode = columnNode.getChildByAttribute(CoreNodeConstants.CLASS, optionClassName);
    		String optionValue = optionNode.getValueString();
    		if (optionValue.equalsIgnoreCase("true"))
    		{
    			result = true;
    		}
    		else if (optionValue.equalsIgnoreCase("false"))
    		{
    			result = false;
    		}
		} 
    	catch (CoreNotFoundException e)
		{
		}
    	return result;
    }
    /**
     * Same lookup as getWidth.
     */
    public String getColumnWidth() throws CoreNotFoundException{
    	return columnNode.getChild("column-width").getChild("width").getValueString();
    }
    /**
     * Nothing in init creates width-key, scale-to-title or scale-to-alt-title, so these getters
     * throw CoreNotFoundException until those children exist.
     */
    public String getColumnWidthKey() throws CoreNotFoundException{
    	return columnNode.getChild("column-width").getChild("width-key").getValueString();
    }
    public String getScaleToTitle() throws CoreNotFoundException, CJDataValueException{
    	return columnNode.getChild("column-width").getChild("scale-to-title").getValueString();
    }
    public String getScaleToAltTitle() throws CoreNotFoundException, CJDataValueException{
    	return columnNode.getChild("column-width").getChild("scale-to-alt-title").getValueString();
    }
}
