/*
 * Drives an in-process profiler through its Controller API for the profiler command, with cpu and
 * memory subcommands that start collection, capture snapshots or stop. The controller and the two
 * started flags are static, so every invocation shares them and they persist between commands. The
 * flags stop a second start, or a stop when nothing is running. initController must succeed before
 * any subcommand runs. The result is 0 on success, 1 for a refused state change, and 2 when the
 * controller cannot be created or a call throws.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.yourkit.api.Controller;

public class Profiler
	extends CoreCommandBase
{
	public final static CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType    	= CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType    	= CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description 	= "Allows interaction with the built-in profiler";
		info.usage       		= "profiler cpu start...............starts CPU timing (does not track invocation counts)\r\n" +
										"profiler cpu start-count.........starts CPU timing and invocation counts\r\n" +
										"profiler cpu capture.............captures a CPU snapshot and stops profiling\r\n" +
										"profiler cpu capture-cont........captures a CPU snapshot (does not stop profiling)\r\n" +
										"profiler cpu stop................stops CPU profiling (does not capture a snapshot)\r\n"+
										"\r\n" +
										"profiler memory start-alloc......starts recording memory allocations\r\n" +
										"profiler memory capture..........captures a memory snapshot and stops profiling\r\n" +
										"profiler memory capture-cont.....captures a memory snapshot (does not stop profiling)\r\n" +
										"profiler memory stop-alloc.......stops recording memory allocations";
	}
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int commandMain()
	{
		if(!initController())
			return 2;

		try
		{
			String command = nextStringArg("");
			if(command.equalsIgnoreCase("cpu"))
			{
				String subcommand = nextStringArg("");
				if(subcommand.equalsIgnoreCase("start") || subcommand.equalsIgnoreCase("start-count"))
				{
					if(cpuStarted)
					{
						stdout.println("CPU collection already started");
						return 1;
					}
					// The argument is true for plain start and false for start-count, matching the
					// usage text where only start-count records invocation counts.
					controller.startCPUMeasuring(subcommand.equalsIgnoreCase("start"));
					cpuStarted = true;
					stdout.println("CPU collection started");
				}
				else if(subcommand.equalsIgnoreCase("capture") || subcommand.equalsIgnoreCase("capture-cont"))
				{
               if (!cpuStarted)
               {
                  stdout.println("CPU collection not started");
                  return 1;
               }
					boolean continueProfiling = subcommand.equalsIgnoreCase("capture-cont");
					String file = controller.captureCPUSnapshot(continueProfiling);
					// After capture-cont profiling keeps running, so cpuStarted stays true; plain
					// capture leaves it false, and a later capture or stop is refused until the
					// next start.
					cpuStarted = continueProfiling;
					stdout.println("CPU snapshot saved to " + file);
				}
				else if(subcommand.equalsIgnoreCase("stop"))
				{
					if(!cpuStarted)
					{
						stdout.println("CPU collection not started");
						return 1;
					}
					controller.stopCPUMeasuring();
					cpuStarted = false;
					stdout.println("CPU collection stopped");
				}
				else
					return usageError();
			}
			else if(command.equalsIgnoreCase("memory"))
			{
				String subcommand = nextStringArg("");
				if(subcommand.equalsIgnoreCase("start-alloc"))
				{
					if(memoryStarted)
					{
						stdout.println("Allocation recording already started");
						return 1;
					}
					controller.startAllocationsRecording();
					memoryStarted = true;
					stdout.println("Allocation recording started");
				}
				else if(subcommand.equalsIgnoreCase("capture") || subcommand.equalsIgnoreCase("capture-cont"))
				{
					boolean continueAllocs = subcommand.equalsIgnoreCase("capture-cont");
					// Unlike the cpu branch, a memory snapshot is taken whether or not allocation
					// recording was started; recording is stopped only for plain capture, and only
					// when it had been started.
					String file = controller.captureMemorySnapshot();
					if(!continueAllocs && memoryStarted)
						controller.stopAllocationsRecording();
					memoryStarted = continueAllocs;
					stdout.println("Memory snapshot saved to " + file);
				}
				else if(subcommand.equalsIgnoreCase("stop-alloc"))
				{
					if(!memoryStarted)
					{
						stdout.println("Allocation recording not started");
						return 1;
					}
					controller.stopAllocationsRecording();
					memoryStarted = false;
					stdout.println("Allocation recording stopped");
				}
			}
			else
				return usageError();
		}
		catch(Exception e)
		{
			stdout.println(e.getMessage());
			return 2;
		}

		return 0;
	}

	/**
	 * Creates the controller once and reuses it afterwards. If the constructor throws, the message
	 * is printed and false is returned so commandMain exits with 2, and a later call tries again
	 * because controller is still null.
	 */
	public synchronized boolean initController()
	{
		if(controller == null)
		{
			try
			{
				controller = new Controller();
			}
			catch(Exception e)
			{
				stdout.println(e.getMessage());
				return false;
			}
		}
		return true;
	}

	private static Controller controller = null;
	private static boolean cpuStarted = false;
	private static boolean memoryStarted = false;
}
