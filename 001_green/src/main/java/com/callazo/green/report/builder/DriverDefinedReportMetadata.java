package com.callazo.green.report.builder;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bean to hold meta data for a driver defined report
 *
 */
public class DriverDefinedReportMetadata
{
	/**
	 * Child lists are sorted once and counts cached here, so index i means the same node in every
	 * getter.
	 */
	List<CoreNode> listOfColumnCoreNodes;
    List<CoreNode> listOfOptionCoreNodes;
    int columnCount = 0;
    int optionCount = 0;
    CoreNode rptMetaTreeLocation;
    List     showColumnBeanList = new ArrayList();

    /**
     * Constructs a new instance of this object using the given meta data tree node.
     *
     * @param rptMetaTreeLocation the meta data tree node
     */
    public DriverDefinedReportMetadata(CoreNode rptMetaTreeLocation)
    {
        this.rptMetaTreeLocation = rptMetaTreeLocation;
        // 58 is the column node type, 65 the option node type
        listOfColumnCoreNodes = rptMetaTreeLocation.getChildrenByType((short) 58);
        listOfColumnCoreNodes = CoreNode.sort(listOfColumnCoreNodes);
        listOfOptionCoreNodes = rptMetaTreeLocation.getChildrenByType((short) 65);
        listOfOptionCoreNodes = CoreNode.sort(listOfOptionCoreNodes);
        columnCount = listOfColumnCoreNodes.size();
        optionCount = listOfOptionCoreNodes.size();
     }

     /**
      * Returns the display name of the report meta data tree node.
      *
      * @return the display name of the report meta data tree node
      */
     public String getReportDisplayName()
     {
    	 return rptMetaTreeLocation.getDisplayName();
     }

     /**
      * Returns the report definition template child value of the report meta data tree node.
      *
      * @return the report definition template of the report meta data tree node, or "" if missing
      */
     public String getReportDefintionTemplateName()
     {
    	 // A missing child gives "" rather than an exception, so callers must handle the empty
    	 // name.
    	 try
		 {
			return rptMetaTreeLocation.getChild("report_definition_template").getValueString();
		 }
		 catch(CoreNotFoundException e)
		 {
			return "";
		 }
     }

     /**
      * Returns the root path for the report from the report meta data tree node.
      *
      * @return the root path for the report from the report meta data tree node
      */
     public String getReportRootNodePath()
     {
    	 try
		 {
			return rptMetaTreeLocation.getChild("report_root_node_path").getValueString();
		 }
		 catch(CoreNotFoundException e)
		 {
			return "";
		 }
     }

     /**
      * Returns the reference name of the report from the report meta data tree node.
      *
      * @return the reference name of the report from the report meta data tree node
      */
     public String getReportReferenceName()
     {
    	 try
		 {
			return rptMetaTreeLocation.getChild("report_reference_name").getValueString();
		 }
		 catch(CoreNotFoundException e)
		 {
			return "";
		 }
     }

     /**
      * Returns the report title from the report meta data tree node.
      *
      * @return the report title from the report meta data tree node
      */
     public String getReportTitle()
     {
    	 try
		 {
			// The title comes from the child's display name, not its value.
			return rptMetaTreeLocation.getChild("report_title").getDisplayName();
		 }
		 catch(CoreNotFoundException e)
		 {
			return "";
		 }
     }

     /**
      * Returns the field name (reference name) of the report column at the specified index.
      *
      * @param index the index of the column
      * @return the field name (reference name) of the report column at the specified index.
      */
     public String getFieldName(int index)
     {
       // The index must be below the column count, or the list throws.
       return listOfColumnCoreNodes.get(index).getReferenceName();
     }

     /**
      * Returns the display name of the column specified at the column index.
      *
      * @param index the index of the column
      * @return the display name of the column specified at the column index.
      */
     public String getColumnDisplayName(int index)
     {
       // Only the English display-name attribute is read.
       return listOfColumnCoreNodes.get(index).getAttribute(NodeAttribute.lookup("display-name_en"));
     }

     /**
      * Returns the column width for the specified column index.
      *
      * @param index the index of the column
      * @return the column width for the specified column index.
      */
     public String getColumnWidth(int index) throws CoreNotFoundException
     {
       // Needs both the column-width and width children; a missing one throws.
       return listOfColumnCoreNodes.get(index).getChild("column-width").getChild("width").getValueString();
     }

     /**
      * Returns the column width units for the specified column index.
      *
      * @param index the index of the column
      * @return the column width units for the specified column index.
      */
     public String getColumnWidthUnits(int index) throws CoreNotFoundException
     {
    	 return listOfColumnCoreNodes.get(index).getChild("column-width").getChild("width-units").getValueString();
     }

     /**
      * Returns the column count for this meta data instance.
      *
      * @return the column count for this meta data instance
      */
     public int getColumnCount()
     {
      return columnCount;
     }

     /**
      * Returns the option name found at the given option index.
      *
      * @param index the index to get the corresponding option name for
      * @return the option name found at the given option index
      */
     public String getOptionName(int index)
     {
      return listOfOptionCoreNodes.get(index).getReferenceName();
     }

     /**
      * Returns the value for the option at the given index.
      *
      * @param index the index to get the value for
      * @return the value for the option at the given index
      */
     public String getOptionValue(int index)
     {
      return listOfOptionCoreNodes.get(index).getValueString();
     }

     /**
      * Returns the formatter for a column as defined by the formatter
      * child of the meta data column.
      *
      * @param index the index of the formatter to get
      * @return the formatter for at the given index, or null if none is defined
      */
     public String getColumnFormatter(int index) throws CoreNotFoundException
     {
    	 CoreNode columnCoreNode = listOfColumnCoreNodes.get(index);
    	 // Formatter and value path are optional and give null when absent; width is required.
    	 if(columnCoreNode.hasChild("formatter"))
    	 {
    		 return columnCoreNode.getChild("formatter").getValueString();
    	 }
    	 else
		 {
			return null;
		 }
     }

     /**
      * Returns a path to the value for the specified column.
      *
      * @param index the index of the column to get the value path for
      * @return the value path for the column at the index specified, or null if none is defined
      */
     public String getColumnValuePath(int index) throws CoreNotFoundException
     {
    	 CoreNode columnCoreNode = listOfColumnCoreNodes.get(index);
    	 if(columnCoreNode.hasChild("value-path"))
    	 {
    		 return columnCoreNode.getChild("value-path").getValueString();
    	 }
    	 else
		 {
			return null;
		 }
     }

     /**
      * Returns the option count for this meta data instance.
      *
      * @return the option count for this meta data instance
      */
     public int getOptionCount()
     {
      return optionCount;
     }
}
