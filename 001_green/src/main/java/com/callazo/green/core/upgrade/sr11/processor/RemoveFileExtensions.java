/*
 * Strips the report-format extension from a report's file name, but only when the runreport flag
 * is true. execute reads the format index from parameters/reportformat and looks up the extension
 * in FileWriteRA.REPORT_EXTENSIONS. It then passes the name node to removeExtension, which cuts
 * the name at the last match and writes the shortened value back.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.repactions.FileWriteRA;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class RemoveFileExtensions implements Processor
{
    public void execute(CoreNode node)
    {
        try
        {
            CoreNode paramNode = node.getChild("parameters");
            // A runreport child that is not a BooleanData fails the cast and ends in the catch
            // below.
            BooleanData runReportNode = (BooleanData) paramNode.getChild("runreport");
            if (runReportNode.getValue()) {
                CoreNode fileNameNode = paramNode.getChild("filename");
                String fileName = fileNameNode.getValueString();
                int extIndex = Integer.parseInt(paramNode.getChild("reportformat").getValueString());
                String extension = FileWriteRA.REPORT_EXTENSIONS[extIndex];
                String lowerFileName = fileName.toLowerCase();
                // Only the file name is lower-cased, so a table extension containing capitals
                // could never match.
                if (lowerFileName.endsWith(extension)) {
                    removeExtension(fileNameNode, extension);
                } else if (extIndex == 2) {
                    if (lowerFileName.endsWith(".html")) {
                        removeExtension(fileNameNode, ".html");
                    } else if (lowerFileName.endsWith(".htm")) {
                        removeExtension(fileNameNode, ".htm");
                    }
                }
            }
        } catch (Exception e)
        {
            // Any exception, such as a missing child, a non-numeric format or an index outside the
            // extension table, aborts the upgrade.
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }

    private void removeExtension(CoreNode fileNameNode, String currentExtension)
    {
        String fileName = fileNameNode.getValueString();
        String lowerFileName = fileName.toLowerCase();

        // For example, "Q1.Report.HTML" with ".html" matches at index 9, so the name becomes
        // "Q1.Report".
        int index = lowerFileName.lastIndexOf(currentExtension);
        fileName = fileName.substring(0, index);

        fileNameNode.setValueString(fileName);
    }
}
