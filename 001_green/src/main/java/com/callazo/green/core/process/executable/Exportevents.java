/*
 * Writes the event configuration to an XML file inside CJProduct.xmlfilesDir, using
 * CoreXml.writeEventXml. The file name comes from the optional argument, which defaults to
 * events.xml. Any exception is printed with its localized message and yields EXEC_ERROR, and
 * "Done!" appears only after a successful write.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;

/* $categories: dev*/
/**
 * Exports the event configuration to an XML file.
 */
public class Exportevents extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description="Export from database to xml.";
        info.usage="exportevents [<filename>]    (filename defaults to events.xml)";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
    	String fileName = nextStringArg("events.xml");


        try
        {
        	// The file name is always taken relative to CJProduct.xmlfilesDir; no system-directory
        	// or current-directory lookup is involved.
        	CoreXml.writeEventXml(new File(CJProduct.xmlfilesDir, fileName));
        }
        catch(Exception e)
        {
            stdout.println("Error exporting XML:" + e.getLocalizedMessage());
            return CoreProcess.EXEC_ERROR;
        }
        
        stdout.println("Done!");
        return CoreProcess.EXEC_OK;

	}
    
}
