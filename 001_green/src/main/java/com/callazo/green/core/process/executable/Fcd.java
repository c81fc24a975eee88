/*
 * Changes or shows the process's working directory. With no argument it prints the canonical path
 * of the current directory. Otherwise the argument is resolved by getRelativeFile, and if that
 * path exists, its canonical form becomes the new current directory. A missing path, or an
 * IOException from canonicalization, is reported on stderr and returns EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;
import java.io.IOException;

/* $categories: shell*/
/**
 * Builtin command fcd.
 */
public class Fcd extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_INTRINSIC;
        info.userPriv=PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description="Change working directory.";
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
     * Main method for command.
     * Changes the working directory for the core process.
     */
    public int builtinMain()
    {
        try
        {
	        String path = nextStringArg(null);
	        if (path == null)
	        {
	        	stdout.println(getCurrentDirectory().getCanonicalPath());
	        	return CoreProcess.EXEC_OK;
	        }
	        File newDir=getRelativeFile(path);
	        if (newDir.exists())
	        {
	            // Storing the canonical file removes "." and ".." segments, so "fcd sub/.." leaves
	            // a plain absolute path for later relative lookups.
	            setCurrentDirectory(newDir.getCanonicalFile());
	            return CoreProcess.EXEC_OK;
	        }
	        
	        stderr.println("fcd error: "+newDir.getPath()+" does not exist");
	        return CoreProcess.EXEC_ERROR;
        }
        catch (IOException e)
        {
        	stderr.println("fcd: IOException: " + e);
        	return CoreProcess.EXEC_ERROR;
        }
    }
}
