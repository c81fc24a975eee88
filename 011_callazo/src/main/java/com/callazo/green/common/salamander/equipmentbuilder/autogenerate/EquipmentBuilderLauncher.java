/*
 * Starts, watches, uses and stops a separate Equipment Builder server process that is reached over
 * a local socket. startServer spawns the VM, and a background thread polls the port until it
 * connects, sends START, relays status lines until CONTINUE, and sets the observable state to
 * STARTED. render and addLibrary wait for that state, then run a handshake on a fresh socket:
 * command, CONTINUE, request XML, status lines, final response. A failure destroys the process,
 * and a shutdown hook registered after a successful startup destroys it when the JVM exits.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderSocket;
import com.callazo.launcher.LaunchException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;

public class EquipmentBuilderLauncher
{
    /**
     * Handed to every socket that establishConnection creates, and used to record ping failures.
     */
    private EBServerLogger logger = new EBServerLogger();

    // Set to true and re-compile to run EquipmentBuilder without a separate JVM
    private static final boolean TEST_INTERNAL = false;

    /**
     * Set by startServer, passed to the spawned VM, and reused for every later connection.
     */
    private int port;
    /**
     * Handle to the spawned VM; it is null before the first launch and after destroyServer or
     * forceQuitServer.
     */
    private Process serverProcess = null;

    public enum State {
        STARTING, STARTED, STOPPING, STOPPED
    }
    /**
     * Observable so that other code can watch transitions; it starts as STOPPED, and
     * waitForServerStart waits on changes away from STARTING.
     */
    private CJObservableValueImpl<State> state = new CJObservableValueImpl<State>(State.STOPPED);

    /**
     * Destroys a still-running server when the JVM exits. It is added only after a successful
     * startup and removed whenever the process is stopped here.
     */
    private Thread shutdownHook = new Thread(){
        @Override
        public void run()
        {
            if ( serverProcess != null )
            {
                serverProcess.destroy();
            }
        }
    };

    public EquipmentBuilderLauncher()
    {
        if (isInTestMode())
        {
            System.out.println("Test purposes only!  Incorrect flag set for production code - EquipmentBuilder will not run in separate JVM");
        }
    }

    public void startServer ( int socketPort, EquipmentBuilderObserver observer ) throws LaunchException
    {                 
        // shouldStartServer may kill a stale or hung copy first. It returns false only when a
        // running copy answers the ping.
        if(shouldStartServer())
        {
            printDeveloperDebugMessage("Starting Equipment Builder Server at " + new Date());

            // The port must be stored before launching, because both the spawned VM and the
            // monitor thread read it.
            port = socketPort;

            state.setValue(State.STARTING);
            observer.startingUp();

            if (!isInTestMode() )
            {
                launchEquipmentBuilderServer();
            }

            // Returns at once; the startup result reaches the observer later, from another thread.
            startMonitoringEBProcessStartup(observer);
        }
    }

    /**
     * Decides from the current state whether a new VM is needed. For example, state STARTED with a
     * live process that answers PING with READY gives false. The same process failing to answer is
     * force-quit, and true is returned.
     */
    private boolean shouldStartServer() {
        boolean startNewCopy = true;

        switch(state.getValue())
        {
            case STOPPED:
                // A live process while the state is STOPPED is a leftover copy, so it is killed
                // before a new one is spawned.
                if(!isInTestMode() && MonitoredLauncher.isSpawnedVMStillRunning(serverProcess))
                {
                    printDeveloperDebugMessage("Trying to start the EB server, but another copy is running and not responding.  Shutting old copy down.");
                    forceQuitServer();
                }
                break;

            case STARTING:
            case STARTED:
                if (!isInTestMode() && MonitoredLauncher.isSpawnedVMStillRunning(serverProcess))
                {
                    if ( isEBServerAvailable() )
                    {
                        startNewCopy = false;
                    }
                    else
                    {
                        printDeveloperDebugMessage("Trying to start the EB server, but another copy is running and not responding.  Shutting old copy down.");
                        forceQuitServer();
                    }
                }
                break;

            // STOPPING at this point means an earlier stop never finished, so the process is
            // killed without waiting and a new copy is started.
            case STOPPING:
                printDeveloperDebugMessage("EB is in the middle of stopping.  It may be hung.  Forcing it to quit ");
                forceQuitServer();
                break;
        }

        return startNewCopy;
    }

    /**
     * Pings the server on a short-lived socket and returns true only for a READY reply, case
     * ignored. No connection, an exception or any other reply gives false. Any socket that was
     * opened is closed in the finally block.
     */
    private boolean isEBServerAvailable()
    {
        boolean pingResult = false;
        EquipmentBuilderSocket socket = null;
        try
        {
            socket = establishConnection(LOCALHOST, port);
            if ( socket == null )
            {
                return false;
            }

            String response = socket.request("PING");
            if("READY".equalsIgnoreCase(response))
            {
                pingResult = true;
            }
        }
        catch (Exception e)
        {
            // Errors are logged rather than thrown, so a failed ping simply reads as unavailable.
            logger.logMessage(e.getMessage());
        }
        finally
        {
            quietCloseSocket(socket);
        }

        return pingResult;
    }

    public boolean isInTestMode() {
        return TEST_INTERNAL;
    }

    /**
     * Runs waitForStartupComplete on a new thread so that startServer does not block. An
     * IOException there, such as a socket reset while reading status, ends with state STOPPED and
     * an error sent to the observer.
     */
    public void startMonitoringEBProcessStartup(final EquipmentBuilderObserver observer) {
        new Thread() {
            @Override
            public void run() {
                try
                {
                    waitForStartupComplete(observer);
                    printDeveloperDebugMessage("Finished Equipment Builder Server startup at " + new Date());
                }
                catch (IOException e)
                {
                    // A server that still answers after the error is left alone. Otherwise it is
                    // destroyed and the failure is printed. Either way the observer is told.
                    if(!validateEBServer())
                    {
                        printDeveloperDebugMessage("Failed Equipment Builder Server startup at " + new Date());
                        e.printStackTrace(System.out);
                    }
                    state.setValue(EquipmentBuilderLauncher.State.STOPPED);
                    observer.receiveError("Unable to start auto-discovery services. Please exit from setup and try again.");
                }
            }
        }.start();
    }

    /**
     * Returns true only when the spawned VM is alive and answers PING; in every other case it
     * calls destroyServer and returns false.
     */
    private boolean validateEBServer() {
        if(MonitoredLauncher.isSpawnedVMStillRunning(serverProcess) && isEBServerAvailable())
        {
            return true;
        }

        printDeveloperDebugMessage("EB not responding.  Shutting down");
        // destroyServer acts only while the process is alive, so a VM that has already exited
        // leaves the state unchanged here.
        destroyServer();
        return false;
    }

    /**
     * Polls until a connection is made or the timer expires, then sends START and relays status
     * until CONTINUE. The loop has no sleep of its own; its pace comes from the connect attempt in
     * establishConnection.
     */
    private void waitForStartupComplete(EquipmentBuilderObserver observer) throws IOException
    {
        EquipmentBuilderSocket socket = null;

        // Connection timeout in seconds, read from a product property that defaults to 60.
        int timeout = CJProduct.getIntProperty("static.EQUIPMENTBUILDER.connect.timeout", 60);
        CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
        while ( !timer.expired() && socket == null )
        {
            try
            {
                socket = establishConnection(LOCALHOST, port);
            }
            catch (Throwable t)
            {
                // absorb this
                printDeveloperDebugMessage("Socket not connected: " + timer.remaining() + " seconds remaining.");
                
                // Only reports that the VM is not alive; the loop keeps trying until the timer
                // expires.
                if (!MonitoredLauncher.isSpawnedVMStillRunning(serverProcess))
                {
                    printDeveloperDebugMessage("VM NOT Started!");
                }
            }
        }
        
        boolean shouldStartServices = true;
        
        // After the timeout, one more connection attempt is made, but only when the VM is alive
        // and answers PING; otherwise validateEBServer has already destroyed it.
        if ( socket == null ) // was unable to make connection
        {
            if (!validateEBServer())
            {
                shouldStartServices = false;
            }
            else
            {
                try
                {
                    socket = establishConnection(LOCALHOST, port);
                }
                catch (Throwable t)
                {
                    shouldStartServices = false;
                }
            }
        }
        
        if(!shouldStartServices)
        {
            printDeveloperDebugMessage("Unable to establish a connection to the equipment builder server within " + timeout + " seconds");
            observer.receiveError("Unable to start auto-discovery services. Please exit from setup and try again.");
        }
        else
        {
            // startServices returns once the server sends CONTINUE or the observer cancels. An
            // IOException here propagates to the monitor thread.
            startServices(socket, observer);
            socket.close();

            // Successfully connect to server. Register the shutdown hook in case VM is shutting down improperly. This would allow system
            // to clean up server.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            
            // STARTED is set only after CONTINUE has arrived, so waitForServerStart never sees it
            // before the server is ready.
            state.setValue(State.STARTED);
            observer.startupComplete();
        }
    }

    /**
     * Runs the equipment builder server process.
     *
     * @throws LaunchException if unable to load settings
     */
    private void launchEquipmentBuilderServer() throws LaunchException
    {
        printDeveloperDebugMessage("Spawning EquipmentBuilder VM");

        try
        {
            // An IOException here is rethrown as LaunchException, which reaches startServer's
            // caller before any monitor thread is started.
            serverProcess = MonitoredLauncher.spawnVMNonBlocking("equbuildsrv", Integer.toString(port), FileLogger.getLogger("EquipmentBuilder"));
        }
        catch (IOException e)
        {
            throw new LaunchException("Failed to load settings when launching EquipmentBuilderServer");
        }

        printDeveloperDebugMessage("EquipmentBuilder VM should be starting up");
    }

    /**
     * Returns null rather than throwing when connect(3000) reports false. Errors from the
     * constructor or from connect propagate, so callers must handle both outcomes.
     */
    private EquipmentBuilderSocket establishConnection(String host, int port) throws Exception
    {
        EquipmentBuilderSocket client = new EquipmentBuilderSocket(host, port, logger);
        if ( client.connect(3000) )
        {
            return client;
        }
        return null;
    }

    private void startServices(EquipmentBuilderSocket socket, EquipmentBuilderObserver observer) throws IOException
    {
        if ( socket != null )
        {
            socket.sendString("START");
            waitForContinueResponse(socket, observer);
        }
    }

    /**
     * Reads lines until one starts or ends with CONTINUE, passing every other line to
     * receiveStatus. A null read, or the text null, is treated as a dropped connection.
     * Cancellation is checked only before each read, so a blocked read is not interrupted, and a
     * cancel ends the loop quietly; callers detect it with their own hasCancelled checks.
     */
    private void waitForContinueResponse(EquipmentBuilderSocket socket, EquipmentBuilderStatusObserver observer) throws IOException
    {
        while(!observer.hasCancelled())
        {
            String message = socket.readString();
            if(message == null || message.equalsIgnoreCase("null"))
            {
                throw new SocketException("Socket reset.  Server not responding!");
            }
            else if(message.startsWith("CONTINUE") || message.endsWith("CONTINUE"))
            {
                return;
            }
            else
            {
                // any other message is a status update from the server
                observer.receiveStatus(message);
            }
        }
    }

    /**
     * Stops a live process and waits for it to exit, moving the state through STOPPING to STOPPED.
     * It is synchronized together with forceQuitServer, so the two never run at once. If the
     * process is not alive, nothing changes, not even the state.
     */
    private synchronized void destroyServer()
    {
        if(!isInTestMode() && MonitoredLauncher.isSpawnedVMStillRunning(serverProcess))
        {
            state.setValue(State.STOPPING);
            Runtime.getRuntime().removeShutdownHook(shutdownHook);

            serverProcess.destroy();
            try {
                // An interrupt ends the wait early, and the handle is cleared anyway.
                serverProcess.waitFor();
            }
            catch (InterruptedException e) {
                 // ignore
            }
            serverProcess = null;

            state.setValue(State.STOPPED);
        }
    }

    /**
     * Kills the process without waiting and without changing the state. shouldStartServer calls it
     * just before startServer sets STARTING.
     */
    private synchronized void forceQuitServer()
    {
        if(!isInTestMode() && serverProcess != null)
        {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);

            serverProcess.destroy();
            serverProcess = null;
        }
    }

    private static final String LOCALHOST = null;

    /**
     * Waits up to 60 seconds while startup is still in progress. It then throws unless the state
     * is STARTED or the server passes validateEBServer.
     */
    public void waitForServerStart() throws CJException
    {
        // if in the start-up phase, wait for it to complete before continuing (which will create  new connection)
        if ( state.getValue() == State.STARTING )
        {
            state.waitForValueChange(State.STARTING, 60000L);
        }

        // if not started now - check once more whether the server is responding
        if ( state.getValue() != State.STARTED )
        {
            if (!validateEBServer())
            {
                throw new CJException("EquipmentBuilder server not running");
            }
        }
    }

    /**
     * Runs one render exchange: connect, send RENDER and expect CONTINUE, send the request XML,
     * relay status until CONTINUE, then read and wrap the final response. A cancel between steps
     * returns null. Any failure destroys the server and surfaces as a CJException.
     */
    public GeneratedEquipment render(ClientRequest request, EquipmentBuilderStatusObserver observer) throws CJException
    {
        // wait for the service to start
        waitForServerStart();

        EquipmentBuilderSocket socket = null;
        try
        {
            // now try to get socket
            socket = establishConnection(LOCALHOST, port);
            if ( socket == null )
            {
                // give up on this one
                destroyServer();
                throw new CJException("Cannot render equipment");
            }

            if(observer.hasCancelled())
            {
                return null;
            }

            String response = socket.request("RENDER");
            // Any reply other than CONTINUE, case ignored, is treated as a refusal.
            if(!"CONTINUE".equalsIgnoreCase(response))
            {
                // give up on this one
                destroyServer();
                throw new CJException("Cannot render equipment");
            }

            if(observer.hasCancelled())
            {
                return null;
            }

            Element requestElement = request.serialize();
            socket.sendString(requestElement.asXML());

            waitForContinueResponse(socket, observer);

            if(observer.hasCancelled())
            {
                return null;
            }

            response = socket.waitForResponse();

            if(observer.hasCancelled())
            {
                return null;
            }
            
            EquipmentBuilderResponse serverResponse = EquipmentBuilderResponse.loadResponseString(response);

            // A failed render is logged along with the request XML but is still wrapped and
            // returned to the caller.
            if(!serverResponse.isRenderSuccessful())
            {
                CJProduct.logFault(" Equipment Builder failed to render for [" + request.getClass() + "] " + requestElement.asXML());
            }
            
            return new GeneratedEquipment(serverResponse);
        }
        catch(Exception e)
        {
            destroyServer();
            throw new CJException("Cannot render equipment " + e.getMessage());
        }
        finally
        {
            quietCloseSocket(socket);
        }
    }

    /**
     * Close errors are logged and never thrown, so cleanup in finally blocks cannot replace the
     * exception already being thrown.
     */
    private static void quietCloseSocket(EquipmentBuilderSocket socket)
    {
        try
        {
            if ( socket != null )
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            CJProduct.logFault("Unexpected error closing socket", e);
        }
    }

    /**
     * Does nothing when the state is already STOPPED. Otherwise it asks the server to STOP,
     * destroys the process whatever the reply, and reports completion to the observer.
     */
    public void shutdown(EquipmentBuilderObserver observer)
    {
        if(state.getValue() == State.STOPPED)
        {
            // nothing to do - no exceptions...
            return;
        }

        observer.shuttingDown();
        try
        {
            EquipmentBuilderSocket socket = establishConnection(LOCALHOST, port);
            if ( socket != null )
            {
                socket.request("STOP");
            }
        }
        catch (Exception e)
        {
            // ok, when shutdown happens, connection will always be lost!
            // So, no error processing here ...
        }

        destroyServer();
        observer.shutdownComplete();
    }

    public State getState() {
        return state.getValue();
    }

    public CJObservableValue<State> getStateObservable() {
        return state; 
    }

    /**
     * Sends the OPEN_CONNECTION command to the Equipment Builder server.
     *
     * @return true if the server replied READY
     */
    public boolean openSalFileConnection() {
        return sendCommandViaSocket("OPEN_CONNECTION");
    }

    /**
     * Sends the CLOSE_CONNECTION command to the Equipment Builder server.
     *
     * @return true if the server replied READY
     */
    public boolean closeSalFileConnection() {
        return sendCommandViaSocket("CLOSE_CONNECTION");
    }

    /**
     * Used for both connection commands. Returns true only for a READY reply; no connection or an
     * exception gives false, and exceptions are logged. Unlike render, a failure here does not
     * destroy the server.
     */
    private boolean sendCommandViaSocket(String command)
    {
        boolean success = false;

        EquipmentBuilderSocket socket = null;
        try
        {
            // now try to get socket
            socket = establishConnection(LOCALHOST, port);
            if ( socket == null )
            {
                // give up on this one
                return success;
            }
            String response = socket.request(command);
            if("READY".equalsIgnoreCase(response))
            {
                success = true;
            }
        }
        catch(Exception e)
        {
            CJProduct.logFault("Cannot open EquipmentBuilder connection ", e);
        }
        finally
        {
            quietCloseSocket(socket);
        }

        return success;
    }

    /**
     *
     * @param libraryPath - path to directory containing library directories
     * @param systemLocale - the locale sent with the request
     * @param useLatestVersion - sent to the server as the override-latest-version property
     * @return true - If library added successfully, else false.
     */
    public synchronized boolean addLibrary(String libraryPath, Locale systemLocale, boolean useLatestVersion, EquipmentBuilderStatusObserver observer) throws CJException
    {
        // wait for the service to start
        waitForServerStart();

        // Follows the same handshake as render but with ADD_LIBRARY. The method is synchronized,
        // so only one library add runs on this launcher at a time.
        EquipmentBuilderSocket socket = null;
        try
        {
            // now try to get socket
            socket = establishConnection(LOCALHOST, port);
            if ( socket == null )
            {
                // give up on this one
                destroyServer();
                throw new CJException("Cannot add library: " + libraryPath + " Could not establish connection.");
            }

            if(observer.hasCancelled())
            {
                return false;
            }

            String response = socket.request("ADD_LIBRARY");
            if(!"CONTINUE".equalsIgnoreCase(response))
            {
                // give up on this one
                destroyServer();
                throw new CJException("Cannot add library: " + libraryPath + "Server failed to give correct response: " + response);
            }

            ClientRequest request = new AddLibraryRequest(libraryPath, systemLocale, useLatestVersion);

            if(observer.hasCancelled())
            {
                return false;
            }
            Element requestElement = request.serialize();
            socket.sendString(requestElement.asXML());
            waitForContinueResponse(socket, observer);

            if(observer.hasCancelled())
            {
                return false;
            }

            response = socket.waitForResponse();

            if(observer.hasCancelled())
            {
                return false;
            }

            // SUCCESS and NOTHING_TO_DO, case ignored, both count as success. Any other final
            // reply returns false without destroying the server, unlike a bad reply to
            // ADD_LIBRARY, which throws.
            return "SUCCESS".equalsIgnoreCase(response) || "NOTHING_TO_DO".equalsIgnoreCase(response);
        }
        catch(Exception e)
        {
            destroyServer();
            throw new CJException("Cannot add library " + e.getMessage());
        }
        finally
        {
            quietCloseSocket(socket);
        }
    }

    /**
     * Read once when the launcher is constructed. It gates printDeveloperDebugMessage, the same
     * check EBServerLogger uses to choose the console.
     */
    private boolean isDeveloperLicense = CJProduct.isDeveloper();

    private void printDeveloperDebugMessage(String message)
    {
        if(isDeveloperLicense)
        {
            System.out.println(message);
        }
    }

}
