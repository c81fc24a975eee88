/*
 * Lists or changes the timeout tuning properties. With no arguments it prints every timeout in a
 * table. With a name only, it prints that timeout's current value. With a name and a value, it
 * sets the new value and prints the old and new values. An unknown name prints a message, and each
 * of these paths returns the success code.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.TuningProperty;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Collection;
import java.util.Iterator;

/**
 * Command to list or set the timeout values which are used 
 * in the WebServer
 *
 */
public class Settimeout extends CoreCommandBase {
	public static final CoreProcInfo info = new CoreProcInfo();

	static {
	    info.userType = CoreProcInfo.USERTYPE_NORMAL;
	    info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
	    info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
	    info.description = "List/Set timeout properties being used in the WebServer";
	    info.usage = "settimeout <timeout-name> <new-value>";
	}

	public static final CoreProcInfo getProcInfo() {
		return info;
	}

	@Override
	public int commandMain() {
		String propertyName = nextStringArg("");
		// An empty first argument means the user supplied no arguments, so the list is shown.
		if (propertyName.length() == 0) {
			listTimeouts();
			return CoreProcess.EXEC_OK;
		}
		String propertyValue = nextStringArg("");
		TuningProperty timeout = TuningProperty.getTimeout(propertyName);
		// A name that getTimeout does not recognize produces a message, not an error code.
		if (timeout == null) {
			stdout.println("Specified timeout not being used");
			return CoreProcess.EXEC_OK;
		}
		
		// The old value is read before any change, so the message below can show both the old and
		// the new value.
		int oldValue = timeout.getValue();
		// When a value is given, it passes through Integer.parseInt before setTimeout runs. A
		// non-numeric value such as "abc" therefore throws NumberFormatException out of this
		// method before anything is set.
		if (propertyValue.length() == 0) {
			stdout.println("Timeout = "+propertyName+", Value = "+oldValue);
			return CoreProcess.EXEC_OK;
		}

		// if a new value set, do so

		TuningProperty.setTimeout(propertyName, Integer.parseInt(propertyValue));
		// The new value is echoed as the raw argument text, not as the parsed number.
		stdout.println("Changed \""+propertyName+"\" value from \""+oldValue+"\" to \""+propertyValue+"\"");
		return CoreProcess.EXEC_OK;
	}

	private void listTimeouts() {
		Collection timeouts = TuningProperty.getAllTimeouts();

		stdout.println("The following are the timeouts being used :");
		stdout.println("Timeout                               Value");
		stdout.println("===========                           ========");

		Iterator it = timeouts.iterator();
		while (it.hasNext()) {
			TuningProperty timeout = (TuningProperty) it.next();
			
			String name = timeout.getName();
			String value = CJIO.numToString(timeout.getValue());
			
			// Names are padded to 38 characters so the values line up under the "Value" header.
			stdout.print(CJIO.formatToLength(name, 38, true));
			stdout.println(CJIO.formatToLength(value, 20, true));
		}
		stdout.println();
	}

}
