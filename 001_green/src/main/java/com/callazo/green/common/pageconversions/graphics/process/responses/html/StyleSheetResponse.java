/*
 * Loads the rules of a linked external stylesheet into the style manager, skipping the two product
 * control stylesheets under the web root. The href is resolved to a file through process memory.
 * When the style manager throws IllegalArgumentException, the file's path is reported as missing
 * in the audit log instead of stopping the conversion. No output element is created.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.io.File;

import org.jdom.Content;
import org.jdom.Element;

public class StyleSheetResponse extends AbstractConversionResponse
{
    /**
     * Both built-in paths are fixed when the response is created, from the web root plus
     * _common/lvl5/includes. The two file names differ only by the _lg part.
     */
    private final File standardStyleSheet = new File(CJProduct.webrootDir,
            new StringBuffer("_common").append(File.separator)
                    .append("lvl5").append(File.separator)
                    .append("includes").append(File.separator)
                    .append("graphics_controlstyles_css.jsp").toString());

    private final File largeStyleSheet = new File(CJProduct.webrootDir,
            new StringBuffer("_common").append(File.separator)
                    .append("lvl5").append(File.separator)
                    .append("includes").append(File.separator)
                    .append("graphics_controlstyles_lg_css.jsp").toString());



    protected Element determineParent(Content sourceContent, ProcessMemory memory)
    {
        return null;
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element)sourceContent;

        String href = sourceElement.getAttributeValue("href");

        File stylesheet = memory.getFile(href);

        /** Weeds out the largeStyleSheet and standardStyleSheet files; all other stylesheets get their rules stored.
         */
        try
        {
            // File.equals compares abstract paths, so a stylesheet is skipped only when getFile
            // builds the same path, not merely one that reaches the same file.
            if (!standardStyleSheet.equals(stylesheet) && !largeStyleSheet.equals(stylesheet))
                memory.getStyleManager().storeRules(stylesheet);
        }
        catch (IllegalArgumentException e)
        {
            AuditManager.getInstance().addMessage(2,"missing_stylesheet", new Object[]{stylesheet.getPath()});
        }
    }
}
