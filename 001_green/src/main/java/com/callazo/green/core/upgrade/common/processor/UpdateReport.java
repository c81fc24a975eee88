/*
 * Reloads a report node's definition from a file named by the element's trimmed text. A relative
 * path is resolved against CJProduct.baseDir, and a file that does not exist is rejected when the
 * element is read.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.File;

import org.jdom.Element;

/**
 * Processor which replaces the current report definition.
 */
public class UpdateReport implements Processor
{
    File reportFile;

    public UpdateReport( Element sourceElem )
    {
        String path = sourceElem.getTextTrim();
        reportFile = new File(path);
        if ( !reportFile.isAbsolute() )
            reportFile = new File(CJProduct.baseDir, path);
        if ( !reportFile.exists() )
            throw new UpgradeFailedException("Invalid file (" + path + ") specified in upgrade XML.");
    }

    public void execute( CoreNode node )
    {
        // Nodes of other types are skipped without notice; any exception while reloading, checked
        // or not, becomes an UpgradeFailedException carrying its message.
        try
        {
            // only report nodes get their definition reloaded
            if ( node.getNodeType() == 43 )
            {
                CoreReportNode reportNode = (CoreReportNode)node;
                reportNode.reloadDefinition(reportFile);
            }
        }
        catch (Exception e)
        {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }
}
