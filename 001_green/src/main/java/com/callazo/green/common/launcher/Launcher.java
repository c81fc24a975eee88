package com.callazo.green.common.launcher;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.UpdateFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Launcher
{
    private static FileLogger crashLog;
    private static FileLogger launcherLog;

    public static final int EXIT_NORMAL = 100;
    public static final int EXIT_PROBLEM = 101;
    public static final int EXIT_RESTART = 102;

    public static final String TRANSPORT_CORE_STARTED = "cj_corestarted";
    public static final String TRANSPORT_CORE_STOPPING = "cj_corestopping";
    public static final String TRANSPORT_CORE_RESTARTING = "cj_corerestarting";
    public static final String TRANSPORT_CORE_SHUTDOWN = "cj_coreshutdown";
    public static final String TRANSPORT_THREAD_DUMP = "cj_threaddump";
    public static final String TRANSPORT_CORE_COMM_RESTART = "cj_fieldcommrestart";
    public static final String TRANSPORT_CORE_COMM_RESTARTED = "cj_fieldcommrestarted";
    public static final String TRANSPORT_CORE_COMM_RESTART_FAILED = "cj_fieldcommrestartfailed";


    /**
     * Sent by the "waitforstarted" mode. The reply "OK" comes only once the Core has reported
     * started.
     */
    private static final String TRANSPORT_CORE_WAIT_FOR_START = "cj_corewaitforstart";
    private static final String TRANSPORT_WINDOWS_SERVICE_CONNECT = "cj_winserviceconnect";

    private Process process;
    private int restartInterval;

    private OPump outputPump;
    private OPump errorPump;
    private MessageBuffer.CrashFilter msgStorage;

    public Launcher()
    {
        
    }


    /**
     * Runs the launcher for the launch mode given as the first argument.
     * @param args The arguments passed into the program
     * @return true if the launcher should be restarted, otherwise false
     */

    public boolean executeMain(String[] args)
    {
        if(args.length < 1)
        {
            logError("No LAUNCHMODE given.");
            return false;
        }

        if(args[0].equals("stopservice"))
        {
            try
            {
                // The command modes send one message to the running launcher's transport port and
                // wait for the reply. Any reply other than "OK" is logged.
                final String response = TransportConnector.sendMessageAndWait(
                        TRANSPORT_CORE_SHUTDOWN, getCoreTransportPort(loadLaunchConfig()));
                if(!response.equals("OK"))
                    logError("Unexpected response to a \"shutdown\" message: " + response);
            }
            catch(IOException e)
            {
                logError("Error sending \"shutdown\" message over service socket: ", e);
            }
        }
        else if(args[0].equals("waitforstarted"))
        {
            try
            {
                final String response = TransportConnector.sendMessageAndWait(
                        TRANSPORT_CORE_WAIT_FOR_START, getCoreTransportPort(loadLaunchConfig()));
                if(!response.equals("OK"))
                    logError("Unexpected response to a \"wait for start\" message: " + response);
            }
            catch(IOException e)
            {
                logError("Error sending \"wait for start\" message over service socket: ", e);
            }
        }
        else if(args[0].equals("restartcomm"))
        {
            try
            {
                final String response = TransportConnector.sendMessageAndWait(
                        TRANSPORT_CORE_COMM_RESTART, getCoreTransportPort(loadLaunchConfig()));
                if(!response.equals("OK"))
                    logError("Unexpected response to a \"restart field comm\" message: " + response);
            }
            catch(IOException e)
            {
                logError("Error sending \"restart field comm\" message over service socket: ", e);
            }
        }
        else if(!args[0].equals("updateproduct"))
        {
            try
            {
                if(!Updater.updateProduct(UpdateFile.ProductId.WEBSERVER, Updater.readCoreBuildNumber()))
                {
                    // Reached only when no product update was applied.
                    Updater.applyTzUpdaterIfNeeded();
                    return run(args);
                }
                else
                    return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            // The "updateproduct" mode only updates. It asks for a restart when the update returns
            // true.
            if(Updater.updateProduct(UpdateFile.ProductId.WEBSERVER, Updater.readCoreBuildNumber()))
                return true;
        }
        return false;
    }

    /**
     * Runs the Core for the launch mode in args[0] until it exits with a final code. Returns true
     * only when the Core asks for a restart with EXIT_RESTART. A crash leads to another launch
     * only if autorestart is set and the Core stayed up longer than that interval.
     */
    private boolean run(String[] args) throws Exception
    {
        IPump inputPump = new IPump();
        inputPump.start();

        boolean justCrashed = false;
        while(true)
        {
            long startTime = System.currentTimeMillis();
            int coreExitCode = launchCore(args, justCrashed);
            long exitTime = System.currentTimeMillis();

            // Both pumps must finish before the crash log is written, or msgStorage could still be
            // missing the Core's last output.
            waitForPumpsToStop();

            // restart?
            if(coreExitCode == EXIT_RESTART)
                return true;

            // exit normally?
            else if(coreExitCode == EXIT_NORMAL || coreExitCode == EXIT_PROBLEM)
                return false;

            // the core seems to have crashed, write the latest output it produced
            // to the crash log.

            String header = constructHeaderString(new Date(), coreExitCode, args);
            // A crash is any exit code other than the three EXIT_* values.
            writeInfoToCrashLog(header, msgStorage);

            // try restarting?
            if(restartInterval > 0 && exitTime - startTime > restartInterval)
            {
                // Marks the next launch as a restart, so an overridelocks value of "restart" takes
                // effect.
                justCrashed = true;
                continue;
            }

            break;
        }
        // End of the line...
        return false;
    }

    /**
     * Immediately starts a pair of threads that pump
     * the stdout and stderr streams of a process and
     * write the output to the supplied MessageBuffers.
     * @param proc The process to attach to.
     * @param stdoutMessages The MessageBuffer to supply stdout output to
     * @param stderrMessages The MessageBuffer to supply stderr output to
     */
    public static void pumpProcess(Process proc, MessageBuffer stdoutMessages, MessageBuffer stderrMessages)
    {
        OPump outPump = new OPump(proc, false, stdoutMessages);
        OPump errPump = new OPump(proc, true, stderrMessages);

        outPump.start();
        errPump.start();
    }

    /**
     * Immediately starts a pair of threads that pump
     * the stdout and stderr streams of a process, write
     * the output to the supplied StringBuffers, and block
     * until the process exits. The exit code is returned to
     * the caller once the output pump threads have terminated.
     * @param proc The process to attach to.
     * @param stdoutMessages The StringBuffer to write stdout lines to, or null to discard.
     * @param stderrMessages The StringBuffer to write stderr lines to, or null to discard.
     * @return The exit code of the process
     * @throws InterruptedException If the calling thread is interrupted while waiting for the process to exit.
     */
    public static int pumpProcessAndBlock(Process proc, StringBuffer stdoutMessages, StringBuffer stderrMessages) throws InterruptedException
    {
        // A null buffer still gets a pump, so the stream is drained and echoed but not stored.
        OPump outPump = new OPump(proc, false, stdoutMessages == null? null: new MessageBuffer.StringMessage(stdoutMessages));
        OPump errPump = new OPump(proc, true, stderrMessages == null? null: new MessageBuffer.StringMessage(stderrMessages));

        outPump.start();
        errPump.start();

        // The pumps are joined after waitFor, so the caller sees complete output.
        int exitCode = proc.waitFor();

        outPump.join();
        errPump.join();

        return exitCode;
    }

    /**
     * Spawns a JVM with a specific classfile.  All command line arguments are provided in a single string.
     *
     * This method looks for JVM information in the launchmodes.xml based on the OS it's running under.  For example:
<pre>{@code
<win>
    <spawn vmname="java.exe" vmargs="-Xmx128m" classpath="lib/v6/commons.jar" />
</win>
<lin>
    <spawn vmname="java" vmargs="-Xmx128m" classpath="lib/v6/commons.jar" />
</lin>
<sol>
    <spawn vmname="java" vmargs="-Xmx128m" classpath="lib/v6/commons.jar" />
</sol>
}</pre>
     *
     * @param classAndArgs The name of the class including package as well as any command line arguments.
     * @param optionalVMArgs The full string (if not null) will be used rather than the
     * vmargs in the launchmodes.xml.
     * @param stdoutMessages A StringBuffer to write the JVM's stdout to.
     * @param stderrMessages A StringBuffer to write the JVM's stderr to.
     * @return The exit code of the child JVM
     * @throws IOException If an error occurs.
     * @throws InterruptedException If interrupted while waiting for the VM to exit.
     *
     * @see Launcher#spawnVMNonBlocking(String, String, com.callazo.green.common.FileLogger)
     */
    public static int spawnVM(String classAndArgs, String optionalVMArgs, StringBuffer stdoutMessages, StringBuffer stderrMessages)
            throws IOException, InterruptedException
    {
        // Uses the OS-specific "spawn" element. The OS name is lower-cased to match element names
        // such as "win".
        Document doc = loadLaunchConfig();
        if(doc == null)
            throw new IOException("Cannot find launcher configuration file");

        String os = CJProduct.getOS().toLowerCase();
        Element osElem = doc.getRootElement().getChild(os);
        if(osElem == null)
            throw new IOException("Missing entry for OS \"" + os + "\" in launcher configuration file");

        Element spawnElem = osElem.getChild("spawn");
        if(spawnElem == null)
            throw new IOException("Missing entry for spawn in launcher configuration file");

        String vmName = spawnElem.getAttributeValue("vmname");
        // optionalVMArgs replaces the XML vmargs completely, but the XML classpath is still
        // appended after it.
        String vmArgs = optionalVMArgs == null? spawnElem.getAttributeValue("vmargs", ""): optionalVMArgs;
        String classpath = spawnElem.getAttributeValue("classpath");
        if(classpath != null)
            vmArgs += " -cp " + classpath;

        return execVM(vmName, classAndArgs, vmArgs, stdoutMessages, stderrMessages);
    }

    /**
     * Spawns a JVM with a specific classfile.  Unlike {@link com.callazo.green.common.launcher.Launcher#spawnVM(String, String, StringBuffer, StringBuffer)}
     * this method is non-blocking.  All text written by the launched process is written to the
     * supplied file logger.  This method does not provide the option of sending any additional
     * VM options.
     *
     * To use this method, the following section entry must exist in the launchmodes.xml file
     * based on the OS the launcher is running under.  Additionally, the section name must be
     * the same as the launchTarget parameter.
     * 
<pre>{@code
<win>
    <MyCustomSpawnSection vmname="java.exe" vmargs="-Xmx128m" mainclass="com.callazo.myapp.MyCustomClass" classpath="lib/v6/commons.jar" />
</win>
<lin>
    <MyCustomSpawnSection vmname="java" vmargs="-Xmx128m" mainclass="com.callazo.myapp.MyCustomClass" classpath="lib/v6/commons.jar" />
</lin>
<sol>
    <MyCustomSpawnSection vmname="java" vmargs="-Xmx128m" mainclass="com.callazo.myapp.MyCustomClass" classpath="lib/v6/commons.jar" />
</sol>
}</pre>
     *
     * @param launchTarget The name of the section in the xml file to launch.  This section will contain the
     * JVM information to launch the custom program.
     * @param args Additional program arguments to supply to the main class.
     * @param log The FileLogger to write all text from the final process to
     * @return The non-blocking Process instance that was launched.  This can be used with {@link #isSpawnedVMStillRunning(Process)}
     * to confirm that that launched program is still running rather than crashed.
     * @throws IOException If an I/O error occurs
     */
    public static Process spawnVMNonBlocking(String launchTarget, String args, FileLogger log) throws IOException
    {
        Document doc = loadLaunchConfig();
        if(doc == null)
            throw new IOException("Cannot find launcher configuration file");

        String os = CJProduct.getOS().toLowerCase();
        Element osElem = doc.getRootElement().getChild(os);
        if(osElem == null)
            throw new IOException("Missing entry for OS \"" + os + "\" in launcher configuration file");

        Element spawnElem = osElem.getChild(launchTarget);
        if(spawnElem == null)
            throw new IOException("Missing entry for " + launchTarget + " in launcher configuration file");

        String vmName = spawnElem.getAttributeValue("vmname");
        // vmname is resolved against the running JVM's java.home/bin, not the PATH.
        vmName = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + vmName;

        String vmArgs = spawnElem.getAttributeValue("vmargs", "");
        String classpath = spawnElem.getAttributeValue("classpath");

        if(classpath != null)
            vmArgs += " -cp " + classpath;

        String classAndArgs = spawnElem.getAttributeValue("mainclass", "");
        if(args != null)
            classAndArgs += " " + args;

        // The arguments are split at whitespace, so no argument here may contain spaces. The VM
        // path stays one element.
        Process proc = Runtime.getRuntime().exec(buildVMCommand(vmName, vmArgs + " " + classAndArgs));

        // Both stdout and stderr go to the same logger, so their lines may interleave.
        MessageBuffer buffer = new MessageBuffer.Logged(log);

        pumpProcess(proc, buffer, buffer);

        return proc;
    }

    /**
     * Spawns a JVM with a classfile.  A StringBuffer can be provided
     * to receive the output of the spawned JVM.  The method blocks until
     * the JVM terminates.  The exit code will be returned to the caller.
     * @param vmName The name of the JVM executable in the System.getProperty("java.home")/bin folder.
     * @param classAndArgs The name of the class including package as well as any command line arguments.
     * @param vmArgs Command line VM args
     * @param stdoutMessages  A StringBuffer to write the JVM's stdout to.
     * @param stderrMessages  A StringBuffer to write the JVM's stderr to.
     * @return The exit code of the child JVM
     * @throws IOException If an error occurs.
     * @throws InterruptedException If interrupted while waiting for the VM to exit.
     */
    public static int execVM(String vmName, String classAndArgs, String vmArgs, StringBuffer stdoutMessages, StringBuffer stderrMessages)
            throws IOException, InterruptedException
    {
        // vmArgs and classAndArgs are split at whitespace. vmArgs and classAndArgs must
        // therefore be space-separated tokens without embedded spaces.
        vmName = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + vmName;
        Process proc = Runtime.getRuntime().exec(buildVMCommand(vmName, vmArgs + " " + classAndArgs));

        // Both streams must be drained while the child runs, or a full pipe buffer can block the
        // child. This method requires non-null buffers.
        OPump outPump = new OPump(proc, false, new MessageBuffer.StringMessage(stdoutMessages));
        OPump errPump = new OPump(proc, true, new MessageBuffer.StringMessage(stderrMessages));

        outPump.start();
        errPump.start();

        int exitCode = proc.waitFor();

        // Joining after waitFor guarantees that all output is in the buffers before the exit code
        // is returned.
        outPump.join();
        errPump.join();

        return exitCode;
    }

    /**
     * Returns a flag whether or not a spawned JVM is still running.
     * @param childProcess The Process instance returned from Runtime.exec().
     * @return true if the provided childProcess has been started and is still running.
     */
    public static boolean isSpawnedVMStillRunning(Process childProcess)
    {
        if(childProcess != null)
        {
            try
            {
                // exitValue throws IllegalThreadStateException while the process has not exited,
                // which is read as "still running". A null process counts as not running.
                childProcess.exitValue(); // exception means process is still running
                return false;
            }
            catch(IllegalThreadStateException e)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the core for the given launch mode and waits for it to exit.
     * @param args The command line arguments
     * @param restarting Is the launcher restarting?
     * @return The exit code of the core, or one of the EXIT_* values
     * @throws Exception If the core could not be launched
     */
    private int launchCore(String[] args, boolean restarting) throws Exception
    {
        String currentLaunchMode = args[0];

        // backwards compatibility
        if(currentLaunchMode.startsWith("WIN") || currentLaunchMode.startsWith("LIN") || currentLaunchMode.startsWith("SOL"))
            currentLaunchMode = currentLaunchMode.substring(3);

        Document doc = loadLaunchConfig();

        // make sure the launchmodes.xml file exists
        if(doc == null)
        {
            logError("Configuration file (launchmodes.xml) not found in the product directory.");
            return EXIT_PROBLEM;
        }

        String os = CJProduct.getOS().toLowerCase();
        Element osElem = doc.getRootElement().getChild(os);

        if(osElem == null)
        {
            logError("Configuration file does not contain entry for OS \"" + os + "\"");
            return EXIT_PROBLEM;
        }

        Element modesElem = osElem.getChild("modes");

        // Mode elements are looked up in lower case, so the command line mode is not case
        // sensitive.
        Element launchElem = modesElem.getChild(currentLaunchMode.toLowerCase());

        if(launchElem == null)
        {
            logError("Configuration file does not contain entry for launchmode \"" + currentLaunchMode + "\"");
            return EXIT_PROBLEM;
        }

        // The autorestart value is in seconds and is converted to milliseconds here. A missing
        // attribute gives 0, which turns restarts off.
        restartInterval = 1000 * Integer.parseInt(launchElem.getAttributeValue("autorestart", "0"));

        // Only start the Transport thread in WEBSRV mode
        boolean isWebsrvMode = currentLaunchMode.equalsIgnoreCase("WEBSRV");

        int transportPort = getCoreTransportPort(doc);
        
        CoreTransportThread coreTransportThread = null;
        // Only WEBSRV mode gets a transport server. A bind failure is logged, and the Core is
        // still launched without one.
        if(isWebsrvMode)
        {
            try
            {
                coreTransportThread = new CoreTransportThread(transportPort);
                coreTransportThread.start();
            }
            catch(BindException e)
            {
                logError("Error creating core transport thread on port " + transportPort, e);
            }
            catch(IOException e)
            {
                logError("Error creating service socket: ", e);
            }
        }

        String vmname = launchElem.getAttributeValue("vmname");
        List<String> vmargs = new ArrayList<>();

        String vmargsPart1 = launchElem.getAttributeValue("vmargs");
        if(vmargsPart1 != null)
            parseAndAdd(vmargsPart1, vmargs);

        String overrideLocks = launchElem.getAttributeValue("overridelocks", "no");

        // override the database lock always, or only on a restart, as configured, so that a Core
        // that terminated without releasing its lock does not prevent the next start.
        if(overrideLocks.equals("yes") || (restarting && overrideLocks.equals("restart")))
            vmargs.add("-Doverride.db.lock");

        if(isWebsrvMode)
            vmargs.add("-Dlauncher.transport.port=" + transportPort);

        // main class and its arguments
        List<String> mainCmdList = new ArrayList<>();

        String mainClass = launchElem.getAttributeValue("mainclass");
        mainCmdList.add(mainClass);

        // if the launcher was run with args, use them, otherwise use those from the xml file
        boolean foundRunMode = false;
        // Arguments after the mode that start with "-J" become VM arguments with the prefix
        // removed. For example, "-J-Xmx512m" becomes "-Xmx512m". All other arguments go to the
        // main class.
        for(int i = 1; i < args.length; i++)
        {
            if(args[i].startsWith("-J"))
                vmargs.add(args[i].substring(2));
            else
            {
                foundRunMode = true;
                mainCmdList.add(args[i]);
            }
        }

        // Add classpath, if needed
        // look for the classpath attribute
        String classpath = launchElem.getAttributeValue("classpath");
        if(classpath != null)
        {
            vmargs.add("-cp");
            vmargs.add(classpath);
        }

        // no arguments were passed on the command line, use the xml ones
        if(!foundRunMode)
        {
            String mainArgs = launchElem.getAttributeValue("mainargs");

            if(mainArgs != null)
                parseAndAdd(mainArgs, mainCmdList);
        }

        vmname = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + vmname;

        List<String> fullCmdLine = new ArrayList<>();
        fullCmdLine.add(vmname);
        fullCmdLine.addAll(vmargs);
        fullCmdLine.addAll(mainCmdList);

        System.out.print("CJLauncher exec: ");
        for (String aFullCmdLine : fullCmdLine) {
            System.out.print(aFullCmdLine);
            System.out.print(' ');
        }
        System.out.println();
        
        // The command is passed as an array, so each element stays one argument even if it
        // contains spaces.
        String[] execArgs = fullCmdLine.toArray(new String[fullCmdLine.size()]);
        
        process = Runtime.getRuntime().exec(execArgs);

        // The process is handed to the crash filter only when restarts are enabled.
        msgStorage = new MessageBuffer.CrashFilter(restartInterval <= 0 ? null: process);

        outputPump = new OPump(process, false, msgStorage);
        errorPump = new OPump(process, true, msgStorage);

        outputPump.start();
        errorPump.start();


        try
        {
            int retCode = process.waitFor();

            // exitcodes="ignore" maps any exit code to EXIT_NORMAL, so that mode never writes a
            // crash log and never relaunches.
            if(launchElem.getAttributeValue("exitcodes", "log").equals("ignore"))
                return EXIT_NORMAL;

            return retCode;
        }
        finally {
            // The transport server belongs to this launch only. Each relaunch binds a new one on
            // the same port.
            if(coreTransportThread != null)
                coreTransportThread.stopThread();
        }
    }

    /**
     * Splits at any whitespace. Quoting is not supported, so an argument with spaces becomes
     * several.
     */
    private void parseAndAdd(String s, List<String> list)
    {
        StringTokenizer tok = new StringTokenizer(s);
        while(tok.hasMoreElements())
            list.add(tok.nextToken());
    }

    /**
     * Keeps the VM path as one element and splits the arguments at whitespace.
     */
    private static String[] buildVMCommand(String vmName, String args)
    {
        List<String> cmd = new ArrayList<>();
        cmd.add(vmName);
        StringTokenizer tok = new StringTokenizer(args);
        while(tok.hasMoreTokens())
            cmd.add(tok.nextToken());
        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * Returns 8282 when the transport-port element is missing or is not a number.
     * Integer.parseInt(null) also throws NumberFormatException, so the missing case falls back as
     * well.
     */
    private static int getCoreTransportPort(Document configDoc)
    {
        int transportPort;

        try
        {
            String transportPortStr = configDoc == null ? null : configDoc.getRootElement().getChildTextTrim("transport-port");
            transportPort = Integer.parseInt(transportPortStr);
        }
        catch(NumberFormatException e)
        {
            transportPort = 8282;
        }
        return transportPort;
    }

    /**
     * The system property "launchmodes.xml" can override the path, which is relative to the
     * working directory by default. Returns null both when the file is missing and when parsing
     * fails. Callers treat null as "file not found".
     */
    private static Document loadLaunchConfig()
    {
        // The file is checked before parsing, so a missing file returns null quietly without
        // printing a stack trace.
        File file = new File(System.getProperty("launchmodes.xml", "launchmodes.xml"));
        if(!file.exists())
            return null;

        @SuppressWarnings({ "deprecation" })
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        InputStream is = null;
        
        try
        {
            is = new BufferedInputStream(new FileInputStream(file));

            return builder.build(is);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    // nothing more can be done here
                }
            }
        }
    }

    /**
     * Forwards the launcher's stdin byte by byte to the current Core. The process field is
     * replaced on each relaunch, so input follows the newest Core.
     */
    private class IPump extends Thread
    {
        public void run()
        {
            try
            {
                int i;
                while((i = System.in.read()) != -1)
                {
                    try {
                        OutputStream os = process.getOutputStream();
                        os.write(i);
                        os.flush();
                    } catch (IOException e) {
                        // ignored
                    } catch (NullPointerException e) {
                        // can occur at shutdown.. simply ignore it and continue
                    }
                }
            }
            catch (Throwable e)
            {
                // A closed console handle ends the pump without being logged.
                if(!(e instanceof IOException && "The handle is invalid".equals(e.getMessage())))
                    logError("ipump throwable:", e);
            }
        }
    }

    /**
     * Copies one stream of the child to System.out and, if set, to msgStorage. Stderr is echoed to
     * System.out too. Each byte is cast to a char, so multi-byte characters are not decoded.
     */
    private static class OPump extends Thread
    {
        private Process process;
        private boolean pumpErrors;
        private MessageBuffer msgStorage;

        private OPump(Process process, boolean pumpErrors, MessageBuffer msgStorage)
        {
            this.process = process;
            this.pumpErrors = pumpErrors;
            this.msgStorage = msgStorage;
        }

        public void run()
        {
            InputStream is;

            if(pumpErrors)
                is = process.getErrorStream();
            else
                is = process.getInputStream();
            
            try
            {
                int i;

                // The loop ends when the child closes the stream, which normally happens when it
                // exits.
                while((i = is.read()) != -1)
                {
                    char c = (char) i;
                    System.out.print(c);
                    if(msgStorage!= null)
                        msgStorage.append(c);
                }

            }
            catch (IOException e)
            {
                // end of stream most likely
        
            }
            catch (Throwable e)
            {
                logError((pumpErrors? "e": "o") + "pump throwable:", e);
            }            
        }
    }

    /**
     * Opens the crash logger on first use. Any failure is swallowed, so a crash log problem never
     * stops the launcher.
     */
    private static void writeInfoToCrashLog(String header, MessageBuffer.CrashFilter msg)
    {
        try
        {
            if(crashLog == null)
                crashLog = FileLogger.getLogger("crash");

            crashLog.println(header);

            msg.writeBuffer(crashLog);

            crashLog.println();

            crashLog.flush();
        }
        catch(Exception e)
        {
            // writing the crash log is best effort
        }
    }
    private void waitForPumpsToStop()
    {
        try
        {
            // Interruption skips the joins, and the crash log may then miss trailing output.
            if(errorPump != null)
                errorPump.join();

            if(outputPump != null)
                outputPump.join();
        }
        catch(InterruptedException e)
        {
            // Ignore for now
        }
    }

    private class CoreTransportThread extends Thread
    {
        private final TransportServer transportServer;

        private Transport coreTransport;

        private Transport windowsServiceTransport;

        CoreTransportThread(int port) throws IOException
        {
            this.transportServer = new TransportServer(port);
        }

        @SuppressWarnings("ThrowablePrintedToSystemOut")
		public void run()
        {
            try
            {
                Transport waitForStartup = null;
                Transport waitForShutdown = null;
                Transport waitForCommRestart = null;
                while(true)
                {
                    Transport t = transportServer.accept();
                    // A null from accept is taken to mean the server was closed by stopThread. Any
                    // client still waiting on a shutdown gets "OK" here, because the Core has now
                    // gone.
                    if(t == null)
                    {
                        if(waitForShutdown != null)
                        {
                            waitForShutdown.sendMessage("OK");
                            waitForShutdown.close();
                            waitForShutdown = null;
                        }
                        return;
                    }

                    String msg = t.readMessage();
                    try
                    {
                        // transports that are kept for later use skip the close below
                        if(msg.equals(TRANSPORT_CORE_STARTED))
                        {
                            // Kept open so later shutdown and comm-restart requests can be relayed
                            // to the Core.
                            coreTransport = t;
                            if(waitForStartup != null)
                            {
                                waitForStartup.sendMessage("OK");
                                waitForStartup.close();
                                waitForStartup = null;
                            }
                            if(windowsServiceTransport != null)
                                windowsServiceTransport.sendMessage(TRANSPORT_CORE_STARTED);
                            // Requests parked before the Core reported started are relayed now.
                            if(waitForShutdown != null)
                                coreTransport.sendMessage(TRANSPORT_CORE_SHUTDOWN);
                            if(waitForCommRestart != null)
                                coreTransport.sendMessage(TRANSPORT_CORE_COMM_RESTART);
                            continue;
                        }
                        else if(msg.equals(TRANSPORT_CORE_STOPPING) || msg.equals(TRANSPORT_CORE_RESTARTING))
                        {
                            if(windowsServiceTransport != null)
                                windowsServiceTransport.sendMessage(msg);
                            // Closes the current Core connection; requests then wait for the
                            // Core to report started again.
                            coreTransport.close();
                            coreTransport = null;
                        }
                        else if(msg.equals(TRANSPORT_CORE_SHUTDOWN))
                        {
                            // The requester is answered only once this thread ends, which is
                            // the null accept above.
                            waitForShutdown = t;

                            // If the Core has not reported started yet, the shutdown is sent
                            // when it does.
                            if(coreTransport != null)
                                coreTransport.sendMessage(TRANSPORT_CORE_SHUTDOWN);
                            continue;
                        }
                        else if(msg.equals(TRANSPORT_CORE_WAIT_FOR_START))
                        {
                            // If the Core has not started yet, the requester is parked and
                            // answered "OK" when cj_corestarted arrives. Only one waiter is kept,
                            // so a second one replaces the first.
                            if(coreTransport == null)
                            {
                                waitForStartup = t;
                                continue;
                            }
                            else
                                t.sendMessage("OK");
                        }
                        else if(msg.equals(TRANSPORT_CORE_COMM_RESTART))
                        {
                            // Answered "OK" or "Failed" when the Core reports
                            // cj_fieldcommrestarted or cj_fieldcommrestartfailed.
                            waitForCommRestart = t;

                            // If the Core has not reported started yet, the request is sent
                            // when it does.
                            if(coreTransport != null)
                                coreTransport.sendMessage(TRANSPORT_CORE_COMM_RESTART);
                            continue;
                        }
                        else if(msg.equals(TRANSPORT_CORE_COMM_RESTARTED) || msg.equals(TRANSPORT_CORE_COMM_RESTART_FAILED))
                        {
                            if(waitForCommRestart != null)
                            {
                                waitForCommRestart.sendMessage(msg.equals(TRANSPORT_CORE_COMM_RESTARTED) ? "OK" : "Failed");
                                waitForCommRestart.close();
                                waitForCommRestart = null;
                            }
                        }
                        else if(msg.equals(TRANSPORT_WINDOWS_SERVICE_CONNECT))
                        {
                            // The service connection is kept and sent Core state messages. If the
                            // Core is already up, it is told so at once.
                            windowsServiceTransport = t;
                            if(coreTransport != null && !coreTransport.isClosed())
                                windowsServiceTransport.sendMessage(TRANSPORT_CORE_STARTED);
                            continue;
                        }
                        else
                        {
                            logError("Port received " + msg + ": invalid command.");
                        }
                    }
                    catch(Exception e)
                    {
                        logError("Error processing message \"" + msg + "\".  Reason: ", e);
                    }
                    // Closes every transport whose branch did not keep it, including after an
                    // error or an invalid command.
                    t.close();
                }
            }
            catch(IOException e)
            {
                logError("Error reading from core socket stream: ", e);
            }
        }

        /**
         * Closing the server makes accept return null, which ends run and answers any pending
         * shutdown waiter.
         */
        public void stopThread()
        {
            transportServer.close();

            if(coreTransport != null)
                coreTransport.close();

            if(windowsServiceTransport != null)
                windowsServiceTransport.close();
        }
    }

    /**
     * Example: exit code 1 with args {"WEBSRV", "-J-Xmx1g"} gives "<date>: crashed with return
     * code 1 running under args "WEBSRV,-J-Xmx1g"".
     */
    @SuppressWarnings("StringBufferReplaceableByString")
	private static String constructHeaderString(Date crashTime, int retCode, String[] args)
    {
        StringBuffer headerBuf = new StringBuffer();
        headerBuf.append(crashTime.toString());
        headerBuf.append(": crashed with return code ");
        headerBuf.append(retCode);
        headerBuf.append(" running under args \"");

        for(int i = 0; i < args.length; i++)
        {
            headerBuf.append(args[i]);
            if(i != (args.length - 1))
                headerBuf.append(',');
        }

        headerBuf.append("\"");

        return headerBuf.toString();
    }

    static void logError(String msg)
    {
        logError(msg, null);
    }

    /**
     * Opens the launcher log on first use. The message always goes to stderr as well, even when
     * the file cannot be written.
     */
    static void logError(String msg, Throwable t)
    {
        Date logDate = new Date();

        try
        {
            if(launcherLog == null)
                launcherLog = FileLogger.getLogger("launcher");
            launcherLog.print(logDate.toString());
            launcherLog.print(" ");
            launcherLog.println(msg);

            if(t != null)
                t.printStackTrace(new PrintWriter(launcherLog));

            launcherLog.flush();
        }
        catch(IOException e)
        {
            System.err.println("Could not write to log file: " + e.getMessage());
        }
        System.err.print(logDate);
        System.err.print(' ');
        System.err.println(msg);
        if(t != null)
            t.printStackTrace(System.err);
    }
}
