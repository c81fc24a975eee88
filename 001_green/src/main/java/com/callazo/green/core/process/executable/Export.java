/*
 * Writes the part of the core database under the current node to an XML file through
 * CoreXml.writeCoreXml. The optional -a flag is passed on as the flag for including data nodes. It
 * must come before the file name, because arguments are read in order. Errors are traced and
 * printed on stderr, and the command returns EXEC_OK either way.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;

/*$categories: io, uncommon*/
/** 
 * Export builtin.
 */
public class Export extends CoreBuiltinBase
{
    /**
     *  Trace Object
     */     
    private  static final CJTrace trace = new CJTrace(Export.class);    
    
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv=PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description="Export a portion of the Core Database.";
        info.usage="" +
        		"export [-a] [<export file>] ........ exports the database starting at the current location\r\n"+
        		"    -a will write all nodes (mount data and temp children)\r\n"+
        		"\r\n"+
        		"    the export file is resolved relative to the system directory,\r\n" +
        		"    if no export file is given the file is defaulted to core_partial.xml";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Main routine for this command.
     */
    public int builtinMain()
    {
        boolean incDataNodes=nextStringArgIs("-a");
        String filename = nextStringArg("core_partial.xml");
        try
        {
        	// A relative name is resolved against Core.getSystemDirectory(). With no argument, the
        	// output is core_partial.xml in that directory, while an absolute path is used
        	// unchanged.
        	File location = new File(filename);
        	if (!location.isAbsolute())
        		location = new File(Core.getSystemDirectory(), filename);
        	
        	// Write out the XML using all the partial export paramaters. 
        	CoreXml.writeCoreXml(location, currentNode, incDataNodes);
        }
        catch (Exception e)
        {
            // Trace output depends on trace.general, but the stderr line is always printed.
            if (trace.general)
            	trace.error( "Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }
        return CoreProcess.EXEC_OK;
    }
    
}
