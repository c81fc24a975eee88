/*
 * Applies an XSL style sheet to an XML data file and writes the transformed result to the
 * command's stdout. Both file names are required. They are lowercased and resolved with
 * java.io.File against the system directory. The data file is parsed into a JDOM Document before
 * XMLHelper.transform is handed the style sheet as a File. Any exception during loading or
 * transforming is printed and turns into EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.tools.XmlDataExtractor;

import org.jdom.Document;

public class Transform extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Transform.class);
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Transform the input XML using the input XSL.\r\nFiles should be located in the system directory else specify a path.";
        info.usage = "transform <data.xml> <style.xsl> ...... transforms given data via the style\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return (info);
    }

    public int builtinMain()
    {
        try
        {
            // Missing arguments default to the empty string, which the checks below reject; both
            // names are lowercased, so a file is looked up by its lowercased name.
            String inputfile = this.nextStringArg("").toLowerCase();
            String stylename = this.nextStringArg("").toLowerCase();

            if (inputfile.equals(""))
            {
                this.stderr.println("Error: You must specify a data xml.");
                return (CoreProcess.EXEC_ERROR);
            }
            if (stylename.equals(""))
            {
                this.stderr.println("Error: You must specify a style sheet.");
                return (CoreProcess.EXEC_ERROR);
            }

            java.io.File inputData = new java.io.File(Core.getSystemDirectory(), inputfile);
            // The data file is parsed up front; a missing file raises FileNotFoundException, which
            // the catch below reports.
            Document inputDoc = XmlDataExtractor.loadDocument(new java.io.FileInputStream(inputData));

            java.io.File styleSheet = new java.io.File(Core.getSystemDirectory(), stylename);

            // The style sheet is not parsed here; XMLHelper receives it as a File and writes the
            // transformed output straight to stdout.
            XMLHelper.transform(inputDoc, stdout, styleSheet);
            this.stdout.println();
            return (CoreProcess.EXEC_OK);
        }
        catch (Exception e)
        {
            // Reports the exception's toString on stdout, which gives its class and message, and
            // fails with EXEC_ERROR.
            this.stdout.println("Error: " + e);
            return (CoreProcess.EXEC_ERROR);
        }
    }
}
