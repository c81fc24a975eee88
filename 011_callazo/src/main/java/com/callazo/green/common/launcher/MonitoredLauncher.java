package com.callazo.green.common.launcher;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;
import com.callazo.launcher.Configuration;
import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.BindException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Allows the launching and monitoring of one or more applications.
 * Launches the application described by a launcher control file in a separate process.
 * If the appliation is terminated abnormally, collects as much useful diagnostic information as possible
 * from the terminating process.
 */
public class MonitoredLauncher
{
    /**
     * Keys under this prefix are read first; the "cjgreen.app." prefix is only a fallback when
     * this one yields an empty configuration.
     */
    private static final String MONITOREDAPP_PROP_START = "cjgreen.monitoredapp.";

    private static final String APP_PROP_START = "cjgreen.app.";
    private static FileLogger crashLog;
    private static FileLogger launcherLog;

    /**
     * Exit codes the launched application returns. Any other code is treated as a crash, which is
     * logged and may lead to an automatic restart.
     */
    public static final int EXIT_NORMAL = 100;
    public static final int EXIT_PROBLEM = 101;
    public static final int EXIT_RESTART = 102;

    /**
     * Milliseconds, taken from the "autorestart" key in seconds; 0 or less disables automatic
     * restart.
     */
    private int autoRestartInterval = 0;
    /**
     * A negative port means no core transport thread is started for the launched process.
     */
    private int transportPort = -1;
    private LockOverride overrideLocks = LockOverride.NO;     // never!

    public static void main(String[] args)
    {
        new MonitoredLauncher().executeMain(args);
    }

    /**
     * Returns true only when the launched application asked to be restarted. A first argument that
     * names a known command runs that command instead of launching.
     */
    public boolean executeMain(String[] args)
    {
        Map<String, CommandTask> commandMap = new HashMap<String, CommandTask>();
        commandMap.put("stopservice", new TransportMessageCommandTask(new TransportMessageCoreStop(), "shutdown"));
        commandMap.put("waitforstarted", new TransportMessageCommandTask(new TransportMessageCoreStart(), "wait for start"));
        commandMap.put("restartcomm", new TransportMessageCommandTask(new TransportMessageCommRestart(), "restart field comm"));
        commandMap.put("uploadtrends", new TransportMessageCommandTask(new TransportMessageUploadTrends(), "upload all trends"));
        commandMap.put("updateproduct", new UpdateProductCommandTask());

        // An unknown or missing command word falls through to a normal launch, and the full args
        // are passed on to the application.
        CommandTask command = args.length > 0 ? commandMap.get(args[0]) : null;
        if(command == null)
        {
            try {
                return run(args, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        else
        {
            return command.execute(args);
        }
    }

    private static String getProductName(Properties props)
    {
        return props.getProperty(MONITOREDAPP_PROP_START + "name", "");
    }

    /**
     * Falls back to the older prefix when nothing is found under the monitored-app prefix.
     */
    public static Configuration loadConfiguration() throws IOException
    {
        LauncherBuilder builder = new LauncherBuilder(findPropertiesFile());
        Configuration configuration = builder.loadConfiguration(MONITOREDAPP_PROP_START);
        if(configuration.isEmpty())
            configuration = builder.loadConfiguration(APP_PROP_START);
        return configuration;
    }

    public static void saveConfiguration(Configuration config) throws IOException
    {
        LauncherBuilder builder = new LauncherBuilder(findPropertiesFile());
        builder.saveConfiguration(config);
    }

    /**
     * Launches the application specified by properties file and then monitors it.
     *
     * @param args optional command-line arguments to pass to the application; this parameter can be empty, mayn <b>not</b> be null
     * @param stateObserver a CJObserver that gets notified when the available appliaction state
     *                      becomes available
     */
    public boolean run(String[] args, CJObserver stateObserver) throws Exception
    {
        // The properties file is re-read on each pass, so configuration changes take effect on an
        // automatic restart.
        boolean restarting = false;
        while(true)
        {
            LauncherBuilder builder = new LauncherBuilder(findPropertiesFile());
            Launcher launcher = builder.createLauncher(MONITOREDAPP_PROP_START);
            launcher.addArguments(args);

            readLauncherConfigurations(launcher);

            // Create stores for stderr-obtained log, for any JVM crash info found in the application's runtime log.  At shutdown,
            // we store the crashFilter retrieved log in our own log.
            MessageBuffers.CrashFilter msgStorage = new MessageBuffers.CrashFilter( );
            long startTime = System.currentTimeMillis();
            // Blocks until the launched process exits.
            int coreExitCode = launch(launcher, msgStorage, restarting, stateObserver);
            long exitTime = System.currentTimeMillis();

            if(coreExitCode == EXIT_RESTART)
            {
                return true; //Requested restart
            }
            else if (coreExitCode == EXIT_NORMAL || coreExitCode == EXIT_PROBLEM)
            {
                return false; // Do not restart
            }

            // Only crash exit codes get this far, so a later pass has to be a restart.
            restarting = true;      // if we get back here, it's safe to assume that we are restarting

            String header = constructHeaderString(new Date(), coreExitCode, args);
            writeInfoToCrashLog(header, msgStorage, getJvmCrashLogFile());

            // Restarting is allowed only if the process ran longer than the interval. With
            // autorestart=30, a crash after 20 s stops the loop, while a crash after 45 s
            // relaunches it. This stops a process that keeps failing at startup from looping
            // forever.
            if (autoRestartInterval <= 0 || exitTime - startTime <= autoRestartInterval)
            {
                break;
            }
        }
        return false;
    }

    private int launch(Launcher launcher, MessageBuffers.CrashFilter msgStorage, boolean restarting, CJObserver stateObserver) throws Exception
    {
        CoreTransportThread coreTransportThread = null;
        // A bind or I/O failure is logged and the launch goes ahead without a transport thread, so
        // the port VM arg is then left out.
        if (transportPort >= 0)
        {
            try
            {
                coreTransportThread = new CoreTransportThread(transportPort, stateObserver);
                coreTransportThread.start();
            }
            catch(BindException e)
            {
                logError("Error creating core transport thread on port " + transportPort, e);
            }
            catch(IOException e)
            {
                MonitoredLauncher.logError("Error creating service socket: ", e);
            }
        }

        if (overrideLocks == LockOverride.ALWAYS || (restarting && overrideLocks == LockOverride.ON_RESTART))
            launcher.addVmArg("-Doverride.db.lock");

        if (coreTransportThread != null)
            launcher.addVmArg("-Dlauncher.transport.port=" + coreTransportThread.getPort());

        // Sends any JVM fatal error report to a known file, so it can be copied into the crash log
        // after a crash.
        launcher.addVmArg("-XX:ErrorFile=" + getJvmCrashLogFile());

        try {
            LaunchedProcess launched = launcher.launchProcess(msgStorage, msgStorage);
            // The out-of-memory kill is set up only when auto-restart is on, so that a process
            // hung on OOM ends with a crash code and gets restarted.
            if(autoRestartInterval > 0)
                msgStorage.setDestroyProcessOnOutOfMemory(launched.getProcess());
            return launched.waitFor();
        } finally {
            // Stops the server socket even when waitFor throws, so the port is free for the next
            // pass.
            if(coreTransportThread != null)
                coreTransportThread.stopThread();
        }
    }

    /**
     * Returns null when the system property is not set.
     */
    private static File findPropertiesFile()
    {
        final String filePath = System.getProperty("cjgreen.properties.file.path");
        if (filePath != null)
            return new File(filePath);

        return null;
    }

    private void readLauncherConfigurations(Launcher launcher)
    {
        Configuration config = launcher.getConfiguration();
        // Throws NumberFormatException on a value that is not an integer. The value is scaled from
        // seconds to milliseconds, so 30 becomes 30000.
        autoRestartInterval = Integer.parseInt(config.getValue("autorestart", "0")) * 1000;
        overrideLocks = LockOverride.parse(config.getValue("overridelocks", "no"));
        transportPort = Integer.parseInt(config.getValue("transportPort", "-1"));
    }

    /**
     * Blocks until the given process completes, pumping any messages in the error and output
     * streams into the supplied string buffers.
     *
     * @param proc process to block
     * @param stdoutMessages stdout messages (may be null) buffer to store messages generated by the process so that they can be seen by the caller.
     * @param stderrMessages stderr messages (may be null).  See associated stdoutMessages for details.
     * @return returns the exit code of the process once it is terminated
     * @throws InterruptedException if interrupted while waiting for the process
     */
    public static int pumpProcessAndBlock(Process proc, StringBuffer stdoutMessages, StringBuffer stderrMessages) throws InterruptedException
    {
        com.callazo.launcher.MessageBuffer stdout = stdoutMessages == null ? null : new MessageBuffers.StringMessage(stdoutMessages);
        com.callazo.launcher.MessageBuffer stderr = stderrMessages == null ? null : new MessageBuffers.StringMessage(stderrMessages);

        LaunchedProcess launcher = new LaunchedProcess(proc, null, stdout, stderr);
        return launcher.waitFor();
    }

    /**
     * Creates a new java process with a separate, fresh classloader.
     *
     * @param classAndArgs main class and its arguments. This is tokenized, hence it may include spaces in single quotes.
     * @param vmArgs additional VM args to pass into the new process.  This is also tokenized, hence it may include spaces in single quotes
     * @param stdoutMessages stdout messages (may be null) buffer to store messages generated by the process so that they can be seen by the caller.
     * @param stderrMessages stderr messages (may be null).  See associated stdoutMessages for details.
     *
     * @return exit code returned by the spawned task when it exits.
     *
     * @throws LaunchException errors launching the process
     */
    public static int spawnVM(String classAndArgs, String vmArgs, StringBuffer stdoutMessages, StringBuffer stderrMessages) throws LaunchException, InterruptedException
    {
        return execVM("java", classAndArgs, vmArgs, System.getProperty("java.class.path"), stdoutMessages, stderrMessages);
    }

    /**
     * Prefers "<name>.launch" and falls back to "<name>-dev.launch" only when the first is
     * missing. If neither exists, the missing non-dev file is returned.
     */
    private static File getSpawnLaunchFile(final String spawnName)
    {
        File spawnLaunchFile = new File(CJProduct.getLaunchersDir(), spawnName + ".launch");
        if (!spawnLaunchFile.exists())
        {
            File spawnDevLaunchFile = new File(CJProduct.getLaunchersDir(), spawnName + "-dev.launch");
            if (spawnDevLaunchFile.exists())
                return spawnDevLaunchFile;
        }
        return spawnLaunchFile;
    }

    public static Process spawnVMNonBlocking(final String spawnName, final String args, FileLogger log) throws LaunchException, IOException
    {
        File spawnLaunchFile = getSpawnLaunchFile(spawnName);

        LauncherBuilder builder = new LauncherBuilder(spawnLaunchFile);
        Launcher launcher = builder.createLauncher(MONITOREDAPP_PROP_START);
        List<String> arguments = LauncherBuilder.getTokenizedValues(args);

        for(String argument : arguments)
            launcher.addArgument(argument);

        com.callazo.launcher.MessageBuffer buffer = new MessageBuffers.Logged(log);

        return launcher.launchProcess(buffer, buffer).getProcess();
    }

    /**
     * Spawns a new java process with a separate, fresh classloader. The provided Jar is the main jar, and therefore may not
     * have and Manifest entries for 'Class-Path' or 'add-dependency'.
     *
     * @param vmName the name of the virtual machine.
     * @param jar path to main jar file (will NOT be parsed for additional classpath entries)
     * @param vmArgs additional VM args to pass into the new process.  This is also tokenized, hence it may include spaces in single quotes
     * @param stdoutMessages stdout messages (may be null) buffer to store messages generated by the process so that they can be seen by the caller.
     * @param stderrMessages stderr messages (may be null).  See associated stdoutMessages for details.
     *
     * @return exit code returned by the spawned task when it exits.
     *
     * @throws LaunchException errors launching the process
     * @throws InterruptedException errors waiting for the spawned process to terminate
     */
    public static int execVMForJar(String vmName, String jar, String vmArgs, StringBuffer stdoutMessages, StringBuffer stderrMessages) throws LaunchException, InterruptedException
    {
        Launcher launcher = new Launcher();
        launcher.setLaunchNewProcess(true);
        launcher.setProcessName(vmName);
        launcher.setArguments(LauncherBuilder.getTokenizedValues(vmArgs));
        launcher.setMainJar(jar);
        LaunchedProcess launched = launcher.launchProcess(new MessageBuffers.StringMessage(stdoutMessages), new MessageBuffers.StringMessage(stderrMessages));
        return launched.waitFor();
    }

    /**
     * Creates a new java process with the provided classpath
     *
     * @param vmName the name of the virtual machine.
     * @param classAndArgs main class and its arguments. This is tokenized, hence it may include spaces in single quotes.
     * @param vmArgs additional VM args to pass into the new process.  This is also tokenized, hence it may include spaces in single quotes
     * @param classPath the classpath that the VM should use.
     * @param stdoutMessages stdout messages (may be null) buffer to store messages generated by the process so that they can be seen by the caller.
     * @param stderrMessages stderr messages (may be null).  See associated stdoutMessages for details.
     *
     * @return exit code returned by the spawned task when it exits.
     *
     * @throws LaunchException errors launching the process
     * @throws InterruptedException errors waiting for the spawned process to terminate
     */
    public static int execVM(String vmName, String classAndArgs, String vmArgs, String classPath, StringBuffer stdoutMessages, StringBuffer stderrMessages) throws LaunchException, InterruptedException
    {
        Launcher launcher = new Launcher();
        launcher.setLaunchNewProcess(true);
        launcher.setProcessName(vmName);
        launcher.setVmArgs(LauncherBuilder.getTokenizedValues(vmArgs));
        launcher.setClassPath(LauncherBuilder.getTokenizedValues(classPath));

        List<String> arguments = LauncherBuilder.getTokenizedValues(classAndArgs);

        // Throws if classAndArgs tokenizes to nothing. The first token is the main class and the
        // rest are program arguments.
        launcher.setMainClass(arguments.get(0));
        for(int i = 1; i < arguments.size(); i++)
            launcher.addArgument(arguments.get(i));

        LaunchedProcess launched = launcher.launchProcess(new MessageBuffers.StringMessage(stdoutMessages), new MessageBuffers.StringMessage(stderrMessages));

        return launched.waitFor();
    }

    /**
     * Checks to see if a spawned VM is running
     *
     * @param childProcess the spawned process to check (may be null)
     * @return true if child process exists and it running and false otherwise
     */
    public static  boolean isSpawnedVMStillRunning(Process childProcess) {
    	// exitValue throws IllegalThreadStateException while the process is still alive, so that
    	// exception is the "running" signal.
    	if (childProcess != null) {
	        try {
	    		childProcess.exitValue();
	    	} catch (IllegalThreadStateException e) {
	    		return true;
	    	}
    	}
    	return false;
    }

    /**
     * Crashlog to stuff we write crash information into.
     */
    private File getJvmCrashLogFile()
    {
        return new File(CJProduct.getLogsDir(), "jvm_crash.log");
    }

    /*****************
     * Core Interaction
     *****************/

    /**
     * The clients read the same "transportPort" setting the listener uses; 8282 when it is unset.
     */
    static final int getCoreTransportPort()
    {
        try
        {
            return Integer.parseInt(loadConfiguration().getValue("transportPort", "8282"));
        }
        catch(IOException e)
        {
            return 8282;
        }
    }

    /**
     * Accepts one connection per message. The first message on each connection picks its handler,
     * and the handlers may keep the connection open for a later reply.
     */
    public class CoreTransportThread extends Thread
    {
        private final TransportServer transportServer;
        private Map<String, TransportMessage> messageHandlers = new HashMap<String, TransportMessage>();
        private TransportMessageCoreStop stopMessage;
        CJObserver observer;

        CoreTransportThread(int port, CJObserver observer) throws IOException
        {
            transportServer = new TransportServer(port);
            this.observer = observer;

            // Each constructor registers itself in messageHandlers under the message names it
            // handles.
            new TransportMessageCoreStart(messageHandlers);
            stopMessage = new TransportMessageCoreStop(messageHandlers);
            new TransportMessageWindowsService(messageHandlers);
            new TransportMessageCommRestart(messageHandlers);
            new TransportMessageUploadTrends(messageHandlers);
        }

        @Override
        public void run()
        {
            try
            {
                for(;;)
                {
                    Transport t = transportServer.accept();
                    // A null accept is taken as the server having been closed, so any client
                    // waiting on shutdown is answered before the loop ends.
                    if(t == null)
                    {
                        stopMessage.sendStopped();
                        break;
                    }

                    // Can return null if the socket was closed during the read. A null message key
                    // finds no handler and is logged as an invalid command.
                    String msg = t.readMessage();

                    try{
                        TransportMessage handler = messageHandlers.get(msg);

                        if(handler != null)
                        {
                            handler.handleMessage(msg, t);

                            if(observer != null)
                            {
                                try{
                                    observer.cjObservableValueChanged(new CJObservableValueImpl<TransportMessage>(handler));
                                }
                                catch(Throwable e){
                                    //We don't want this failing to end the run loop.
                                    //All sorts of things could go wrong in the observer and they probably don't display them to the user.
                                }
                            }
                        }
                        else
                            logError("Port received " +  msg + ": invalid command.");
                    } catch (Exception e)
                    {
                        logError("Error processing message \"" + msg + "\".  Reason: ", e);
                    }
                }
            }
            catch(IOException e)
            {
                logError("Error reading from core socket stream: ", e);
            }
        }

        public void stopThread()
        {
            // Closing the server ends run(). The static shared transports are closed as well, so
            // the next launch starts with no core connection.
            transportServer.close();
            TransportMessage.close();
        }

        public int getPort()
        {
            return transportServer.getPort();
        }
    }



    /**
     * ***************************
     * Logging and other utility functions
     * ***************************
     */

    /**
     * Construct a header string for the beginning of a crash file section.
     *
     * @return the header line naming the crash time, return code and arguments
     */
    private static String constructHeaderString(Date crashTime, int retCode, String[] args)
    {
        StringBuffer headerBuf = new StringBuffer();

        headerBuf.append(crashTime.toString());
        headerBuf.append(": crashed with return code ");
        headerBuf.append(retCode);
        headerBuf.append(" running under args \"");
        // Args are joined with commas and no trailing comma, so {"a","b"} gives "a,b".
        for (int i = 0; i < args.length; i++)
        {
            headerBuf.append(args[i]);
            if (i != args.length - 1)
                headerBuf.append(',');
        }
        headerBuf.append("\"");

        return headerBuf.toString();
    }

    // Given a MessageBuffer that went to the running process's stderr (and also was stored internally by the running process's
    // JVM), write to the crash log so that sysop's can see the info later if it gets worse and needs to be analyzed.

    private static void writeInfoToCrashLog(String header, MessageBuffers.CrashFilter msg, File jvmCrashLog)
    {
        try
        {
            if (crashLog == null)
                crashLog = FileLogger.getLogger(FileLogger.CRASH);
            crashLog.println(header);
            msg.writeBuffer(crashLog); // Write the stderr messages that we captured when the app crashed to the crash log.

            // If the JVM actually wrote a crash log for us, inject it here.
            if (jvmCrashLog.exists())
            {
                Reader reader = null;
                try
                {
                    reader = new BufferedReader(new FileReader(jvmCrashLog));
                    crashLog.println();
                    crashLog.println("****************** CONTENTS OF JVM CRASH LOG ******************");
                    crashLog.println();
                    FileHelper.streamCopy(reader, crashLog);
                }
                finally
                {
                    // The JVM report is deleted after it is copied, so the next crash never picks
                    // up a stale report.
                    FileHelper.closeQuiet(reader);
                    //noinspection ResultOfMethodCallIgnored
                    jvmCrashLog.delete();
                }
            }

            crashLog.println();
            crashLog.flush();
        }
        catch (Exception e)
        {
            // do nothing if we can't write info to the crash log...
        }
    }

    /**
     * Writes the given error message to both stderr and to the log file to allow for future inspection
     *
     * @param msg error message to write to the log file
     */
    public static void logError(String msg)
    {
        logError(msg, null);
    }

    /**
     * Writes the given error message and any associated stack trace to both stderr and to the log file to allow
     * for future inspection.
     *
     * @param msg error message to write to the log file
     * @param t   exception containing stack trace to write to the log file
     */
    public static void logError(String msg, Throwable t)
    {
        // Errors always reach stderr, even if the log file cannot be opened or written.
        Date logDate = new Date();
        try
        {
            if (launcherLog == null)
                launcherLog = FileLogger.getLogger(FileLogger.LAUNCHER);
            launcherLog.print(logDate.toString());
            launcherLog.print(" ");
            launcherLog.println(msg);
            if (t != null)
                t.printStackTrace(new PrintWriter(launcherLog));
            launcherLog.flush();
        }
        catch (IOException e)
        {
            System.err.println("Could not write to log file: " + e.getMessage());
        }
        System.err.print(logDate);
        System.err.print(' ');
        System.err.println(msg);
        if (t != null)
            t.printStackTrace(System.err);
    }
}
