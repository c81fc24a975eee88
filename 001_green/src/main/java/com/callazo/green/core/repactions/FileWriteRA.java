package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * Alarm action that appends the report text of an event to a file under the system directory.
 */
public class FileWriteRA extends RAServiceBase
{
    private static final CJTrace trace = new CJTrace(FileWriteRA.class);

    /** File extensions of the report formats, indexed by the "reportformat" parameter; 2 is HTML. */
    public static final String[] REPORT_EXTENSIONS = {".pdf", ".xls", ".html", ".csv"};

    public int getType()
    {
        return RATYPE_FILEWRITE;
    }

    public boolean isServiceStartable(String propertyKey, Properties p)
    {
        return CoreProduct.doesFileWriteRA();
    }

    public void startupService()
    {
        setStatus("Starting up service");
        super.startupService();
    }

    /**
     * The config text is the file name of the "filename" parameter.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                      CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // Only the filename parameter is used; the event and its values do not change the config
        // text.
        return getString(notificationNode.getExpectedChild("parameters"), "filename");
    }

    /**
     * Appends the output text of the record, one line, to the file named by its config text. A
     * relative name is taken from the system directory.
     */
    public void execute(RAServiceRequest request) throws CJException
    {
        // Status moves to executing before the checks, so a rejected request goes from executing
        // to failed.
        updateStatus(request, CoreRARecord.RA_EXECUTING, "File Write alarm action is executing.");
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
        {
            String strErr = "File Write alarm action failed: Service request record object is null.";
            if (trace.general) trace.error(strErr);
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }

        // Abort is checked only once, before the file is opened; an abort after this point does
        // not stop the write.
        if (isAborted())
        {
            String msg = "File Write alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, msg);
            throw new RAAbortedException(msg);
        }

        // A relative name such as "alarms.log" is resolved against Core.getSystemDirectory(); an
        // absolute path is used as is.
        File file = new File(record.getConfigText());
        if (!file.isAbsolute())
            file = new File(Core.getSystemDirectory(), record.getConfigText());

        Writer writer = null;
        try
        {
            // Append mode adds to an existing file. The text is written as UTF-8 whatever the
            // platform encoding is.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(record.getOutputText());
            // Each execution adds one line, ended with the platform line separator.
            writer.write(System.getProperty("line.separator"));
        }
        catch (IOException e)
        {
            String strErr = "File Write alarm action failed. Could not write " + file.getPath() + " " + e.getMessage();
            if (trace.general) trace.error(strErr, e);
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e)
            {
                // A failure on close is only traced, and the request still ends as completed.
                if (trace.general) trace.error("Error closing " + file.getPath(), e);
            }
        }
        updateStatus(request, CoreRARecord.RA_COMPLETED, "File Write alarm action completed successfully.");
    }
}
