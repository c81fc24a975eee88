/*
 * Implements makefresh, which asks the current node to make itself fresh using options picked from
 * the command line. builtinMain reads up to six words and passes each through setVariable, which
 * sets a flag field. getBitmask then folds those flags into the bitmask handed to makeFresh along
 * with the timeout, so every setVariable call must come before it. The call is timed, and its
 * success decides the exit status; a CJException prints the error and returns EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Date;

public class Makefresh extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description =
            "Makes current node (and maybe those below it) fresh.";
        info.usage =
            "makefresh [tree] [wait] [force] [ignorebusy] [priority_high] [-t <timeout in seconds>] .... Makes current node fresh (and its children if 'tree' is selected).\r\n";
    }

    public final static CoreProcInfo getProcInfo() { return info; }

    private boolean tree = false;
    private boolean wait = false;
    private boolean force = false;
    private boolean ignorebusy = false;
    private boolean priority_high = false;
    /**
     * -1 means no timeout was given; any other value is in milliseconds.
     */
    private int timeout = -1;

    public void setVariable(String arg)
	{
		// Words not listed here are ignored, and so is the empty default that a missing argument
		// produces.
		if (arg.equals("tree"))
			tree = true;
		else if (arg.equals("wait"))
			wait = true;
		else if (arg.equals("force"))
			force = true;
		else if (arg.equals("ignorebusy"))
			ignorebusy = true;
		else if (arg.equals("priority_high"))
			priority_high = true;
		else if (arg.equals("-t"))
		{
			// "-t" takes the next argument as seconds, so "-t 30" gives 30000; a missing or
			// negative value gives -1.
			timeout = nextIntArg(-1);
			timeout = (timeout>-1) ? timeout*1000 : -1;
		}
	}
    
	public int getBitmask()
	{
		int bitmask = 0;
		// The flags combine by OR: tree plus force gives 8 | 4 = 12, and no options give 0.
		if (tree) bitmask |= 8;
		if (wait) bitmask |= 1;
		if (force) bitmask |= 4;
		if (ignorebusy) bitmask |= 2;
		if (priority_high) bitmask |= 0x10;
		return bitmask;
	}
	
    public int builtinMain()
    {
        // Six reads let each option appear once in any order, but "-t" and its number use two of
        // the reads, and any words after the sixth read are never seen. Lowercasing makes the
        // options case-insensitive.
        setVariable(nextStringArg("").toLowerCase());
        setVariable(nextStringArg("").toLowerCase());
        setVariable(nextStringArg("").toLowerCase());
        setVariable(nextStringArg("").toLowerCase());
        setVariable(nextStringArg("").toLowerCase());
        setVariable(nextStringArg("").toLowerCase());
		int bitmask = getBitmask();
		
		String params = "DEFAULT"
			+ ((tree) ? " + TREE" : "")
			+ ((wait) ? " + WAIT" : "")
			+ ((force) ? " + FORCE" : "")
			+ ((ignorebusy) ? " + IGNOREBUSY" : "")
			+ ((priority_high) ? " + PRIORITY_HIGH" : "");
		
        stdout.println("calling makeFresh(" + params + ", " + Integer.toString(timeout) + ")");
        // Only the makeFresh call is timed, and the duration is printed for both success and
        // failure.
        Date startTime = new Date();
		
		boolean fSuccessful = false;
		try
		{
	        fSuccessful = getCurrentNode().makeFresh(bitmask, timeout);
		}
		catch (CJException e)
		{
			fSuccessful = false;
			stderr.println("Error making " + getCurrentNode() + " fresh.  Error was " + e.getMessage());
			return CoreProcess.EXEC_ERROR;
		}
        Date stopTime = new Date();
        long duration = stopTime.getTime() - startTime.getTime();
		if (fSuccessful)
		{
			stdout.println("Status: EXEC_OK  Duration (msecs): " + Long.toString(duration));
			return CoreProcess.EXEC_OK;
		}
		else
		{
			stderr.println("Status: EXEC_ERROR  Duration (msecs): " + Long.toString(duration));
			return CoreProcess.EXEC_ERROR;
		}
    }
}
