package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CrossLoaderAccess;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.formatter.ReportFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.jdom.Document;
import org.jdom.input.SAXHandler;
import org.xml.sax.SAXException;

/**
 * The report service UIReportRunner runs by the name "REPORT": it reads a report instance's layout,
 * runs the layout's query through the report engine at the run location, has the formatter the
 * layout's format type names lay the results out, and writes them in the format the file extension
 * names. The server registers it at start (the static.reports runmode item).
 */
public class ReportService implements CrossLoaderRunnable
{
    /** The runmode item's start method: makes the service available to UIReportRunner. */
    public static void start()
    {
        // One instance serves every report run. run keeps its state in local variables, never in
        // fields.
        CrossLoaderAccess.register(UIReportRunner.REPORT_SERVICE_NAME, new ReportService());
    }

    /**
     * @param args the run location, the report instance node, the output file and its extension,
     *             as UIReportRunner.runReport packs them
     */
    public void run(Object[] args) throws CJException
    {
        // The argument order is fixed by UIReportRunner.runReport. Too few arguments or a wrong
        // type fail here with an index or cast error, not a CJException.
        CoreNode runLocation = (CoreNode) args[0];
        CoreNode reportInstance = (CoreNode) args[1];
        File outputFile = (File) args[2];
        // The writer is chosen before the layout is read or the query runs, so an unknown
        // extension fails without running the report.
        ReportWriter writer = ReportWriter.forExtension((String) args[3]);

        ReportLayoutDefinition layout = new ReportDefinition(reportInstance).getLayoutDefinition();
        // The layout is checked here because the formatter below is created from it.
        if (layout == null)
            throw new CJException("Report " + reportInstance.getFullPath() + " has no usable layout");
        ReportFormatter formatter = ReportFormatter.create(layout);

        ReportManager manager = new ReportManager();
        // Collects the engine's output as a JDOM document, which the formatter reads through
        // getDocument.
        SAXHandler results = new SAXHandler();
        try
        {
            // The query runs as the operator of the run location's session, with that one location
            // path as its scope.
            manager.process(ReportQuery.build(layout), runLocation.getSession().getOperator(),
                            Collections.singletonList(runLocation.getFullPath()), results, null);
            // The meta info is read only after process returns. The tree formatters locate items
            // through it, and all formatters accept it as null.
            ReportTable table = formatter.format(layout, results.getDocument(), manager.getMetaInfo());
            writer.write(table, outputFile);
        }
        catch (MalformedQueryException e)
        {
            throw new CJException("The query of report " + reportInstance.getFullPath() + " is malformed: " + e.getMessage(), e);
        }
        catch (SAXException e)
        {
            throw new CJException("Error collecting the results of report " + reportInstance.getFullPath(), e);
        }
        catch (IOException e)
        {
            throw new CJException("Error writing report " + outputFile, e);
        }
    }
}
