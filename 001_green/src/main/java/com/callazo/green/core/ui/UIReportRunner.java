package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CrossLoaderAccess;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.io.File;

/**
 * This class is used to perform a report generation request from the UI. This runner will take care of loading
 * and calling the report service.
 */


public class UIReportRunner
{
    private static final CJTrace trace = new CJTrace(UIReportRunner.class);

    public static final String REPORT_SERVICE_NAME = "REPORT";

    // These Report Format ids are loaded from the database in the static initialization code below
    private static int REPORT_TYPE_PDF;
    private static int REPORT_TYPE_HTML;
    private static int REPORT_TYPE_EXCEL;
    private static int REPORT_TYPE_CSV;

    public static final String PDF_EXT = "pdf";
    public static final String HTML_EXT = "html";
    /** An HTML report as one file: the HTML archive e-mail attaches as report.mht */
    public static final String MHT_EXT = "mht";
    public static final String XLS_EXT = "xls";
    public static final String CSV_EXT = "csv";

    /**
     * The format ids live in the database, so they are read once when the class loads. On any
     * failure each field not yet set stays 0, and the getters then return 0.
     */
    static
    {
        CoreDataSession sess = null;
        try
        {
            sess = CoreDataSession.open();
            CoreNode reportFormatNode = sess.getExpectedNode("#commonui/report_format");
            REPORT_TYPE_PDF = Integer.parseInt(reportFormatNode.getExpectedChild("pdf").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_HTML = Integer.parseInt(reportFormatNode.getExpectedChild("html").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_EXCEL = Integer.parseInt(reportFormatNode.getExpectedChild("excel").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_CSV = Integer.parseInt((reportFormatNode.getExpectedChild("csv")).getAttribute(CoreNodeConstants.KEY));
        }
        catch (Exception e)
        {
            trace.error("Error looking up report format constants from database at #commonui/report_format", e);
        }
        finally
        {
            // The session is closed on both success and failure.
            if (sess != null)
            {
                sess.close();
            }
        }
    }

    /**
     * Returns the constant key for the PDF report format in the database.
     *
     * @return The constant key for the PDF report type
     */
    public static final int getReportTypePDF()
    {
        return REPORT_TYPE_PDF;
    }

    /**
     * Returns the constant key for the HTML report format in the database.
     *
     * @return The constant key for the HTML report type
     */
    public static final int getReportTypeHTML()
    {
        return REPORT_TYPE_HTML;
    }

    /**
     * Returns the constant key for the EXCEL report format in the database.
     *
     * @return The constant key for the EXCEL report type
     */
    public static final int getReportTypeExcel()
    {
        return REPORT_TYPE_EXCEL;
    }

    /**
     * Returns the constant key for the CSV report format in the database.
     *
     * @return The constant key for the CSV report type
     */
    public static final int getReportTypeCSV()
    {
        return REPORT_TYPE_CSV;
    }

    /**
     * Gets a string specifying the appropriate file extension for the report format.
     *
     * @param inputType the key used to specify the format in the DB
     * @return a string meant to be used as a file extension
     */
    public static final String getReportExtension(int inputType)

    {
        // Unknown ids give an empty string. If the lookup failed, every id is 0, so an input of 0
        // gives "pdf".
        String retVal = "";
        if (inputType == REPORT_TYPE_PDF)
        {
            retVal = PDF_EXT;
        }
        else if (inputType == REPORT_TYPE_HTML)
        {
            retVal = MHT_EXT;
        }
        else if (inputType == REPORT_TYPE_EXCEL)
        {
            retVal = XLS_EXT;
        }
        else if (inputType == REPORT_TYPE_CSV)
        {
            retVal = CSV_EXT;
        }
        return retVal;
    }


    /**
     * This is the interface the UI will use to
     * generate a report to be displayed based off of a report node location.
     *
     * @param reportRunLocation      the node that will actually run the report consuming the services, cannot be null.
     * @param reportInstanceLocation This is the report instance that will be processed.
     * @param outputFile             File that will receive output
     * @param fileExtension          Indicates the output format.
     * @throws CJException if the service cannot be loaded or run
     */
    public static void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String fileExtension) throws CJException
    {
        // use the CrossLoaderAccess to load the processing service.
        CrossLoaderRunnable runnable = CrossLoaderAccess.createRunnable(REPORT_SERVICE_NAME);

        // package the UI arguments into an array objects for the service running the report.
        Object[] args = new Object[]{reportRunLocation, reportInstanceLocation, outputFile, fileExtension};

        // tell the service to run the report
        runnable.run(args);
    }


}
