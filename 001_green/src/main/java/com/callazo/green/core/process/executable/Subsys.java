/*
 * Console command that reports the state of subsystems and starts or stops one of them through
 * Core. The arguments choose one of three paths. With no arguments it lists every subsystem. With
 * stopall it asks Core to stop them all and then lists them. With a name and an optional action it
 * acts on just that subsystem. Each printed description comes from the
 * subsystem.<name>.description property.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Subsys extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Give status and start/stop services.";
		info.usage = "subsys [name] [start/stop/status]\r\n" +
		"   show all subsystems, or just the named one\r\n" +
		"   and optionall start/stop the named one\r\n" +
		"subsys stopall\r\n" +
		"   stop all subsystems";
	}
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}
    
	/**
	 * For example, a subsystem named db with no subsystem.db.description property gives "db
	 * (Unknown)".
	 */
	private String getDescription(String subsys)
	{
		return subsys + " (" +
		Core.getProperty("subsystem." + subsys + ".description", "Unknown")
		+ ")";
	}
    
	public int builtinMain()
	{
		String ss = nextStringArg(null);
		// The exit code is 0 on success, 1 for an unrecognised action, and 2 when Core reports
		// that a start or stop failed.
		int rval = 0;
        
        
		boolean reportAll = false;
        
		if (ss == null)
		reportAll = true;
		else if (ss.equalsIgnoreCase("stopall"))
		{
			stdout.println("trying to stop all");
			Core.stopAllSubsystems();
			stdout.println("done trying");
            
			reportAll = true;
		}
		else
		{
			String desc = getDescription(ss);
			// The action defaults to status, so "subsys name" on its own just reports that
			// subsystem. Action matching ignores case.
			String action = nextStringArg("status");
			if (action.equalsIgnoreCase("start"))
			{
				// A start is attempted only when the subsystem is not already running; otherwise
				// the command succeeds without calling Core.
				if (!Core.isSubsystemRunning(ss))
				{
					stdout.println("trying to start " + desc);
					if (Core.startSubsystem(ss))
                    stdout.println(desc + " started");
					else
					{
						stdout.println(desc + " failed to start");
						rval = 2;
					}
				}
				else
				{
					stdout.println(desc + " is already running");
				}
			}
			else if (action.equalsIgnoreCase("stop"))
			{
				// A stop is attempted only when the subsystem is running; otherwise only a message
				// is printed and rval stays 0.
				if (Core.isSubsystemRunning(ss))
				{
					stdout.println("trying to stop " + desc);
					if (Core.stopSubsystem(ss))
                    stdout.println(desc + " stopped");
					else
					{
						stdout.println(desc + " failed to stop");
						rval = 2;
					}
				}
				else
				stdout.println(desc + " is not running");
			}
			else if (action.equalsIgnoreCase("status"))
			{
				stdout.println(desc + " is " + (Core.isSubsystemRunning(ss) ? "" : "NOT ") + "running");
			}
			else
			{
				stderr.println("what?");
				rval = 1;
			}
		}
        
		// Reached with no arguments or after stopall. Each subsystem's running state is queried at
		// the moment its line is printed.
		if (reportAll)
		{
			List items = Core.getSubsystems();
            
			for (int i = 0; i < items.size(); ++i)
			{
				String name = (String) items.get(i);
				String desc = getDescription(name);
				stdout.println(desc + " is " + (Core.isSubsystemRunning(name) ? "" : "NOT ") + "running");
			}
            
			stdout.println(items.size() + " subsystems are running");
		}
        
		return (rval);
	}
}
