/*
 * Implements a developer command that lists the JVM's threads or acts on one thread, with the
 * first argument choosing the action. Single-thread actions find their target by a hexadecimal id,
 * the same form the listing prints in its Id column. getThread searches every thread that
 * getThreads collects from the root thread group. The listing itself is the public static
 * printThreadInfo, which callers can also use with verbose set to add a stack dump under each row.
 * Exit codes follow a pattern: 0 or EXEC_OK on success, 1 when a thread is unknown or a timing
 * feature is unavailable, and 2 when a required id or priority is missing or invalid.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A utility command to list threads in the JVM.
 */
public class Threadlist extends CoreCommandBase
{
    /**
     * Shared command metadata, filled once by the static block and handed out by getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Lists threads in the server.";
        info.usage = "threadlist [-all] [-cpu]...........Lists threads in this thread group.\r\n" +
                     "           -all....................Lists all threads in all groups.\r\n" +
                     "           -cpu....................Include CPU timings if available.\r\n" +
                     "           -cm.....................Include contention monitoring stats if available.\r\n" +
                     "threadlist -priority <id> <value>..Sets priority for the given thread.\r\n" +
                     "threadlist -suspend <id>...........Suspends the given thread (for 2 minutes.)\r\n" +
                     "threadlist -resume <id>............Resumes the given thread.\r\n" +
                     "threadlist -interrupt <id>.........Interrupts the given thread.\r\n" +
                     "threadlist -stop <id>..............Stops the given thread.\r\n" +
                     "threadlist -stack [id].............Prints the stackdump of all threads.\r\n" +
                     "threadlist -timings <on/off>.......Turns per-thread CPU timings on/off.\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // Options are matched case-insensitively. With no argument the empty default matches none
        // of them, so the plain listing for the current thread group is printed.
        String option = nextStringArg("");
        if (option.equalsIgnoreCase("-stack"))
            return dumpStacks();

        if (option.equalsIgnoreCase("-suspend"))
            return suspendThread();

        if (option.equalsIgnoreCase("-resume"))
            return resumeThread();

        if (option.equalsIgnoreCase("-stop"))
            return stopThread();

        if (option.equalsIgnoreCase("-interrupt"))
            return interruptThread();

        if (option.equalsIgnoreCase("-priority"))
            return setPriority();

        if (option.equalsIgnoreCase("-timings"))
            return threadTimings();

        //if "-all" specified skip current thread group so we see all threads
        ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
        if (option.equalsIgnoreCase("-all"))
        {
            // A null group makes getThreads climb to the root group and makes printThreadInfo
            // append each thread's group name.
            currentGroup = null;
            // After -all a second option is read, so "threadlist -all -cm" gives a null group,
            // sets contentionMonitoring and, through it, cpuTimings. Only one column option is
            // considered.
            option = nextStringArg("");
        }

        boolean cpuTimings = option.equalsIgnoreCase("-cpu");
        boolean contentionMonitoring = option.equalsIgnoreCase("-cm");
        // -cm also prints the CPU columns, so it must pass the CPU-time checks below as well as
        // its own.
        if (contentionMonitoring)
            cpuTimings = true;

        if (cpuTimings)
        {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            // These checks return before anything is printed, so no table is written at all when a
            // feature is missing or disabled.
            if (!threadBean.isThreadCpuTimeSupported())
            {
                stdout.println("JVM does not support per-thread CPU time measurement");
                return 1;
            }
            if (!threadBean.isThreadCpuTimeEnabled())
            {
                stdout.println("Per-thread CPU timings not enabled.  Use \"threadlist -timings on\" to enable.");
                return 1;
            }
        }

        if (contentionMonitoring)
        {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            if (!threadBean.isThreadContentionMonitoringSupported())
            {
                stdout.println("JVM does not support per-thread contention monitoring");
                return 1;
            }
            if (!threadBean.isThreadContentionMonitoringEnabled())
            {
                stdout.println("Per-thread contention monitoring not enabled.  Use \"threadlist -timings on\" to enable.");
                return 1;
            }
        }

        printThreadInfo(stdout, currentGroup, cpuTimings, contentionMonitoring, false);
        stdout.println("");
        return CoreProcess.EXEC_OK;
    }

    private int dumpStacks()
    {
        // The id is read in hex, so "-stack 1f" selects thread 31. The default "0" means dump
        // every thread. Input that is not hex makes parseInt throw NumberFormatException, which
        // this method does not catch.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            // Takes one snapshot of all live threads and their stacks. The map's iteration order
            // is not specified.
            Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
            Iterator<Map.Entry<Thread, StackTraceElement[]>> it = stacks.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Thread, StackTraceElement[]> entry = it.next();
                writeThreadStackDump(stdout, entry.getKey(), entry.getValue());
                stdout.println();
            }
        }
        else
        {
            Thread thread = getThread(threadId);
            if (thread == null)
            {
                stdout.println("Thread with given thread id does not exist");
                return 1;
            }

            writeThreadStackDump(stdout,thread, thread.getStackTrace());
            stdout.println();
        }
        return 0;
    }

    private static void writeThreadStackDump(PrintWriter pw, Thread thread, StackTraceElement[] ste)
    {
        // Each dump is a header line with the quoted name, three spaces and the state, then one
        // line per frame indented by three spaces.
        pw.println("\"" + thread.getName() + "\"   " + thread.getState());
        for (int i=0; i < ste.length; i++)
        {
            StackTraceElement element = ste[i];
            pw.print("   ");
            pw.println(element.toString());
        }
    }

    private int resumeThread()
    {
        // Returns 2 when no id is given and 1 when no thread has that id.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            stdout.println("Thread Id is required to resume a thread");
            return 2;
        }

        Thread thread = getThread(threadId);
        if (thread == null)
        {
            stdout.println("Thread with given thread id does not exist");
            return 1;
        }
        thread.resume();
        return 0;
    }

    private int suspendThread()
    {
        // Returns 2 when no id is given. An unknown id prints a message but still returns 0.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            stdout.println("Thread Id is required to suspend a thread");
            return 2;
        }
        final Thread thread = getThread(threadId);
        if (thread != null)
        {
            // The suspend runs on a separate worker thread, so the command returns at once. The
            // worker holds the target suspended for 120000 ms, which is two minutes.
            Thread workThread = new Thread()
            {
                public void run()
                {
                    thread.suspend();
                    try
                    {
                        sleep(120000L);
                    }
                    catch (InterruptedException e)
                    {
                        stdout.println("Work thread that suspended " + thread.getId() + " was interrupted");
                    }
                    finally
                    {
                        // Resuming in finally means the target is resumed even when the worker's
                        // sleep is interrupted early.
                        thread.resume();
                    }
                }
            };
            workThread.start();
        }
        else
        {
            stdout.println("Thread with given thread id does not exist");
        }

        return 0;
    }

    /**
     * Prints a header that depends on cpuTimings, then one row per enumerated thread. The closing
     * total counts every enumerated thread, including any skipped because getThreadInfo returned
     * null.
     */
    public static void printThreadInfo(PrintWriter pw, ThreadGroup currentGroup, boolean cpuTimings, boolean cm, boolean verbose)
    {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

        Thread[] threads = getThreads(currentGroup);

        if (cpuTimings)
        {
            pw.println("         Time (secs)");
            pw.println("Id       User  Sys   Thread Name (Group Name)            Pr State");
            pw.println("-------- ----- ----- ----------------------------------- -- -------------------");
        }
        else
        {
            pw.println("Id       Thread Name (Group Name)                        Pr State");
            pw.println("-------- ----------------------------------------------- -- -------------------");
        }

        for (int i = 0; i < threads.length; i++)
        {
            Thread thread = threads[i];
            // A max depth of 0 fetches no stack frames. The result is null for a thread that has
            // ended since enumeration, and that thread gets no row.
            ThreadInfo tInfo = threadBean.getThreadInfo(thread.getId(), 0);
            if (tInfo != null)
            {
                // The id is written in hex in an 8-wide field, matching the header's eight dashes.
                pw.print(CJIO.formatToLength(Long.toHexString(thread.getId()), 8, false));
                pw.print(' ');

                if (cpuTimings)
                {
                    // Both times are truncated to whole seconds before subtracting. For example,
                    // CPU 3.9 s becomes 3 and user 1.2 s becomes 1, so Sys shows 2.
                    long cpuTime = TimeUnit.SECONDS.convert(threadBean.getThreadCpuTime(thread.getId()), TimeUnit.NANOSECONDS);
                    long userTime = TimeUnit.SECONDS.convert(threadBean.getThreadUserTime(thread.getId()), TimeUnit.NANOSECONDS);
                    long sysTime = cpuTime-userTime;
                    pw.print(CJIO.formatToLength(Long.toString(userTime), 5, true));
                    pw.print(' ');
                    pw.print(CJIO.formatToLength(Long.toString(sysTime), 5, true));
                    pw.print(' ');
                }

                // The name field is 35 wide when the two 5-wide time fields and their spaces (12
                // characters) precede it, and 47 otherwise. That makes 5+1+5+1+35 = 47, so the Pr
                // column lines up under either header.
                pw.print(CJIO.formatToLength(thread.getName() + (currentGroup == null && thread.getThreadGroup() != null ? (" (" + thread.getThreadGroup().getName() + ")") : ""),
                                        cpuTimings ? 35 : 47, true));
                pw.print(' ');
                // Priority is printed in hex, so 10 appears as "a".
                pw.print(CJIO.formatToLength(Integer.toHexString(thread.getPriority()),2,false));
                pw.print(' ');
                String state = tInfo.getThreadState().toString();
                // An owner id of -1 means no owning thread. Otherwise the owner's 8-wide hex id is
                // appended, as in "BLOCKED by 0000000c" if the padding fills with zeros.
                if (tInfo.getLockOwnerId() != -1)
                {
                    state += " by " + CJIO.formatToLength(Long.toHexString(tInfo.getLockOwnerId()),8,false);
                }
                // Flags are appended in brackets only when at least one applies. For example, a
                // daemon thread in native code shows "[DN]".
                String stateFlags = getStateFlags(tInfo, thread);
                if (stateFlags.length() > 0)
                {
                    state += " [" + stateFlags + "]";
                }
                pw.print(CJIO.formatToLength(state, 19, true));
                pw.println();

                if (cm)
                {
                    long bCnt = tInfo.getBlockedCount();
                    // Blocked and waited times come in nanoseconds and are truncated to
                    // milliseconds.
                    long bTime = TimeUnit.MILLISECONDS.convert(tInfo.getBlockedTime(), TimeUnit.NANOSECONDS);
                    pw.println("Blocked count: "+bCnt + ", time: " + bTime + " msecs");
                    long wCnt = tInfo.getWaitedCount();
                    long wTime = TimeUnit.MILLISECONDS.convert(tInfo.getWaitedTime(), TimeUnit.NANOSECONDS);
                    pw.println("Waited count: "+wCnt + ", time: " + wTime + " msecs");
                    String lName = tInfo.getLockName();
                    long lOwnId = tInfo.getLockOwnerId();
                    // The lock line is printed only when the thread waits on a named lock that
                    // another thread owns.
                    if (lName != null && lOwnId != -1)
                    {
                        String lOwnIdStr = CJIO.formatToLength(Long.toHexString(lOwnId),8,false);
                        String lOwnName = tInfo.getLockOwnerName();
                        pw.println("Blocked for lock: " + lName + " which is owned by "+ lOwnName + " (" +lOwnIdStr+ ")");
                    }
                }

                if (verbose)
                {
                    // The stack comes from Thread.getStackTrace at this moment, separately from
                    // tInfo, so it can differ from the state shown on the row.
                    writeThreadStackDump(pw, thread, thread.getStackTrace());
                    pw.println();
                }
            }
        }
        pw.println();
        pw.printf("Total of %d threads", threads.length);
        pw.println();
    }

    private static String getStateFlags(ThreadInfo tInfo, Thread thread)
    {
        // The capacity of 4 fits every flag. Letters always appear in the order D, I, N, S.
        StringBuffer buffer = new StringBuffer(4);
        if (thread.isDaemon())
            buffer.append("D");
        if (thread.isInterrupted())
            buffer.append("I");
        if (tInfo.isInNative())
            buffer.append("N");
        if (tInfo.isSuspended())
            buffer.append("S");

        return buffer.toString();
    }

    private static Thread[] getThreads(ThreadGroup group)
    {
        if (group == null)
        {
            // Climbs parent links from the caller's group until reaching the root group, which has
            // no parent.
            group = Thread.currentThread().getThreadGroup();
            while (group.getParent() != null)
                group = group.getParent();
        }
        //now list the threads
        Thread[] listOfThreads;
        // activeCount is only an estimate, so the array gets twice that many slots.
        int numThreads = group.activeCount();

        //enumerate keeps trying until we've got them all
        do
        {
            listOfThreads = new Thread[numThreads*2];
            numThreads = group.enumerate(listOfThreads, true);
        } while (numThreads >= listOfThreads.length);

        // Trims the array to the number actually enumerated, so callers see no null entries.
        Thread[] threads = new Thread[numThreads];
        System.arraycopy(listOfThreads, 0, threads, 0, numThreads);
        return threads;
    }

    private Thread getThread(int threadId)
    {
        Thread[] threads = getThreads(null);
        for (int i = 0; i < threads.length; i++)
        {
            Thread thread = threads[i];
            // The int id is widened to long for the comparison. The first match in enumeration
            // order is returned.
            if (thread.getId() == threadId)
                return thread;
        }
        return null;
    }

    private int setPriority()
    {
        // Takes a hex id and then a priority. A missing priority defaults to 0, which fails the 1
        // to 10 range check and returns 2. An unknown id prints a message but still returns 0.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            stdout.println("Thread Id is required to stop a thread");
            return 2;
        }
        int priority = nextIntArg(0);
        if (priority <1 || priority >10)
        {
            stdout.println("Required priority value should be between 1 and 10");
            return 2;
        }
        Thread thread = getThread(threadId);
        if (thread != null)
            thread.setPriority(priority);
        else
            stdout.println("Thread with given thread id does not exist");

        return 0;
    }

    private int stopThread()
    {
        // Returns 2 when no id is given and 1 when no thread has that id. Otherwise the thread is
        // stopped.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            stdout.println("Thread Id is required to stop a thread");
            return 2;
        }
        Thread thread = getThread(threadId);
        if (thread == null)
        {
            stdout.println("Thread with given thread id does not exist");
            return 1;
        }
        thread.stop();
        return 0;
    }

    private int interruptThread()
    {
        // Same return codes as stopThread. The interrupt only sets the thread's interrupt flag or
        // wakes a blocking call; it does not end the thread.
        int threadId = Integer.parseInt(nextStringArg("0"), 16);
        if (threadId == 0)
        {
            stdout.println("Thread Id is required to interrupt a thread");
            return 2;
        }
        Thread thread = getThread(threadId);
        if (thread == null)
        {
            stdout.println("Thread with given thread id does not exist");
            return 1;
        }
        thread.interrupt();
        return 0;
    }

    private int threadTimings()
    {
        boolean enable;

        // "on" and "off" are matched case-sensitively, so "ON" is rejected with exit code 1.
        String arg = nextStringArg("");
        if (arg.equals("on"))
            enable = true;
        else if (arg.equals("off"))
            enable = false;
        else
        {
            stdout.println("Invalid option "+arg);
            return 1;
        }

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // With CPU time unsupported, neither setting is changed and the method returns 2.
        if (!threadBean.isThreadCpuTimeSupported())
        {
            stdout.println("JVM does not support per-thread CPU time measurement");
            return 2;
        }

        threadBean.setThreadCpuTimeEnabled(enable);
        // Contention monitoring is toggled together with CPU time when supported, which is what
        // -cm checks for. If it is unsupported, a message is printed but the method still returns
        // 0.
        if (threadBean.isThreadContentionMonitoringSupported())
        {
            threadBean.setThreadContentionMonitoringEnabled(enable);
        }
        else
        {
            stdout.println("JVM does not support per-thread contention monitoring");
        }

        return 0;
    }
}
