package com.callazo.green.report.builder;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds report definitions based on a set of node definitions.
 */
public class DriverDefinedReportBuilder
{
	private static final CJTrace     trace              = new CJTrace(DriverDefinedReportBuilder.class);
	private              CoreNode    driverRootNode;
	private              CoreNode    reportConfNode;
	private boolean isDynamicGenerationConfigured = false;

	private List reportMetaDataList = new ArrayList();


	/**
	 * Sets up this instance to build any number of report definitions specified by the given nodes.
	 *
	 * @param driverRootNode the driver root node to search for report definitions.
	 */
	public DriverDefinedReportBuilder(CoreNode driverRootNode)
	{
		// Each child of the report configuration node holds a path to a metadata node, resolved
		// against the driver root.
		this.driverRootNode = driverRootNode;
		try
		{
			reportConfNode = driverRootNode.evalToNode("~gcp/report_configuration_info");
			List reportDefinitions = reportConfNode.getChildren();
			for(int i=0; i< reportDefinitions.size(); i++ )
			{
				CoreNode reportMetaRefNode = (CoreNode) reportDefinitions.get(i);
				String metaRefGqlPath = reportMetaRefNode.getValueString();
				CoreNode rptMetaNode = driverRootNode.evalToNode(metaRefGqlPath);
				DriverDefinedReportMetadata reportDescriptionData = new DriverDefinedReportMetadata(rptMetaNode);
				reportMetaDataList.add(reportDescriptionData);
			}
			// Reached only when every path resolved; one failure discards the whole configuration
			// and leaves generation disabled, though entries already read stay in the list.
			isDynamicGenerationConfigured = true;
		}
		catch(CoreExpressionException e)
		{
			// no report configuration; dynamic generation stays disabled
		}
	}


	 /**
	 * Generate new reports based on report metadata.
	 */
	public void createAllSpecifiedDefinitions()
	{
		// Each report is built on its own; a failure in one is traced and the loop moves on to the
		// next.
		for( int j=0; j<reportMetaDataList.size(); j++)
		{
			try
			{
				 DriverDefinedReportMetadata reportDescriptionData = (DriverDefinedReportMetadata) reportMetaDataList.get(j);

				 ReportDefinition newDefinedReport = new ReportDefinition(reportDescriptionData.getReportReferenceName(),
						 reportDescriptionData.getReportDefintionTemplateName(),
						 reportDescriptionData.getReportDisplayName(),
						 "default",
						 null);

				 //having a valid new methodological report instance at this point, we now need to update the instance with metadata values from the driver.
				 ReportCoreInstanceCreator metaDefinedReportCreator = new ReportCoreInstanceCreator();
				 // A new instance is created under the report root path; an empty path from
				 // missing metadata makes this fail and skips the report.
				 CoreNode newInstanceReport = metaDefinedReportCreator.createReportInstance(driverRootNode.evalToNode(reportDescriptionData.getReportRootNodePath()), newDefinedReport);

				 //at this point we should have a valid new instance to edit, add options and set any parameter values.
				 ReportDefinition newInstanceReportDef = new ReportDefinition(newInstanceReport);
				 DatasourceLayout rootDatasource = newInstanceReportDef.getLayoutDefinition().getRootLevelDatasource();

				 newInstanceReportDef.getLayoutDefinition().setReportHeader(reportDescriptionData.getReportTitle());

				 //lets add any logical values identified in the meta report definition.
				 buildDefinedOptions(reportDescriptionData, rootDatasource);

				 //lets now add columns to the driver defined reports based on the newly created localized instance.
				 buildDefinedColumns(reportDescriptionData, rootDatasource);

				    // build show parameters for each column
				 buildShowParamters(newInstanceReportDef, reportDescriptionData, rootDatasource);
			}
			catch (CoreExpressionException e)
			{
				if (trace.on)
				{
					trace.error("Attempting to resolve report description node paths.", e);
				}
			}
			catch (CoreNotFoundException e)
			{
				if (trace.on)
				{
					trace.error("Failed to create a new report instance.", e);
				}
			}
			catch (CJException e)
			{
				if (trace.on)
				{
					trace.error("Failed to create a new report instance.", e);
				}
			}
		}
	}

	/**
	 * build the columns based on the metadata for a report
	 */
	private void buildDefinedColumns(DriverDefinedReportMetadata reportDesriptionData, DatasourceLayout rootDatasource) throws CJException
	{
		// Columns are added in the sorted metadata order, each with a thin black left and top
		// border and a centred header.
		for(int i=0; i < reportDesriptionData.getColumnCount(); i++)
		 {
			  ReportColumn nextColumn = rootDatasource.add(reportDesriptionData.getFieldName(i));
			  nextColumn.setValueToDisplay(reportDesriptionData.getColumnValuePath(i));

			  String columnFormatter = reportDesriptionData.getColumnFormatter(i);
			  if (columnFormatter != null)
				    nextColumn.setFormatter(columnFormatter);

			  nextColumn.setHorizontalAlignment("left");
			  nextColumn.setVerticalAlignment("bottom");

			  nextColumn.setBorderWidth("left", 1);
			  nextColumn.setBorderWidth("top", 1);
			  nextColumn.setBorderColor("left", "#000000");
			  nextColumn.setBorderColor("top", "#000000");

			  nextColumn.setHeaderBorderWidth("left", 1);
			  nextColumn.setHeaderBorderWidth("bottom", 1);
			  nextColumn.setHeaderBorderColor("left", "#000000");
			  nextColumn.setHeaderBorderColor("bottom", "#000000");
			  nextColumn.setHeader(reportDesriptionData.getColumnDisplayName(i));
			  nextColumn.setHeaderHorizontalAlignment("center");
			  nextColumn.setHeaderVerticalAlignment("bottom");

			  nextColumn.setWidth(reportDesriptionData.getColumnWidth(i));
			  nextColumn.setWidthUnits(reportDesriptionData.getColumnWidthUnits(i));
		 }
	}

	/**
	 * build any logical options for the top level data source
	 */
	private void buildDefinedOptions(DriverDefinedReportMetadata reportDesriptionData, DatasourceLayout rootDatasource) throws CJException
	{
		 for(int i=0; i < reportDesriptionData.getOptionCount(); i++)
         {
              // The option name is passed as both the first and second argument.
              rootDatasource.addReportOptionValue(reportDesriptionData.getOptionName(i), reportDesriptionData.getOptionName(i), reportDesriptionData.getOptionValue(i));
         }
	}

	/**
	 * build up (optional) report definitions show params for each
	 * column
	 * @param reportDefInstance	- The Report definition
	 * @param reportDesriptionData - The Report metadata
	 * @param rootDatasource - The Report datasource
	 */
	private void buildShowParamters(ReportDefinition reportDefInstance,
			DriverDefinedReportMetadata reportDesriptionData,
			DatasourceLayout rootDatasource)
			throws CJDataValueException, CoreNotFoundException
	{
		for(int i=0; i < reportDesriptionData.getColumnCount(); i++)
		{
			// Each column gets a parameter named "show_" plus its field name, set to "true", so
			// every column is shown unless changed.
			String showParamterName = "show_" + reportDesriptionData.getFieldName(i);
			reportDefInstance.createShowParameter(showParamterName, "true");

			ReportColumn nextColumn = rootDatasource.getColumnByName(reportDesriptionData.getFieldName(i));
			nextColumn.setOptionReference("show", showParamterName);
		}
	}

	/**
	 * Returns the configuration status of this report builder.
	 *
	 * @return true if report generation is enabled.
	 */
	public boolean IsDynamicGenerationConfigured()
	{
		return isDynamicGenerationConfigured;
	}


	/**
	 * Returns a count of the current number of defined reports.
	 *
	 * @return the number of reports currently configured to be generated
	 */
	public int definedReportCount()
	{
		return reportMetaDataList.size();
	}
}
