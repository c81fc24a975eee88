/*
 * Shows the most recent debug-error messages held by the console trace listener. An optional
 * record count (default 30) and an optional "full" flag are read in that order. That many error
 * messages are fetched from the listener and handed to Debug.doMessages, which writes them to
 * stdout either whole or shortened. When no console listener exists, the user is told how to
 * enable one instead.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/* $categories: info, debug, uncommon*/
/** 
 * Views recent error messages.
 */
public class Errors extends CoreCommandBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description="Views recent error messages.";
        info.usage="" +
        		"errors [<number> [full]] \r\n"+
        		"Where: <number> is the number of records to show - defaults to 30\r\n"+
        		"       full     requests to show the entire message rather than \r\n"+
        		"                just the first 78 chars";
        info.allowNotLoggedIn=true;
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
    public int commandMain()
    {
    	int count = nextIntArg(30);
    	boolean isFull = nextStringArgIs("full");
    	
    	// A null listener is treated as console debugging being off, and nothing is fetched in
    	// that case.
    	ArrayStoreTraceListener consoleListener = CJTrace.getConsoleListener();
    	
    	if (consoleListener == null)
    		stdout.println("Console debugging is disabled - use command \"debug init\" to enable");
    	else
    		Debug.doMessages(consoleListener.getMessages(ArrayStoreTraceListener.MESSAGE_TYPE_DEBUG_ERROR, count), isFull, stdout);
    	
        return CoreProcess.EXEC_OK;
    }

}
