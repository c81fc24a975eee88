package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * A report to run, made as the product makes one: a definition under /defs/reports (none is
 * shipped, so the test writes it: meta info, a layout with its format type, header and details,
 * the parameter list), an instance of it at a location made by ReportCoreInstanceCreator as the
 * report pages do, and its layout set through the layout model as the designer sets it (the root
 * data source: audit records of the geographic tree; columns: the operator, the change, and the
 * note at the changed location, a GQL expression). Two areas of the site, north and south, each
 * hold a note and an audit record.
 */
public final class TestReports
{
    /**
     * Static helpers only, so no instance is ever made.
     */
    private TestReports()
    {
    }

    /** The shipped query schema, where ReportManager reads it in the install folder. */
    public static void installQuerySchema() throws Exception
    {
        File schema = new File(CJProduct.xmlfilesDir, "schemas/report/query.xsd");
        // Files.copy does not create parent folders, so they are made here.
        schema.getParentFile().mkdirs();
        // The schema must be on the test class path under /xmlfiles.
        try (InputStream in = TestReports.class.getResourceAsStream("/xmlfiles/schemas/report/query.xsd"))
        {
            // REPLACE_EXISTING lets a rerun overwrite a schema left by an earlier run.
            Files.copy(in, schema.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** @return the path of the report instance, at $geo/site */
    public static String createChangesReport(String formatType) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode site = session.getExpectedNode("$geo/site");
            // The areas are created in the same session and committed with the definition below.
            area(site, "north", "North Wing", "north wing");
            area(site, "south", "South Wing", "south wing");

            // The definition name "changes" is fixed, so this is meant to be called once per
            // system.
            CoreNode def = session.getExpectedNode("/defs/reports").createChild(NodeType.toNodeType("REPORT-DEFINITION"), "changes");
            def.setDisplayName("Changes");
            def.createChild(NodeType.toNodeType("NODE"), "~meta-inf");
            CoreNode layout = def.createChild(NodeType.toNodeType("NODE"), "layout");
            // setFormatType later changes the format_type under the instance's layout, not this
            // node.
            layout.createChild(NodeType.toNodeType("STRING"), "format_type").setValueString(formatType);
            layout.createChild(NodeType.toNodeType("NODE"), "report_page");
            layout.createChild(NodeType.toNodeType("NODE"), "report_header").createChild(NodeType.toNodeType("NODE"), "report_title")
                  .setDisplayName("Changes");
            layout.createChild(NodeType.toNodeType("NODE"), "report_footer");
            layout.createChild(NodeType.toNodeType("NODE"), "report_details");
            CoreNode parameters = def.createChild(NodeType.toNodeType("NODE"), "parameter_list");
            parameters.createChild(NodeType.toNodeType("NODE"), "param");
            parameters.createChild(NodeType.toNodeType("NODE"), "show");
            // The definition and areas are committed here. The instance and its layout are
            // committed separately below.
            session.commit();

            // "Changes at the site" is the title the reports are expected to show.
            CoreNode instance = new ReportCoreInstanceCreator().createReportInstance(site, new ReportDefinition("changes", "changes", "Changes at the site", null, null));
            DatasourceLayout root = new ReportDefinition(instance).getLayoutDefinition().getRootLevelDatasource();
            // Rows are audit records of the geographic tree.
            root.setDatasourceSchemaRef("audit-record");
            root.setDatasourceValue("geographic");
            root.add("who").setValueToDisplay("operator-name");
            root.getColumnByName("who").setHeader("Operator");
            ReportColumn what = root.add("what");
            what.setValueToDisplay("detail");
            what.setHeader("Change");
            ReportColumn note = root.add("note");
            note.setHeader("Note");
            // The note column is an expression. Its restriction takes the "note" child at each
            // record's location.
            note.setTypeOfData("expression");
            note.addSourceRestriction(null, "note", null);
            // Committed so that runs in other sessions see the layout.
            session.commit();

            // The audit records are written through AuditDB and committed on their own, apart from
            // the session.
            AuditDB audit = CoreDatabaseServer.getAuditDB();
            // The location path matches the area made by area(site, "north", ...). bob's record
            // below is 60 s later, so it sorts first.
            audit.insertAuditLogRecord(new Date(1700000000000L), "rita", "/trees/geographic/site/north", "site/north", "Changed note", "note: north wing", "");
            audit.insertAuditLogRecord(new Date(1700000060000L), "bob", "/trees/geographic/site/south", "site/south", "Changed note", "note: south wing", "");
            audit.commit();
            return instance.getFullPath();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * A trend report in the trend flipper format, made the same way: its definition's root data
     * source takes the trend samples of the trend logs of ahu1 (the reference name path below the
     * run location) within the window its trend sample restrictions give, which the designer sets
     * to the last hour; its columns are the trend's name and its samples.
     *
     * @return the path of the report instance, at $geo/site
     */
    public static String createTrendReport() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // Unlike the changes report, this data source is written node by node in the
            // definition.
            CoreNode def = session.getExpectedNode("/defs/reports").createChild(NodeType.toNodeType("REPORT-DEFINITION"), "trends");
            def.createChild(NodeType.toNodeType("NODE"), "~meta-inf");
            CoreNode layout = def.createChild(NodeType.toNodeType("NODE"), "layout");
            layout.createChild(NodeType.toNodeType("STRING"), "format_type").setValueString("trend_flipper");
            layout.createChild(NodeType.toNodeType("NODE"), "report_page");
            layout.createChild(NodeType.toNodeType("NODE"), "report_header").createChild(NodeType.toNodeType("NODE"), "report_title");
            layout.createChild(NodeType.toNodeType("NODE"), "report_footer");
            CoreNode root = layout.createChild(NodeType.toNodeType("NODE"), "report_details").createChild(NodeType.toNodeType("DATASOURCE"), "root");
            root.setValueString("geographic");
            root.setAttribute(CoreNode.SCHEMA_REF, "trend-sample");
            // This link restriction targets the trend-sample-restrictions node made below. The
            // names must match.
            CoreNode link = root.createChild(NodeType.toNodeType("WHERE"), "where").createChild(NodeType.toNodeType("RESTRICT"), "samples");
            link.setAttribute(CoreNode.OPERATION, "link");
            link.setAttribute(CoreNode.TARGET, "trend-sample-restrictions");
            CoreNode ahu = root.getExpectedChild("where").createChild(NodeType.toNodeType("RESTRICT"), "trends");
            ahu.setAttribute(CoreNode.OPERATION, "reference-name-path");
            // Trend logs are found by the reference name path ahu1 below the run location.
            ahu.setAttribute(CoreNode.LOCATION_PATH, "ahu1");
            CoreNode window = layout.createChild(NodeType.toNodeType("NODE"), "trend-sample-restrictions");
            // after and before carry no values here. The window comes from the time unit and
            // period set below.
            window.createChild(NodeType.toNodeType("RESTRICT"), "after").setAttribute(CoreNode.OPERATION, "after");
            window.createChild(NodeType.toNodeType("RESTRICT"), "before").setAttribute(CoreNode.OPERATION, "before");
            CoreNode parameters = def.createChild(NodeType.toNodeType("NODE"), "parameter_list");
            parameters.createChild(NodeType.toNodeType("NODE"), "param");
            parameters.createChild(NodeType.toNodeType("NODE"), "show");
            session.commit();

            CoreNode instance = new ReportCoreInstanceCreator().createReportInstance(session.getExpectedNode("$geo/site"),
                                                                                     new ReportDefinition("trends", "trends", "Zone temperatures", null, null));
            DatasourceLayout trends = new ReportDefinition(instance).getLayoutDefinition().getRootLevelDatasource();
            // "hours" with period "1" sets the window to the last hour.
            trends.setTimeUnit("hours");
            trends.setTimePeriod("1");
            trends.add("trend").setValueToDisplay("display-name");
            trends.add("samples").setValueToDisplay("sample");
            session.commit();
            return instance.getFullPath();
        }
        finally
        {
            session.close();
        }
    }

    /** Sets the format type of the report's layout, as the designer's format choice does. */
    public static void setFormatType(String instancePath, String formatType) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The format type is read under the instance's own layout.
            session.getRoot().evalToNode(instancePath + "/layout/format_type").setValueString(formatType);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    private static void area(CoreNode parent, String name, String displayName, String note) throws Exception
    {
        CoreNode area = parent.createChild(NodeType.toNodeType("AREA"), name);
        // The display name is what the grouped and nested CSV formats print as the location
        // heading.
        area.setDisplayName(displayName);
        // This child is what the note column's restriction reads, so its value is the expected
        // Note cell.
        area.createChild(NodeType.toNodeType("STRING"), "note").setValueString(note);
    }
}
