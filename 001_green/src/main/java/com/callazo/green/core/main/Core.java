package com.callazo.green.core.main;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJHelp;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.launcher.Transport;
import com.callazo.green.common.launcher.TransportConnector;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.ccn.CvuStartupHelper;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.process.executable.Storetrends;
import com.callazo.green.core.repactions.PopupRA;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * The <code>Core</code> class defines the startup controller for
 * the CoreServer.  This is the class that is called to start the
 * CoreServer application running.
 *
 * This class also provides access to the complete Core state data
 * structure.
 */

public class Core
{
/**
 * The <code>CoreState</code> is a class for indicating the states
 * that can be seen for the CoreServer.
 */
    public static class CoreState extends Constant   //state of the server
    {
        private CoreState(String id){super(id);}
    }

    public static final CoreState INITIALIZING  = new CoreState("Initializing");  //server is starting up
    public static final CoreState RUNNING       = new CoreState("Running");       //server running normally
    public static final CoreState SHUTTINGDOWN  = new CoreState("Shutting down"); //server is stopping nicely
    public static final CoreState STOPPED       = new CoreState("Stopped");       //server nicely stopped
    public static final CoreState HALTED        = new CoreState("Halted");        //server stopped with problem


    private static final CJObservableValueImpl coreStateObservable = new CJObservableValueImpl(STOPPED);

    /**
     * The <code>CoreExitCode</code> is an internal class used for indicating what exit code the main server thread is to
     * return when it stops.  (It is not for everyday use.)
     */
    public static class CoreExitCode
    {
        public int code;
        private CoreExitCode(int i){code = i;}
    }
    public static final CoreExitCode SHUTDOWN_NORMAL_NOW = new CoreExitCode(100);
    public static final CoreExitCode SHUTDOWN_PROBLEM_NOW = new CoreExitCode(101);
    public static final CoreExitCode SHUTDOWN_AND_RESTART = new CoreExitCode(102);

    private static CoreExitCode desiredExitCode = SHUTDOWN_NORMAL_NOW;

    private static final CJTrace trace = new CJTrace(Core.class);

    private Core()
    { }

    /** ************************************************************** */
    /* Fields
    /* ************************************************************** */
    private static Gui gui;
    private static long startupTime;
    private static Map services = new Hashtable();
    private static String[] realArgs;
    private static String runmode;
    private static File systemDirectory;
    private static String hostname;
    private static List subsystemsRunning = new ArrayList();
    private static ListenerList<SubsystemListener> subsystemListeners = new ListenerList<SubsystemListener>();
    private static FileLogger logFile;
    private static String logTemp;
    private static PrintStream originalSystemErr;
    private static Map<String, Object> criticalMessagesNotified = Collections.synchronizedMap(new HashMap<String, Object>());
    private static TransportConnector launcherTransportConnector;
    private static Transport launcherTransport;

    /** ******************************************************************************** */
    /* Getter functions related to product information.
    /* ******************************************************************************** */

    /** Return the version number of the server as an integer.
     * @return (int) the rev number.
     */
    public static int getServerRevision(){
        return CJProduct.getServerRevision();
    }

    /** Return the subversion of this revision of the server as an integer.
     *
     * The subversion is stored int the "database.subversion" property and is
     * returned as an integer.
     *
     * @return (int) the subversion of the server.
     */
    public static int getSubVersion()
    {
        return CJProduct.getIntProperty("database.subversion", -1);
    }


/** ****************************************************************************** */
/** * Start the whole server state machines.
 * @param args   String array of the arguments passed in.
 */
    public static void main( String args[] )
    {
        Core.start(args, null);
    }

    public static void start(String[] args, Gui mainGui)
    {
        startupTime = System.currentTimeMillis();
        realArgs = args;

        if(mainGui != null)
        {
            if(!(mainGui instanceof JFrame))
                throw new ClassCastException("Gui given to start() must be a subclass of JFrame");
        }

        gui = mainGui;

        // The streams are tapped before the first message, so even the runmode error below reaches
        // the GUI and, once it is open, the log.
        Core.tapSystemIOStreams((gui!=null)?gui.getOutputStreamTap():null);

        // fatalError returns when a GUI is present, so runmode stays unassigned at that point.
        // Without a GUI the process exits here.
        if(args.length < 1)
        {
            fatalError("You must specify a runmode");
        }
        runmode = args[0];

/*
 * Now set the state to INITIALIZING.
 */
        changeState(INITIALIZING);

/*
 * Format and load the properties that describe the configuration.
 * Use the property file named by the second parameter
 * or local.properties by default.
 */
        String propertyFileName;
        if(args.length > 1) {
            propertyFileName = args[1];
        }
        else {
            propertyFileName = "local.properties";
        }

/*
 * Load the property file into the CJProduct static class that
 * keeps track of CoreServer product information and other
 * globals.
 *
 * This function also initializes the help system.  If it fails
 * it aborts and returns.
 */
        if(!initCJProduct(propertyFileName)) return;

/*
 * Check for property overriding of the runmode.
 */
        String altmode = CJProduct.getProperty(runmode.toLowerCase()+".runmode", runmode);
        if (!runmode.equals(altmode))
        {
            System.out.println("Switching runmode from " + runmode + " to " + altmode);
            runmode = altmode;
        }

/*
 * Hook for product tools only.  This forces a web server into the Design mode.
 */
        if (CoreProduct.isProductToolsOnly() && runmode.equalsIgnoreCase("WEBSERVER"))
            runmode = "DESIGN";

// Now that we've accounted for indirect runmodes (webserver->design, runmode.<runmode>.runmode, etc.),
// we can open the log file with the appropriate name
        try
        {
            // The log file is opened only after the runmode redirects have been applied, so the
            // log is named after the final runmode.
            String logname = CJProduct.getProperty("runmode."+runmode+".logfile", runmode.toLowerCase());
            logFile = FileLogger.getLogger(logname);
        }
        catch (IOException e)
        {
            fatalError("Error initializing log file: " + e.getMessage());
        }

        try {
            if (logFile != null)
                logFile.println(new Date()+": Starting server");
        }
        catch (IOException e) {}



/*
 * Remember our hostname.
 */
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            hostname = "localhost";
        }

/*
 * Verify the Licence file and make sure it is OK.
 */
        try
        {
            CJProduct.verifyLicense();
        }
        catch (CJException e)
        {
            fatalError(e.getMessage());
            return;
        }

        if (!CoreProduct.supportsOS(CJProduct.getOS()))
        {
            fatalError("Product does not support this platform.  "
                       +"Current platform is "+CJProduct.getOS()+", but supported "
                       +"platform(s) are "+CJProduct.getSecuredProperty("product.config.platforms", ""));
            return;
        }
        // These properties must be set before "environment" is built, because that string reads
        // them back.
        CJProduct.setProperty("hostname", hostname);
        CJProduct.setProperty("runmode", runmode);
        try
        {
            CJProduct.setProperty("user.dir.path", CJProduct.baseDir.getCanonicalPath());
        }
        catch (IOException e1)
        {
            CJProduct.setProperty("user.dir.path", CJProduct.baseDir.getAbsolutePath());
        }
        CJProduct.setProperty("environment", "runmode "+CJProduct.getProperty("runmode")+
                            " on "+CJProduct.getProperty("hostname")+
                            " with "+CJProduct.getProperty("java.vm.vendor")+"'s "+CJProduct.getProperty("java.vm.name")+
                            " "+CJProduct.getProperty("java.vm.version")+
                            " under "+CJProduct.getProperty("os.name")+
                            " "+CJProduct.getProperty("os.version")+
                            " as "+CJProduct.getProperty("user.name")+
                            " in "+CJProduct.getProperty("user.dir.path"));


/*
 * Now tell the user what is about to happen and start the system up.
 * (Getting close now.)
 */
        System.out.println(getRunModeDescription()+" "+CJProduct.getProperty("core.version") +" starting up on " + CJProduct.getProperty("hostname") + "\r\n" +
                           "    with "+CJProduct.getProperty("java.vm.vendor") + "'s "+CJProduct.getProperty("java.vm.name") + " " + CJProduct.getProperty("java.vm.version") +"\r\n" +
                           "    under "+CJProduct.getProperty("os.name") + " " + CJProduct.getProperty("os.version") + " as " + CJProduct.getProperty("user.name") +
                           " in " + CJProduct.getProperty("user.dir.path"));

/*
 * Process the startup items for the selected runmode.
 */
        if ( !startOrStopItems("runmode."+runmode, true) )
        {
            fatalError("Invalid run mode \""+runmode+"\" (missing description?)");
        }

/*
 * Open the launcher port so we can tell the launcher about our completion
 * and the launcher can send messages telling us what to do.
 */
        int port =  CJProduct.getIntProperty("launcher.transport.port", -1);
        // -1 means no launcher. Without it, no launcher messages are sent and isRunningAsService
        // reports false.
        if(port != -1)
        {
            try
            {
                launcherTransportConnector = new TransportConnector(port);
                launcherTransport = launcherTransportConnector.connect();
                launcherTransport.sendMessage("cj_corestarted");
                // The listener thread keeps reading launcher commands until a read fails.
                new LauncherTransportThread().start();
            }
            catch (IOException e)
            {
                fatalError("Services port could not be opened.  Try using a different port.", e);
            }
        }

/*
 * Now, we declare that the system is running.
 */
        if (getState() == INITIALIZING)
        {
            changeState(RUNNING);
            System.out.println(getRunModeDescription()+" startup complete");
            // For web servers that do hierarchical servers, the parent is notified only after the
            // state is RUNNING.
            if(runmode.equalsIgnoreCase("WEBSERVER") && CoreProduct.doesHierServers())
            {
                HSSyncClient hsSync = new HSSyncClient();
                hsSync.notifyParentThatChildIsUp();
                hsSync.syncChildrenWhenParentStartsUp();
            }
            try {
                if (logFile != null)
                    logFile.println(new Date()+": Finished starting server");
            }
            catch (IOException e) {}
        }
        else
        {
            System.out.println(getRunModeDescription()+" DID NOT finish with startup items.");
            try {
                if (logFile != null)
                logFile.println(new Date()+": Failed starting server");
            }
            catch (IOException e) {}
        }
/*
 * Hook for FIELDCOMM startup items.
 */
        if (isSubsystemRunning("FIELDCOMM"))
            CoreNodeElement.startElementCheckThread();

    }

    /**
     * Core start method that allows JUnit to start the core server.
     * @param aRunmode the string describing the run mode to start.
     * @param propList the properties file to be loaded.
     */
    public static void startCoreForJUnit(String aRunmode, String propList) {
        // This path skips the runmode lists, the license check and the log file. It only prepares
        // properties and the hostname.
        runmode = aRunmode;
        if (!CJProduct.isInited())
            initCJProduct(propList);
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            hostname = "localhost";
        }
    }

/** ****************************************************************************** */
/**
 *  Load and initialize property list.
 * It also initializes the help system.
 */
    private static boolean initCJProduct(String propertyFileName)
    {
      CJProperties properties;
      try
      {
        properties = loadPropertiesFile(CJProduct.baseDir, propertyFileName);
      CJProperties lastLink = properties;
      // This walks to the end of the defaults chain that "default" entries may have built, and
      // hangs core.properties there. The chosen file and its defaults therefore override
      // core.properties.
      while (lastLink.getDefaults() instanceof CJProperties)
          lastLink = (CJProperties) lastLink.getDefaults();
      lastLink.setDefaults(loadPropertiesFile(CJProduct.baseDir, "core.properties"));
    }
    catch (CJException e)
    {
      fatalError("Error loading properties file - " + e.toString());
      return false;
    }

    CJHelp.initHelpContext(new CJHelp.Context()
    {
      public void setContext(Object obj)
      {
        // logTemp is filled only through this help context callback. It is later passed to
        // CJProduct.init and to signature checks as the preset.
        logTemp = (String) obj;
      }
    });

    if(propertyFileName.endsWith(".properties"))
      propertyFileName = propertyFileName.substring(0, propertyFileName.length()-11);
    try {
        CJProduct.init(new String[] { propertyFileName, "core" }, true, logTemp);
    }
    catch(IOException e)
    {
        fatalError(e.getMessage());
        return false;
    }
    return true;

    }

/** ****************************************************************************** */
/**
 * Tell me what to do.
 * Go read the properties.
 * Pick out all the "whatever.startup.anything=<list of startup keys>" or
 * "whatever.shutdown.anything=<list of startup keys>" and start and/or stop
 *  them all.
 *
 * @param prefix of the properties to find.
 * @param mode is TRUE if we are starting them and FALSE if we are stopping them.
 * @return TRUE if it read and processed all the entries found.
 */
    private static boolean startOrStopItems (String prefix, boolean mode)
    {
/*
 * Make sure there is a startup description for the request.
 */
        if (CJProduct.getProperty(prefix+".description") == null)
            return false;
/*
 * Setup for which startup.  One or the other.  Never both.
 */
        String propStart = prefix + (mode?".startup.":".shutdown.");

/*
 * Build a sorted list of all the property names that match the
 * pattern we were given.
 */
        List items = new ArrayList();
        Enumeration en = CJProduct.getProperties().propertyNames();
        while (en.hasMoreElements())
        {
            String property = (String) en.nextElement();
            if (property.startsWith(propStart))
                items.add(property);
        }

        // The keys run in plain string order, so "...startup.10" runs before "...startup.2".
        // Zero-padded suffixes keep the numeric order.
        Collections.sort(items);

/*
 * Now loop through the list of properties we got and get all the classes.
 * To start up/shutdown those.
 * Each class is selected by the startup/shutdown list that was given.
 */
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            String somethingName = (String) it.next();
            startOrStopSomething(somethingName, mode);
            // fatalError sets HALTED, so the first failing item stops the remaining items. true is
            // still returned because the description existed.
            if (getState() == HALTED)  // failed to start service
                break;
        }

        return true;
    }

    /** ****************************************************************************** */
    /* Getter information functions.
    /* ****************************************************************************** */

    /** Getter for the hostname
     * @return (String) the host name.
     */
    public static String getHostName(){return hostname;}

    /**
     * @return true if a gui is associated with this core.
     */
    public static boolean hasGUI()
    {
        return gui != null;
    }

    /**
     * Get the Gui.
     * @return the Gui.
     */
    public static JFrame getGui()
    {
        return (JFrame) gui;
    }

    /**
     * Set a new run mode.  Use at your own risk, this forces the system into a run mode setting.
     * Warning: This is written to the local.properties file.
     * @param mode set the run mode to this string.
     */
    public static void saveRunmodeSetting(String mode)
    {
        try
        {
            File file = new File("local.properties");
            if (!file.exists())
                file.createNewFile();
            Properties props = FileHelper.loadPropertyFile(file);
            props.setProperty("webserver.runmode", mode);
            FileHelper.updatePropertyFile(file, props);
        }
        catch (IOException e)
        {
            CJProduct.logFault("Error writing runmode to local.properties", e);
        }
    }


    /* ***************************************************************************** */
    /* System state variables control.                                               */
    /* ***************************************************************************** */


    /**
     * Return the current state of the system.
     * This state can be:
     *          INITIALIZING
     *          RUNNING
     *          SHUTTINGDOWN
     *          STOPPED
     *          HALTED
     * @return (CoreState) the current state of the system.
     */
    public static CoreState getState(){return (CoreState) coreStateObservable.getValue();}

    public static CJObservableValue getStateObservable() {
        return coreStateObservable;
    }

   /**
    * Return the current state of the system much in the same way as getState().
    * This is used by the button code to determine if the exit button should be active or not.
    * @return boolean true if the exit button can be active.
    */
    public static boolean canExit() {
        //these are the only states that will allow the exit button to be active
        CoreState state = getState();
       // null counts as stopped, for callers that ask before any state has been set.
       return state == null || state == STOPPED || state == HALTED;
    }

    /* ***************************************************************************** */
    /* OS and System Information                                                     */
    /* ***************************************************************************** */
    public static String getOS() { return CJProduct.getOS(); }
    public static boolean isOsWindows() { return CJProduct.isOsWindows(); }
    public static boolean isOsSolaris() { return CJProduct.isOsSolaris(); }
    public static boolean isOsLinux() { return CJProduct.isOsLinux(); }


	/**
	 * Checks the IP state that is set when Field Comm starts.
	 * @return 	True if it is excessive.
	 * 			False if it is not.
	 */
	public static boolean excessiveIp() {
		return CoreNodeElement.getDbState(false);
	}

	/**
	 * Checks the SP state that is set when Field Comm starts.
	 * @return 	True if it is excessive.
	 * 			False if it is not.
	 */
	public static boolean excessiveSp() {
		return CoreNodeElement.getDbState(true);
	}

	public static boolean isSameFile(){
        return CoreNodeElement.isSameFile();
    }

/* ***************************************************************************** */
/**
 * Implement the thread that listens to the 'service' port
 * looking for instructions sent to it.
 * The port has the following commands defined.
 *      shutdown of CoreServer
 *      restart field comm processes
 *      upload all trends
 */
    private static class LauncherTransportThread extends Thread
    {
        private LauncherTransportThread()
        {
            super("Service port listener");
        }

        public void run()
        {
            try
            {
                for(;;)
                {
                    String message = launcherTransport.readMessage();
                    // Any unknown command is only logged, and the loop continues.
                    if(message.equals("cj_coreshutdown"))
                    {
                        if(trace.general)
                            trace.info("Port received valid shutdown command: stopping Core.");
                        Core.shutdown(SHUTDOWN_NORMAL_NOW);
                    }
                    else if(message.equals("cj_fieldcommrestart"))
                    {
                        if(trace.general)
                            trace.info("Port received valid shutdown command: restarting field comm");
                        Core.restartFieldComm();
                    }
                    else if(message.equals("cj_uploadtrends"))
                    {
                        if(trace.general)
                            trace.info("Port received upload trends command: storing the trends of the network tree");
                        Core.uploadTrends();
                    }
                    else
                    {
                        if(trace.general)
                            trace.info("Port received " + message + ": invalid command.");
                    }
                }
            }
            catch(IOException e)
            {
                if (trace.on) trace.error("launcher transport read message failed: ", e);
            }
            catch(IndexOutOfBoundsException e)
            {
                if (trace.on) trace.error("launcher transport read message failed: ", e);
            }
        }
    }

    /**
     * Stores the trends of the network tree in the trend database, as the shell's storetrends does.
     */
    private static void uploadTrends()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            Storetrends.logTrends(session.getExpectedNode("$net"));
        }
        catch(Exception e)
        {
            if (trace.on) trace.error("upload trends failed: ", e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }

    /**
     * Code that can perform a restart of the Field Comm process
     * and report the result to the launcher.
     */
    private static void restartFieldComm()
    {
        stopSubsystem("FIELDCOMM");
        // For CVU products, the CV data is reinserted between stopping and starting FIELDCOMM.
        if(CoreProduct.isProductCvu())
            CvuStartupHelper.insertCvData();
        boolean startupStatus = startSubsystem("FIELDCOMM");
/*
 * Now tell the launcher how we made out.
 */
        if(launcherTransportConnector != null)  //if nobody's interested, don't bother
        {
            Transport transport = null;
            try
            {
                transport = launcherTransportConnector.connect();
                if(startupStatus)
                    transport.sendMessage("cj_fieldcommrestarted");
                else
                    transport.sendMessage("cj_fieldcommrestartfailed");
            }
            catch(IOException e)
            {
            }
            finally
            {
                if(transport != null)
                    transport.close();
            }
        }

    }


    /**
     * Shut down the system for re-start or for merely ending running.
     * It stops the executing threads in the TimedEvent priority
     * queue and waits for all the subsystems that are running to
     * stop, then exits the JVM.
     */
    public static void shutdown(CoreExitCode exitCode)
    {
        shutdown(exitCode, true);
    }

    /**
     * Shutdown method called by services that stop when the gui is not running
     * @param doExit if true, exit the jvm as well
     * @param exitCode the desired exit code
     */
    public static void shutdown(CoreExitCode exitCode, boolean doExit)
    {
        try {
            if (logFile != null)
                logFile.println(new Date()+": Stopping server");
        }
        catch (IOException e) {}

        // An explicit shutdown replaces any pending delayed shutdown. Cancelling also broadcasts
        // that the delayed shutdown was cancelled.
        if(hasDelayedShutdownBeenInitiated())
            cancelDelayedShutdown();

        desiredExitCode = exitCode;

        if(launcherTransportConnector != null)
        {
            Transport transport = null;
            try{
                transport = launcherTransportConnector.connect();
                // A failure to tell the launcher is ignored, so shutdown goes ahead without a
                // launcher.
                transport.sendMessage(exitCode == SHUTDOWN_AND_RESTART ? "cj_corerestarting" : "cj_corestopping");
            }catch(IOException e){
            }finally{
                if(transport!=null) transport.close();
            }

        }

        System.out.println(getRunModeDescription()+" shutting down with exit code "+desiredExitCode.code);
        // Once HALTED, the shutdown lists are not run. SHUTDOWN_PROBLEM_NOW also skips them and
        // only marks the server HALTED.
        if(getState() != HALTED)
        {
            if(exitCode != SHUTDOWN_PROBLEM_NOW)
            {
                changeState(SHUTTINGDOWN);
/*
 * Do the shutdown.
 * This runs the shutdown list for the current runmode.
 */
                startOrStopItems("runmode."+runmode, false);
                TimedEvent.stopExecutionThread();
                changeState(STOPPED);
            }
            else
            {
                changeState(HALTED);
            }
        }


        // The code actually used depends on the state reached. A restart request always wins;
        // otherwise STOPPED gives the normal code and anything else gives the problem code.
        CoreExitCode realExitCode = determineExitCode();
        try {
            if (logFile != null)
                logFile.println(new Date()+": Finished stopping server (exit code "+realExitCode.code+")");
        }
        catch (IOException e) {}
        // The log is flushed but only closed on exit, because with doExit false the process keeps
        // writing to it.
        flushLogFile();
        if (doExit)
        {
            closeLogFile();
            System.exit(realExitCode.code);
        }
    }

    /**
     * See if we are running as a service.
     * @return TRUE if the server is running
     * as a service.
     */
    public static boolean isRunningAsService()
    {
        return launcherTransportConnector != null;
    }

    /**
     * Create a delayedShutdownEvent for certain time that gives the time when it must be shut down.
     * Message is a notice to the users to describe why is needs shut down.
     * It is possible to put in %TIME% and this will be replaced with the time remaining.
     * @param exitCode the reason to shutdown
     * @param msg the message
     * @param delayInSeconds the delay before shutdown
     */
    public static void initiateDelayedShutdown(CoreExitCode exitCode, String msg, int delayInSeconds)
    {
        if(Core.hasDelayedShutdownBeenInitiated())
            throw new IllegalStateException("Shutdown has already been initiated");
        delayedShutdownEvent = new DelayedShutdownEvent(exitCode, msg, delayInSeconds);
        delayedShutdownEvent.schedule();
    }

    private static DelayedShutdownEvent delayedShutdownEvent;

    public static final String key1 = "tescni/ies/hr_at_onsvoain";
    public static final String key2 = "nertoPitLgtt";
    public static final String key3 = "rdc.ofgmxnerto";
    public static final String key4 = "ytmi nvoaino ies:ecee loe hr-at ons ";
    public static final String key5 = "ro pnn ie";
    public static final String key6 = " antwielgo ies on hc.Ceki rceigrgrls.";
    public static final String key7 = "ro oniguaeo hr-at ons ytmi sue ob nvoaino ies ni rcs sal ornwtoterr esn ";
    public static final String key8 = "Itgainpitcuti rges.";
    public static final String key9 = "nerto on on npors..";
    public static final String key10 = " nerto onsdsoee hc eur iesn.Alwd ";
    public static final String key11 = "itgainpit icvrdwihrqielcnig loe:";
    public static final String key12 = "RnGoa on on";
    public static final String key13 = "u lblPitCut";
    public static final String key14 = "RnLclPitCut";
    public static final String key15 = "u oa on on";
    public static final String key16 = "PitCutTo";
    public static final String key17 = "on on ol";
    public static final String key18 = "Yu ytmhsbe pae orfetti on on.Yums aeyu aaaepirt xtn hsapiaino hs hne ilb ot e ytmonso.x n nertoPitLgtti orsse ietr o diinlif.";
    public static final String key19 = "orsse a enudtdt elc hspitcut o utsv ordtbs ro oeiigti plcto rteecagswl els.SeSsePitLgttadItgainonso.x nyu ytmdrcoyfradtoa no";
    public static final String key20 = "osbepit htmyrqielcnig";
    public static final String key21 = "pit ntesse htrqielcnig";
    public static final String key22 = " ytmpit icvrdwihrqielcnig loe:";
    public static final String key23 = "sse onsdsoee hc eur iesn.Alwd ";
    public static final String key24 = "Sse on on npors..";
    public static final String key25 = "ytmpitcuti rges.";
    public static final String key26 = "tescni/ies/ytmpit_ilto";
    public static final String key27 = "ytmi nvoaino ies:ecee oa ytmpit.";
    public static final String key28 = "niie.";
    public static final String key29 = "rdc.ofglmt";
    public static final String key30 = "ytmonso.x";
    public static final String key31 = "tescni/ies/atsa_ah";
    public static final String key32 = "ies.intr.ah";

    /**
     * Checks whether a shutdown has already been initiated
     * @return true if already initiated, false if not
     */
    public static boolean hasDelayedShutdownBeenInitiated()
    {
        return delayedShutdownEvent != null;
    }

    /**
     * Gets the number of seconds before the delayed shutdown is processed
     * @return the number of seconds, or zero if not initiated
     */
    public static int getSecondsBeforeDelayedShutdown()
    {
        if(hasDelayedShutdownBeenInitiated())
            return delayedShutdownEvent.getSecondsRemaining();
        return 0;
    }

    /**
     * Cancels current delayed shutdown, if applicable
     */
    public static void cancelDelayedShutdown()
    {
        if(!hasDelayedShutdownBeenInitiated())
            throw new IllegalStateException("Shutdown has not been initiated");
        delayedShutdownEvent.cancel();
        delayedShutdownEvent = null;
    }

    /**
     * A class that represents the delayed shut down
     */
    private static class DelayedShutdownEvent extends TimedEvent
    {
        private long shutdownTime;
        private CoreExitCode exitCode;
        private int secondsLeft;
        private String msg;

        public DelayedShutdownEvent(CoreExitCode exitCode, String msg, int delayInSeconds)
        {
            // delayInSeconds*1000 is computed in int arithmetic before it is added to the long
            // time.
            shutdownTime = CJIO.currentTimeMillis() + delayInSeconds*1000;
            this.exitCode = exitCode;
            this.msg = msg;
            secondsLeft = delayInSeconds;
        }

        @Override
        public void run()
        {
            // secondsLeft reaches 0 only after the last warning has been broadcast and its wait
            // has passed, so the shutdown never happens without a prior warning when a message is
            // set.
            if(secondsLeft == 0)
            {
                delayedShutdownEvent = null;
                shutdown(exitCode);
                return;
            }

            broadcastMessage();

            int newSecondsLeft;
            // The countdown steps down through 15 minutes, 5 minutes, 1 minute and then 0, and
            // broadcasts once at each step. For example, a 1200 second delay broadcasts at 1200s
            // ("20 minutes") and waits 300s. It then broadcasts at 900s ("15 minutes") and waits
            // 600s, at 300s ("5 minutes") and waits 240s, and at 60s ("60 seconds") and waits 60s.
            // The run after that finds 0 and shuts down.
            if(secondsLeft > 15*60)
                newSecondsLeft = 15*60;
            else if(secondsLeft > 5*60)
                newSecondsLeft = 5*60;
            else if(secondsLeft > 60)
                newSecondsLeft = 60;
            else
                newSecondsLeft = 0;

            reschedule(secondsLeft - newSecondsLeft);
            secondsLeft = newSecondsLeft;
        }

        private void broadcastMessage()
        {
            if(msg == null || msg.length() == 0)
                return;
            String timeMsg;
            if(secondsLeft>60)
            {
                // Integer division rounds down, so 299 seconds is shown as "4 minutes". Values of
                // 60 seconds or less are shown in seconds, because the test is strictly greater
                // than 60.
                int minutesLeft = secondsLeft/60;
                timeMsg = minutesLeft==1?"1 minute":(minutesLeft + " minutes");
            }
            else
                timeMsg = secondsLeft==1?"1 second":(secondsLeft + " seconds");
            // The message is a regular expression replacement, so every %TIME% in the message is
            // replaced, not just the first one.
            String msgToUse = msg.replaceAll("\\%TIME\\%",timeMsg);
            broadcastMessage(msgToUse);
        }

        private void broadcastMessage(String msgToUse) {
            System.out.println(msgToUse);
            List sessionList = UserSession.getAllUserSessions();
            Iterator iter = sessionList.iterator();
            while (iter.hasNext())
            {
                UserSession session = (UserSession) iter.next();
                if (session instanceof BroadcastNotificationHandler)
                {
                    ((BroadcastNotificationHandler)session).broadcastMessage(msgToUse);
                }
            }
            PopupRA.sendMessageToAll(msgToUse);
        }

        public void cancel()
        {
            unschedule();
            broadcastMessage("Delayed shutdown has been cancelled.");
        }

        public int getSecondsRemaining()
        {
            // The remaining time comes from the fixed shutdownTime, not from secondsLeft, so it
            // counts down smoothly between the scheduled steps. Anything under one second is
            // reported as 0, and so is a time that has already passed.
            int remainingMillis = (int) (shutdownTime - CJIO.currentTimeMillis());
            if(remainingMillis < 1000)
                return 0;
            return remainingMillis/1000;
        }

        @Override
        public String getName()
        {
            return "Delayed Shutdown Event";
        }
    }

    /**
     * Change the server state.
     * @param newState new state for the server.
     */
    private static void changeState( CoreState newState )
    {
        coreStateObservable.setValue( newState );
    }

    /**
     * The main thread of the CorServer would call here to
     * determine what exit code to return and then shutdown
     * the server.  This is when the actual java VM process
     * is stopped.
     */
    public static void exit()
    {
        CoreExitCode exitCode = determineExitCode();

        String runModeDesc = getRunModeDescription();
        System.out.println(runModeDesc+" exiting with exit code "+exitCode.code);
        closeLogFile();
        System.exit(exitCode.code);
    }

    /**
     * Just determine what code to return call by server thread
     * the server.  This is when the actual java process is stopped.
     */
    private static CoreExitCode determineExitCode()
    {
        if(desiredExitCode == SHUTDOWN_AND_RESTART)
            return SHUTDOWN_AND_RESTART;
        if(getState() == STOPPED)
            return SHUTDOWN_NORMAL_NOW;
        return SHUTDOWN_PROBLEM_NOW;
    }

    /**
     * A fatal error has happened and we must stop all
     * startup processing immediately.
     *
     * @param message (String) that describes what happened.
     */
    public static void fatalError( String message )
    {
        fatalError( message, null );
    }

    /**
     * A fatal error has happened and we must stop all
     * startup processing immediately.
     *
     * @param message (String) that describes what happened.
     * @param t The associated exception, if any.
     */
    public static void fatalError( String message, Throwable t )
    {
        CJProduct.logFault("FATAL ERROR - " + message, t);
        System.err.println();
        System.err.println( "FATAL ERROR - " + message );
        if ( t != null )
        {
            System.err.println();
            System.err.print( "Error Details: " );
            t.printStackTrace( System.err );
        }
        System.err.println();
        flushLogFile();
        // A fatal error during SHUTTINGDOWN is logged but does not change the state or call
        // shutdown again.
        if (getState() != SHUTTINGDOWN)
        {
            changeState(HALTED);
            // shutdown exits the JVM. With a GUI present the process stays up in HALTED so the
            // user can read the error, unless a restart was asked for.
            if( !hasGUI() || desiredExitCode == SHUTDOWN_AND_RESTART)  //don't call shutdown twice, it exits
                shutdown(desiredExitCode);
        }
    }

    public static void systemWarning(String message)
    {
        System.err.println("\nSYSTEM WARNING - "+message+"\n");
    }

    public static void criticalMessage(int errorNum, String message, String details, boolean ignoreDuplicate)
    {
        Date date = new Date();
        String logMessage = "Critical problem occurred on "+date+":  "+message+
                      "\n    details: "+details;
        CJProduct.logFault(logMessage);
        Object notifieds = criticalMessagesNotified.get(message);
        // A message counts as already handled only after it has reached at least one administrator
        // with ignoreDuplicate set. After that, later calls only log it.
        if (notifieds instanceof String && notifieds.equals("Admins") && ignoreDuplicate)
            return;
        List users = UserSession.getAllInteractiveUserSessions();

        boolean foundAdmin = false;
        Iterator it = users.iterator();
        while (it.hasNext())
        {
            UserSession user = (UserSession)it.next();
            if (user.getOperator().isAdministrator())
            {
                user.notifyUserOfError(errorNum, logMessage);
                System.out.println(user.getOperator().getLoginName()+" was notified:  "+logMessage);
                foundAdmin = true;
            }
        }
        if (foundAdmin)
        {
            if (ignoreDuplicate)
                criticalMessagesNotified.put(message, "Admins");
        }
        else
        {
            // When no administrator is on, the list of users already notified for this message is
            // kept, so that with ignoreDuplicate each regular user is told at most once.
            List alreadyNotified = notifieds instanceof List ? (List) notifieds : null;
            if (alreadyNotified == null && ignoreDuplicate)
            {
                alreadyNotified = new ArrayList();
                criticalMessagesNotified.put(message, alreadyNotified);
            }
            // There's no admin around to deal with the message - let the regular users know
            String userMessage = "A Critical problem has occurred, please notify an administrator.\n    "+message;
            it = users.iterator();
            while (it.hasNext())
            {
                UserSession user = (UserSession)it.next();
                if (ignoreDuplicate)
                { // We know whom we've already notified, so only notify new users
                    // alreadyNotified is never null here. With ignoreDuplicate it was either found
                    // or created just above.
                    if (!alreadyNotified.contains(user))
                    {
                        alreadyNotified.add(user);
                        user.notifyUserOfError(errorNum, userMessage);
                        System.out.println(user.getOperator().getLoginName()+" was notified:  "+userMessage);
                    }
                }
                else
                {
                    user.notifyUserOfError(errorNum, userMessage);
                    System.out.println(user.getOperator().getLoginName()+" was notified:  "+userMessage);
                }
            }
        }
    }

    /** Return the run mode the server is in.
     * @return (String) the run mode of the server.
     */
    public static String getRunMode(){return runmode;}


    /** Return a suitable description of what the runmode is for the server.
     * This value should only be used for display purposes
     * @return (String) a string describing what runmode the server is in.
     */
    public static String getRunModeDescription()
    {
        if (CoreProduct.isInited())
            return CoreProduct.getName()+" "+CJProduct.getProperty("runmode."+runmode+".description", runmode);
        else
            return runmode;
    }

    /**
     * Grab a file object that points to the base of the project
     * @return a java.io.File that points to the system's directory
     */
    public static File getSystemDirectory()
    {
        return systemDirectory;
    }

    /**
     * Set the system directory
     * @param systemDir the new system directory
     */
    public static void setSystemDirectory(File systemDir)
    {
        systemDirectory = systemDir;
    }


    /**
     * Get the service associated with this service name if the service is running.
     * This is used to find services registered with the server.
     * @param name of the service to find
     * @return the class associated with the named service or null if the service is not running.
     */
    public static CJService findService( String name )
    {
        return findService(name, true);
    }

    /**
     * Get the service associated with this service name if the service is running.
     * This is used to find services registered with the server.
     * @param name of the service to find
     * @param onlyRunning if we only want services that are running
     * @return the class associated with the named service or null if the service is not running.
     */
    public static CJService findService(String name, boolean onlyRunning)
    {
        CJService service;

        service = (CJService) services.get(name);

        if(service==null)
            return null;

        if(trace.detail)
            trace.info("service (" + name +") state = " + service.getServiceState());

        if(onlyRunning)
            if(service.getServiceState() != 1)  // running state
                return null;

        return service;
    }

    /**
     * Get all currently registered services.
     * @return A list of the registered services.
     */
    public static ArrayList getSortedServices() {
        // services is a Hashtable, which has no order, so the list is sorted by service name for
        // display.
        ArrayList serviceList = new ArrayList(services.values());
        Collections.sort(serviceList, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                return ((CJService)o1).getServiceName().compareTo(((CJService)o2).getServiceName());
            }
        });
        return serviceList;
    }


    /**
     * Getter for a property.
     * @param name the property to use
     * @return the property
     */
    public static String getProperty(String name)
    {
        return CJProduct.getProperty(name);
    }

    /**
     * Getter for a property.
     * @param name The property to use.
     * @param defaultValue the default ot use if a property is not set
     * @return the property
     */
    public static String getProperty(String name, String defaultValue)
    {
        return CJProduct.getProperty(name, defaultValue);
    }

    /**
     * Getter for a property as an int.
     * @param name The property to use.
     * @param defaultValue the default ot use if a property is not set
     * @return the property
     */
    public static int getIntProperty(String name, int defaultValue)
    {
        return CJProduct.getIntProperty(name, defaultValue);
    }

    /**
     * Getter for a property as a boolean
     * @param name The property to use.
     * @param defaultValue the default ot use if a property is not set
     * @return the property
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        return CJProduct.getBooleanProperty(name, defaultValue);
    }
    /**
     * Getter for the CJProperties loaded by the server.
     * @return the properties currently in use.
     */
    public static CJProperties getProperties()
    {
        return CJProduct.getProperties();
    }


/** *************************************************************************
 * All the functions related to the running of subsystems within the core.
 * ************************************************************************ */
    /** *************************
     *  Interface for listening in on when a subsystem has been stopped or started.
     *  @see #addSubsystemListener
     */
    public interface SubsystemListener
    {
        /**
         * Called when a subsystem is started
         * @param name the name of the subsystem that was started
         */
        public void subsystemStarted(String name);

        /**
         * Called when a subsystem is stopped
         * @param name the name of the subsystem that was stopped
         */
        public void subsystemStopped(String name);
    }

    /**
     * A gui that the core can send its output to.
     */
    public interface Gui
    {
        OutputStream getOutputStreamTap();
    }

    /**
     * Start a subsystem.
     * Returns TRUE if the subsystem was started without any problems.
     * If the subsystem is already running, FALSE is returned.
     * @param name of the subsystem to start.
     * @return TRUE if it started successfully.
     */
    public static boolean startSubsystem(String name)
    {
        // A second start of a running subsystem does nothing and returns false. Listeners hear
        // only about real transitions.
        if (!isSubsystemRunning(name))
        {
            String description = CJProduct.getProperty("subsystem."+name+".description", "");
            if (description.length() > 0)
                System.out.println("Starting "+description);
            // true here means only that the subsystem's description exists. The subsystem is
            // marked running even if one of its items failed and HALTED the server.
            if (startOrStopItems("subsystem."+name, true))
            {
                subsystemsRunning.add(name);
                for (SubsystemListener listener : subsystemListeners)
                {
                    listener.subsystemStarted(name);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stop a subsystem.
     * Returns TRUE if the subsystem was stopped without any problems.
     * If the subsystem is not running, FALSE is returned.
     * @param name of the subsystem to stop.
     * @return (boolean) TRUE if it stopped successfully.
     */
    public static boolean stopSubsystem(String name)
    {
        if (isSubsystemRunning(name))
        {
            String description = CJProduct.getProperty("subsystem."+name+".description", "");
            if (description.length() > 0)
                System.out.println("Stopping "+description);
            if (startOrStopItems("subsystem."+name, false))
            {
                subsystemsRunning.remove(name);
                for (SubsystemListener listener : subsystemListeners)
                {
                    listener.subsystemStopped(name);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stop all subsystems that are currently running
     */
    public static void stopAllSubsystems()
    {
        // This uses a copy because stopSubsystem removes entries from the live list. Walking it
        // backwards stops subsystems in reverse start order.
        List copy = getSubsystems();
        // Stop in reverse order
        for(int i=copy.size()-1; i>=0; i--)
        {
            String entry = (String) copy.get(i);
            stopSubsystem(entry);
        }
    }

    /**
     * Checks whether a particular subsystem is running
     * @param name the name of the subsystem to check
     * @return true if running
     */
    public static boolean isSubsystemRunning(String name)
    {
        return subsystemsRunning.contains(name);
    }

    /**
     * Get a list of all running subsystems
     * @return a list of all running subsystems
     */
    public static List getSubsystems()
    {
        return new ArrayList(subsystemsRunning);
    }

    /**
     * Add a listener to receive notifications of subsystems starting and stopping
     * @param listener the listener to add
     */
    public static void addSubsystemListener(SubsystemListener listener)
    {
        subsystemListeners.add(listener);
    }

    /**
     * Reset all device caches in the system.
     */
    public static void resetDeviceCaches()
    {
        DeviceAndObjectCache.resetCache();
        CMnetDeviceLookUp.reset();
        CMnetObjectLookUp.reset();
    }


    /**
     * A class that represents a means to reset the device caches once data has been successfully comitted
     */
    static class ResetCacheOnCommitHandler implements OnCommitHandler
    {
        /**
         * The method that is called when this handler is to do its work
         */
        public void doWork()
        {
            if(trace.verbose)
                trace.info("ResetCacheOnCommitHandler fired");

            Core.resetDeviceCaches();
        }
    }

    /**
     * Checks to ensure that the next commit will reset all device caches.  If no resets are
     * queued at this point in the transaction, this method will queue one.
     * @param session the session to get reset on
     */
    public static void ensureResetCacheOnCommitHandler(CoreDataSession session)
    {
        // At most one cache reset handler is queued per session, however many changes ask for it.
        if(!session.doesTaskListContain(ResetCacheOnCommitHandler.class))
        {
            session.addNewOnCommitTask(new ResetCacheOnCommitHandler());
        }
    }

    /* ---------------------------------------------------------------------- */

    private static void startOrStopSomething (String itemKey, boolean start)
    {
/*
 * Get the value of the named key.
 */
        String itemName = CJProduct.getProperty(itemKey);
        // Every key in a startup or shutdown list must resolve to a property. A dangling key is
        // fatal.
        if (itemName == null)
        {
            fatalError("bad startup key: "+itemKey);
            return;
        }
/*
 * Is this the special case.
 */
        String ss = "subsystem.";
        if (itemName.startsWith(ss))
        {
            String subsys = itemName.substring(ss.length());
            if(start)
                startSubsystem(subsys);
            else
                stopSubsystem(subsys);
            return;
        }
/*
 * Get the properties that give us the clues to our startup.
 */
        String description = CJProduct.getProperty(itemName+".description", "");
        if (description.length() > 0)
            System.out.println((start?"Starting ":"Stopping ")+description);

        String className = CJProduct.getProperty(itemName+".class");
        if (className == null)
        {
            fatalError("missing class name for "+itemName+" ("+description+")");
            return;
        }
/*
 * Load the class and start or stop it as a service or a static.
 */
        try
        {
            Class theClass = Class.forName(className);
            String name = CJProduct.getProperty(itemName+".name", "UNKNOWN!");
            // An item that starts with neither "service." nor "static." is loaded as a class but
            // otherwise skipped without any message.
            if(itemName.startsWith("service."))
                startOrStopService(itemName, description, name, theClass, start);
            else if(itemName.startsWith("static."))
                startOrStopStatic(itemName, description, name, theClass, start);
        }
        catch (LicenseValidationException e)
        {
            fatalError("License doesn't match runmode startup list for: " +
                    className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (CJServiceStartupException e)
        {
            fatalError("Service failed to start/stop: " +
                    className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (ClassNotFoundException e)
        {
            fatalError("ClassNotFoundException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (NoSuchMethodException e)
        {
            fatalError("NoSuchMethodException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (InstantiationException e)
        {
            fatalError("InstantiationException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (InvocationTargetException e)
        {
            Throwable targetException = e.getTargetException();
            // A database exception is reported with just its own message. Its stack trace goes
            // only to the trace output.
            if(targetException instanceof CoreDatabaseException)
            {
                if(trace.general)trace.error("InvocationTargetException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e.getTargetException());
                fatalError(targetException.getMessage());
            }
            else
                fatalError("InvocationTargetException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e.getTargetException());
        }
        catch (IllegalAccessException e)
        {
            fatalError("IllegalAccessException "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (Exception e)
        {
            fatalError("Exception "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
        catch (Throwable e)
        {
            fatalError("A bad thing happened: "+className+" for "+itemKey+"="+itemName+" ("+description+") ", e);
        }
    }

    /**
     * This method performs the necessary items to ensure that a service can be started.
     * It performs the following items:
     * <ol>
     * <li>It checks that the service can be run, via calling the {@link CJService#isServiceStartable(String,CJProperties)}</li>
     * <li>It registers the service, via the {@link #registerService(String,CJService)} method</li>
     * <li>It starts up the service, via the {@link #startService(String,String,CJService)} method</li>
     * </ol>
     * @param itemName  the item name passed to the service init()
     * @param serviceName  the service name to register the service with
     * @param serviceInstance  the instance that is to be started
     * @return true us it is started.
     * @see CJService#isServiceStartable(String,CJProperties)
     * @see #registerService(String,CJService)
     * @see #startService(String,String,CJService)
     */
    public static boolean registerAndStartService(String itemName, String serviceName, CJService serviceInstance)
    {
        // The service is registered and started only if it reports itself startable. Otherwise
        // nothing is registered and false is returned, which startOrStopService ignores.
        if(serviceInstance.isServiceStartable(itemName, CJProduct.getProperties()))
        {
            registerService(serviceName, serviceInstance);
            startService(itemName, serviceName, serviceInstance);
            return true;
        }
        return false;
    }

    /**
     * This method performs the necessary items to ensure that a service can be stopped.
     * It performs the following items:
     * <ol>
     * <li>It unregisters it from the core</li>
     * <li>It calls {@link #stopService(CJService)}</li>
     * </ol>
     * @param serviceName  the service name the service was registered with
     * @see #registerAndStartService(String,String,CJService)
     * @see #registerService(String,CJService)
     * @see #stopService(CJService)
     */
    public static void unregisterAndStopService(String serviceName)
    {
        CJService serviceInstance = (CJService) services.get(serviceName);
        if (serviceInstance == null)
            return;
        // The service is removed from the map before it is stopped, so findService no longer
        // returns it while it shuts down. An unknown name is ignored.
        services.remove(serviceName);
        stopService(serviceInstance);
    }

    /**
     * This method registers the given service and makes it available from the {@link #findService(String)}.
     * @param serviceName  the service name to register the service with
     * @param serviceInstance  the instance that is to be registered
     * @see #startService(String,String,CJService)
     * @see #registerAndStartService(String,String,CJService)
     */
    public static void registerService(String serviceName, CJService serviceInstance)
    {
        services.put(serviceName, serviceInstance);
    }

    /**
     * This method performs the necessary items to ensure that a service can be started.
     * It performs the following items:  <ol> <li>It tells it to initialize</li> <li>It adds an error handler</li>
     * <li>It tells it to startup its internal processes</li> </ol>
     *
     * @param itemName  the item name passed to the service init()
     * @param serviceName  the service name to register the service with
     * @param serviceInstance  the instance that is to be started
     * @see #registerAndStartService(String,String,CJService)
     * @see #registerService(String,CJService)
     */
    public static void startService(String itemName, String serviceName, final CJService serviceInstance)
    {
        //startup instance class
        serviceInstance.init(itemName, CJProduct.getProperties(), new CJService.ErrorHandler()
        {
            private int tries = 100;

            /**
             * Error handler for thread.  Returns true to restart the thread.
             *
             * @param t The throwable that has occured.
             * @return True to restart the thread, false to end it.
             */
            public boolean throwableCaughtInRun(Throwable t)
            {
                if (trace.general)
                    trace.error(serviceInstance.getServiceName()+": Throwable exception occured, thread pausing...",t);

                String stackTrace = CJIO.traceToString(t);
                criticalMessage(ErrorNumber.GENERAL_SERVICE_ERROR, serviceInstance.getServiceName()+" Error", t.getMessage()+", Stack: "+stackTrace, false);
                ErrorManager.logError(ErrorNumber.GENERAL_SERVICE_ERROR, serviceInstance.getServiceName()+" Error: "+t.getMessage()+", Stack: "+stackTrace);

                try{ Thread.sleep(2000);} catch (InterruptedException e) {}

                // The counter starts at 100, so the handler restarts the thread after each of the
                // first 99 throwables and ends it on the 100th. Each call sleeps 2 seconds first,
                // so the 100 failures take at least 200 seconds. The count never resets, so the
                // failures need not be consecutive.
                if (--tries == 0)
                {
                    if (trace.general)
                        trace.error(serviceInstance.getServiceName()+": Too Many Errors - Shutting down service");
                    criticalMessage(ErrorNumber.GENERAL_SERVICE_ERROR, serviceInstance.getServiceName()+": Too Many Errors", "Shutting down service", false);
                    ErrorManager.logError(ErrorNumber.GENERAL_SERVICE_ERROR, serviceInstance.getServiceName()+": Too Many Errors - Shutting down service");
                    return false;
                }
                return true;
            }
        });

        serviceInstance.startupService();
    }

    public static void stopService(CJService s) {
        s.suspendService();
        int timeToWait = s.shutdownService();
        // The wait is capped at 60 seconds whatever the service asks for. waitForState takes
        // milliseconds, so 60 becomes 60000.
        if (timeToWait > 60)
        {
            if (trace.detail) trace.info("Note: Service timeout exceedes 1 minute.  Setting it back to 1 minute.");
            timeToWait = 60;   //keep server from waiting forever
        }
        // State 4 is the state this code treats as shut down. If it is not reached within the
        // wait, a message is printed and stopping carries on anyway.
        if (s.waitForState(4, timeToWait*1000) != 4)  // shutdown state
            System.out.println("Service ("+s+") was not shutdown properly within "+timeToWait+" seconds.");
    }

    private static void startOrStopService(String itemName, String description, String name, Class theClass, boolean start)
        throws NoSuchMethodException, InstantiationException, InvocationTargetException, IllegalAccessException
    {
        if(start)
        {
    /*
     * Do we create and start the object instance of the class.
     * Call the constructor to get the instance first.
     */
            CJService s = (CJService) theClass.getConstructor(null).newInstance(null);
    /*
     * Put it in the dictionary so it can be found.
     */
            try
            {
                registerAndStartService(itemName, name, s);
            }
            catch (CJServiceStartupException e)
            {
              // The failed service was already registered by registerAndStartService, so it is
              // removed and stopped before deciding whether the failure is fatal.
              unregisterAndStopService(name);
              // Only a critical service makes the failure propagate to fatalError. Any other
              // service just produces a warning, and startup continues with the next item.
              if (s.isCritical())
                throw e;   //fatal if this service is critical, else continue from here
              else
                systemWarning("Service "+name+" failed to start: "+e.getMessage());
            }

        }
        else
        {
/*
 * Stop the registered instance of the service.
 */
            unregisterAndStopService(name);
        }
    }

    private static void startOrStopStatic(String itemName, String description, String name, Class theClass, boolean start)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
   /*
    * Get the start/stop routine name.
    * This is the static routine we call to get things going.
    */
            String methodName = CJProduct.getProperty(itemName
                                        +(start?".start":".stop")
                                        +".method.name");
            if (methodName == null)
            {
                // This handles a missing method name with fatalError and returns normally, so
                // startOrStopSomething sees no exception. The HALTED state stops the item loop
                // instead.
                fatalError("missing "+(start?".start":".stop")+".method.name for "+itemName+" ("+description+")");
                return;
            }
/*
 * Run the static start/stop routine
 * for the class we found.
 * If this is main(), then we run it differently
 */
            if(methodName.equals("main"))
            {
                Class argTypes[] = new Class[1];
                argTypes[0] = String[].class;
                Method m = theClass.getMethod(methodName, argTypes);

                String[] newArgs;
                // realArgs[0] is the runmode and realArgs[1] is the property file, so only the
                // arguments after those two reach a static main. For example,
                // ["WEBSERVER","x.properties","a","b"] passes ["a","b"], and two or fewer
                // arguments pass an empty array.
                if(realArgs.length > 2)
                {
                    newArgs = new String[realArgs.length-2];
                    System.arraycopy(realArgs, 2, newArgs, 0, newArgs.length);
                }
                else
                    newArgs = new String[0];

                Object oArgs[] = new Object[1];
                oArgs[0] = newArgs;
                m.invoke(null, oArgs);
            }
            else
            {
                // Any other method name must be a public static method with no arguments on the
                // configured class.
                theClass.getMethod(methodName, null).invoke(null, null);
            }

    }

    /** ******************************************************************************** */
    /* Property file management and loading.
    /* ******************************************************************************** */

    /**
     * Load the system properties.
     * All the properties are saved separately in the system folder
     *   with the file name "system.properties".
     * @param systemDir - base dir
     * @throws CJException when properties file is not created correctly.
     */
    public static void loadSystemProperties(File systemDir) throws CJException
    {
        InputStream inputStream = null;
        try
        {
            File sysProps = new File(systemDir,"system.properties");
            if(sysProps.exists())
            {
                inputStream = new FileInputStream(sysProps);
                // The system properties are layered over the current ones, which become their
                // defaults. unloadSystemProperties relies on this to undo the load.
                CJProperties properties = new CJProperties(CJProduct.getProperties());
                properties.load(inputStream);
                properties.setSourceFile(sysProps);
                CJProduct.setProperties(properties);
            }
            else
            if(trace.general)
                trace.error("system.properties not found for system \""+systemDir+"\"");
        }
        catch (Exception e)
        {
            throw new CJException("Error loading properties file for system\"" + systemDir + "\"" + e);
        }
        finally
        {
            FileHelper.closeQuiet(inputStream);
        }
    }

    public static void unloadSystemProperties()
    {
        File systemProps = new File(Core.getSystemDirectory(),"system.properties");
        // This restores the previous properties only when the current set was loaded from this
        // system's system.properties. Otherwise it leaves everything as it is.
        if(systemProps.equals(CJProduct.getProperties().getSourceFile()))
        {
            Properties defaults = CJProduct.getProperties().getDefaults();
            if(defaults instanceof CJProperties)
            CJProduct.setProperties((CJProperties) defaults);
        }
    }


    public static void setPropertyForFile(String fileName, String propertyName, String propertyValue) {
        CJProduct.setPropertyForFile(fileName, propertyName, propertyValue);
    }

    /**
     * Load the properties file given the file name and the location.
     * @param location (File) where to find the properties file.
     * @param fileName (String)
     * @return (CJProperties) properties that were loaded.
     * @throws CJException when properties file does not load correctly
     */
    private static CJProperties loadPropertiesFile(File location, String fileName)
            throws CJException
    {
        return loadPropertiesFile(location, fileName, null, null);
    }
    /**
     * Load the properties file, checking the signature if a signature base name is given.
     * @param file (File) where to find the properties file.
     * @param signatureBaseName - to help transition from old to new signature file name.
     * @return (CJProperties) properties that were loaded.
     * @throws CJException when properties file does not load correctly
     */
    private static CJProperties loadPropertiesFile(File file, String signatureBaseName, String preset)
            throws CJException
    {
            CJProperties properties = new CJProperties();
            // Every file loaded this way falls back to the JVM system properties for keys it does
            // not define.
            properties.setDefaults(System.getProperties());
            FileInputStream inputStream = null;

            try {
                if (!file.exists())
                    throw new CJException("Properties file \""+file.getAbsolutePath()+"\" does not exist.");
                else
                {
                    inputStream = new FileInputStream(file);
                    if (signatureBaseName == null)
                      properties.load(inputStream);
                    else
                      properties.load(inputStream, signatureBaseName, preset);
                    properties.setSourceFile(file);
                }
            }
            catch (Exception e) {
                throw new CJException("Error loading properties file \""+file.getAbsolutePath()+"\"" + e);
            }
            finally
            {
                FileHelper.closeQuiet(inputStream);
            }

            return properties;
    }

    private static CJProperties loadPropertiesFile(File location, String fileName, String signatureBaseName, String preset)
            throws CJException
    {
        try{
            File file = new File(fileName);
            if(!file.isAbsolute())
                file = new File(location, fileName);
            CJProperties properties = loadPropertiesFile(file, signatureBaseName, preset);
            properties.setSourceFile(file);
            // A "default" entry chains another file in as this file's defaults. The chain is
            // loaded recursively, relative to the same location, and the key itself is removed so
            // it does not show up as a setting.
            String defaultFileName = properties.getProperty("default");
            if (defaultFileName != null)
            {
                properties.remove("default");
                properties.setDefaults(loadPropertiesFile(location, defaultFileName));
            }

            return properties;

        }catch(Exception e){
            throw new CJException("Error loading properties file \""+fileName+"\"" + e);
        }
    }

    public static boolean verifySecuredPropertiesFile(File location, String propFileName, String signatureBaseName)
    {
        try {
            loadPropertiesFile(location, propFileName, signatureBaseName, logTemp);
        } catch (Exception e) {
            if (trace.general)
                trace.error("verifySecuredPropertiesFile() error:" + e);
            return false;
        }
        return true;
    }

    public static boolean verifySecuredPropertiesFile(File file, String signatureBaseName)
    {
        try {
            loadPropertiesFile(file, signatureBaseName, logTemp);
        } catch (Exception e) {
            if (trace.general)
                trace.error("verifySecuredPropertiesFile() error:" + e);
            return false;
        }
        return true;
    }

    /** ******************************************************************************** */
    /* Printing and Output file stuff.
    /* ******************************************************************************** */
    private static void flushLogFile()
    {
        try
        {
          if (logFile != null)
            logFile.flush();
        }
        catch (IOException e)
        {};
    }

    private static void closeLogFile()
    {
        try
        {
          if (logFile != null)
              logFile.close();
        }
        catch (Exception e)
        {};
    }

    public static void tapSystemIOStreams(OutputStream extraTap)
    {
        // System.in is wrapped so that typed input is echoed into the same output tap as the
        // printed output. That keeps input visible in the log and the GUI.
        InputStream originalSystemIn = System.in;
        PrintStream originalSystemOut = System.out;
        originalSystemErr = System.err;

        try{
            OutputStreamTap outStream = new OutputStreamTap(System.out, extraTap);
            PrintStream outTap = new PrintStream(outStream);
            InputStream inTap = new InputStreamTap(System.in, outStream);
            System.setIn(inTap);
            System.setOut(outTap);
            // Standard error shares the output tap, so errors are interleaved with normal output
            // in one stream. originalSystemErr keeps the untapped error stream for reporting log
            // failures.
            System.setErr(outTap);
        }catch(Exception e){
            // If tapping fails, all three streams are put back together so none is left
            // half-redirected.
            System.setIn(originalSystemIn);
            System.setOut(originalSystemOut);
            System.setErr(originalSystemErr);
        }
    }

    private static class InputStreamTap extends FilterInputStream
    {
        private OutputStreamTap outTap;

        private InputStreamTap(InputStream in, OutputStreamTap tap)
        {
            super(in);
            outTap = tap;
        }

        public int read() throws IOException
        {
            int b = super.read();
            if(b != -1)
                outTap.writeOutput(b);
            return b;
        }

        public int read(byte[] b) throws IOException
        {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            // count is -1 at end of stream, so the loop writes nothing.
            int count = super.read(b, off, len);
            for(int i=0; i<count; i++)
                outTap.writeOutput(b[off+i]);
            return count;
        }
    }

    private static class OutputStreamTap extends FilterOutputStream
    {
        private OutputStream guiTap;
        private OutputStreamTap(OutputStream out, OutputStream guiTap)
        {
            super(out);
            this.guiTap = guiTap;
        }

        public void write(int b) throws IOException
        {
            super.write(b);
            writeOutput(b);
        }

        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            // Array writes go byte by byte through write(int), so every byte reaches both the log
            // and the GUI tap.
            for(int i=0; i<len; i++)
                write(b[off+i]);
        }

        public void writeOutput(int b)
        {
            // First, synchronously write it to the log file (short-circuit i/o)
            if (logFile != null)
                synchronized (logFile)
                {
                    try
                    {
                        logFile.write(b);
                    }
                    catch (Exception e)
                    {
// Something's gone bad with the log writing, so print it from here and null out
// the logging reference so we won't get back here for a while...
                        String msg = "Help! an exception occurred writing to a log file "+logFile+" "+e;
                        originalSystemErr.println(msg);
                        if (guiTap != null)
                        {
                            char[] tmp = msg.toCharArray();
                            try
                            {
                                for (int i=0; i<tmp.length; i++)
                                    guiTap.write(tmp[i]);
                                guiTap.write('\n');
                            }
                            catch (IOException e1)
                            {
                                ;
                            }
                        }
                        // After a failure the log is dropped for good, and later output goes only
                        // to the console and the GUI. The report goes to the original error
                        // stream, because writing it to the tapped stream would lead back into
                        // this method.
                        logFile = null;
                    }
                }
            // Next, do the same for the GUI, outside the log file lock.
            if(guiTap != null)
            {
                try{
                    guiTap.write(b);
                }catch(IOException e){} //unlikely ...
            }
        }
    }
    /**
     * Return the current system uptime in milliseconds.
     * @return the current uptime.
     */
    public static long getSystemUptime()
    {
        // Before start() has run, startupTime is 0, so this returns the full current time in
        // milliseconds.
        return CJIO.currentTimeMillis() - startupTime;
    }

    /**
     * Returns true if the legacy equipment tree is present.
     * @return true if the legacy equipment tree structure is present
     */
    public static boolean hasLegacyEquipment()
    {
        CoreNode equipmentDefinitionBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(CoreDataSession.getRootSession());
        return (equipmentDefinitionBase.hasChildrenOfType((short)303));
    }

    /**
     * Returns true if the system has any BACnet-based networks defined.
     * It can be used to determine if BACnet services should be running.
     * @return true if any BACnet-based networks are defined
     */
    public static boolean hasBACnetNetworks()
    {
        RootDataSession rootSession = CoreDataSession.getRootSession();
        List sites = rootSession.getExpectedNode("/trees/network").getChildrenByType((short)105);
        Iterator iterator = sites.iterator();
        while(iterator.hasNext())
        {
            CoreNode siteNode = (CoreNode) iterator.next();
            if(siteNode.hasChildrenOfType((short)202))
                return true;
        }
        return false;
    }
}
