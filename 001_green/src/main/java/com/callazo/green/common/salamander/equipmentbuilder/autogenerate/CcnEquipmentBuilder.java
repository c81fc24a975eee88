/*
 * Runs the equipment builder server as a separately spawned VM on localhost and talks to it over
 * short-lived EquipmentBuilderSocket connections, each opened with a CONNECT/READY handshake.
 * startServer sets the state to STARTING and launches the process without blocking; a background
 * thread then polls until it can connect, sends START, relays status lines to the observer until
 * CONTINUE, registers a shutdown hook and sets STARTED. render waits on that state, then does a
 * RENDER exchange: it sends the request XML and parses the XML reply into a CcnEquipmentResponse.
 * Startup validation failures and every render failure destroy the process, so the next
 * startServer launches a fresh copy. The observable state is shared between the caller's thread
 * and the monitoring thread.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.launcher.Launcher;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderServerMessages;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderSocket;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

public class CcnEquipmentBuilder
{
    /**
     * When true, isInTestMode skips spawning, destroying and liveness checks, so the server has to
     * be running already on the port.
     */
    private static final boolean TEST_INTERNAL = false;

    private EquipmentBuilderObserver observer;
    private int port;
    /**
     * Handle of the spawned VM; it is null before any launch and after destroyServer or
     * forceQuitServer, and the shutdown hook reads it.
     */
    private Process serverProcess = null;

    public enum State { STARTING, STARTED, STOPPING, STOPPED }

    /**
     * Starts as STOPPED; startServer sets STARTING, waitForStartupComplete sets STARTED, and
     * destroyServer passes through STOPPING to STOPPED; forceQuitServer does not change it.
     */
    private CJObservableValueImpl<State> state = new CJObservableValueImpl<State>(State.STOPPED);

    /**
     * Registered only after a successful startup and removed by destroyServer, so the spawned VM
     * is killed if this JVM exits while the server is up.
     */
    private Thread shutdownHook = new Thread()
    {
        public void run(){
            if (serverProcess != null) {
                serverProcess.destroy();
            }
        }
    };

    private static final String LOCALHOST = "localhost";

    public CcnEquipmentBuilder(EquipmentBuilderObserver o){
        observer = o;
        if(isInTestMode()) {System.out.println("Test purposes only!  Incorrect flag set for production code - EquipmentBuilder will not run in separate JVM");}
    }

    /**
     * Returns without any observer calls when shouldStartServer finds a responsive copy; otherwise
     * it returns as soon as the process is launched, so callers should use waitForServerStart
     * before relying on the server.
     */
    public void startServer(int socketPort) throws IOException {
        if(shouldStartServer()) {
            System.out.println("Starting Equipment Builder Server at " + new Date());
            // The port has to be set before launching because it is passed to the spawned VM and
            // used for every later connection.
            port = socketPort;
            state.setValue(State.STARTING);
            observer.startingUp();
            if (!isInTestMode()) { launchEquipmentBuilderServer(); }
            startMonitoringEBProcessStartup();
        }
    }

    /**
     * Returns false only when the state is STARTING or STARTED, test mode is off, the process is
     * still running and it answers PING with READY; in other cases it kills any stray process and
     * allows a new launch.
     */
    private boolean shouldStartServer()
    {
        boolean startNewCopy = true;
        switch(state.getValue())
        {
            case STARTING:
            case STARTED:
                if(isInTestMode()) {
                    break;
                }
                if(Launcher.isSpawnedVMStillRunning(serverProcess))
                {
                    if(isEBServerAvailable())
                    {
                        startNewCopy = false;
                    }
                    else
                    {
                        System.out.println("Trying to start the EB server, but another copy is running and not responding.  Shutting old copy down.");
                        forceQuitServer();
                    }
                }
                break;
            case STOPPED:
                if(isInTestMode()) {
                    break;
                }
                if(Launcher.isSpawnedVMStillRunning(serverProcess))
                {
                    System.out.println("Trying to start the EB server, but another copy is running and not responding.  Shutting old copy down.");
                    forceQuitServer();
                }
                break;

            // A STOPPING state at this point means an earlier destroyServer never finished, so the
            // process is killed and a new copy is allowed.
            case STOPPING:
                System.out.println("EB is in the middle of stopping.  It may be hung.  Forcing it to quit ");
                forceQuitServer();
        }
        return startNewCopy;
    }

    /**
     * Opens a fresh connection, which must get READY to CONNECT within 3 seconds, and sends PING;
     * a null socket, a non-READY reply or any exception gives false, and the socket is closed
     * either way.
     */
    private boolean isEBServerAvailable() {
        boolean pingResult = false;
        EquipmentBuilderSocket socket = null;
        try
        {
            socket = establishConnection(LOCALHOST, port);
            if(socket != null)
            {
                String response = socket.request(EquipmentBuilderServerMessages.PING_REQUEST);
                if( EquipmentBuilderServerMessages.READY_RESPONSE.equalsIgnoreCase(response))
                {
                    pingResult = true;
                }
            }
        }
        catch(Exception e)
        {
            /* ignore - treated as not available */
        }
        finally {
            quietCloseSocket(socket);
        }
        return pingResult;
    }


    public boolean isInTestMode()
    {
        return TEST_INTERNAL;
    }

    /**
     * Runs the startup wait on its own thread so startServer does not block; an IOException, such
     * as the socket ending while START status is streaming, triggers validateEBServer, which
     * destroys the process if it is dead or silent.
     */
    public void startMonitoringEBProcessStartup() {
        new Thread(){
            public void run(){
                try
                {
                    waitForStartupComplete();
                    System.out.println("Finished Equipment Builder Server startup at " + new Date());
                }
                catch(IOException e) {
                    System.out.println("Failed Equipment Builder Server startup at " + new Date());
                    e.printStackTrace(System.out);
                    validateEBServer();
                }
            }
        }.start();
    }

    /**
     * Returns true only when the process is alive and answers PING; otherwise destroyServer stops
     * it, and the state becomes STOPPED only if the process was still running.
     */
    private boolean validateEBServer()
    {
        if (Launcher.isSpawnedVMStillRunning(serverProcess) && isEBServerAvailable() )
            return true;
        System.out.println("EB not responding.  Shutting down");
        destroyServer();
        return false;
    }

    /**
     * Polls for up to the "static.EQUIPMENTBUILDER.connect.timeout" property in seconds, 60 by
     * default; a null result (server replied but not READY) just retries, while an exception, such
     * as createSocket giving up after its 3-second retry loop, kills and relaunches the process
     * before the next try.
     */
    private void waitForStartupComplete() throws IOException {

        EquipmentBuilderSocket socket = null;
        int timeout = CJProduct.getIntProperty("static.EQUIPMENTBUILDER.connect.timeout",60);
        CJSecondsTimer timer = new CJSecondsTimer(timeout);
        while( !timer.expired() && socket == null ) {
            try {
                socket = CcnEquipmentBuilder.establishConnection(LOCALHOST, port);
            }
            catch(Throwable t)
            {
                forceQuitServer();
                launchEquipmentBuilderServer();

            }

        }
        // If the loop timed out, the process gets one last chance: it must pass validateEBServer
        // and accept one more connection, or the error goes to the observer and the state is left
        // as it is.
        boolean shouldStartServices = true;
        if(socket == null)
        {
            if(!validateEBServer())
            {
                shouldStartServices = false;
            }
            else
            {
                try {
                    socket = establishConnection(LOCALHOST, port);
                }
                catch(Throwable t){
                    shouldStartServices = false;
                }
            }
        }
        if(!shouldStartServices)
        {
            System.out.println("Unable to establish a connection to the equipment builder server within " + timeout + " seconds");
            observer.receiveError("Unable to start auto-discovery services. Please exit from setup and try again.");
        }
        else
        {
            // START streams status lines until CONTINUE; the hook is removed before being added
            // because Runtime rejects adding the same hook twice, which would otherwise happen on
            // a repeated startup.
            startServices(socket);
            socket.close();
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            // Setting STARTED wakes any waitForServerStart call blocked on the STARTING value.
            state.setValue(State.STARTED);
            observer.startupComplete();
        }
    }

    /**
     * Replaces any earlier process handle without destroying it, so callers kill the old process
     * first when needed.
     */
    private void launchEquipmentBuilderServer() throws IOException {
        serverProcess = Launcher.spawnVMNonBlocking("equbuildsrv", Integer.toString(port), FileLogger.getLogger("EquipmentBuilder"));
    }

    /**
     * Returns a connected client only when the server answers CONNECT with READY within 3 seconds;
     * otherwise connect closes the socket and this returns null, and a connection timeout
     * propagates as an exception.
     */
    private static EquipmentBuilderSocket establishConnection(String host, int port)
            throws Exception
    {
        EquipmentBuilderSocket client = new EquipmentBuilderSocket(host, port);
        if(client.connect(3000))
        {
            return client;
        }
        else
            return null;
    }


    /**
     * A null socket is skipped, so no START is sent and no status is relayed.
     */
    private void startServices(EquipmentBuilderSocket socket)
            throws IOException
    {
        if(socket != null)
        {
            socket.sendString(EquipmentBuilderServerMessages.START_REQUEST);
            waitForContinueResponse(socket);
        }
    }

    /**
     * Forwards each line as status until one starts or ends with CONTINUE, or until the observer
     * cancels; for example "Scanning" then "CONTINUE" gives one receiveStatus("Scanning"). A null
     * line (end of stream) or the literal text "null" throws a SocketException.
     */
    private void waitForContinueResponse(EquipmentBuilderSocket socket) throws IOException {
        String message;
        while( (!observer.hasCancelled())) {
            message = socket.readString();
            if (message == null || message.equalsIgnoreCase("null")) {
                throw new SocketException("Socket reset.  Server not responding!");
            }
            if (message.startsWith(EquipmentBuilderServerMessages.CONTINUE_RESPONSE) || message.endsWith(EquipmentBuilderServerMessages.CONTINUE_RESPONSE)) {
                break;
            }
            observer.receiveStatus(message);
        }
    }

    /**
     * Synchronized with forceQuitServer; the STOPPING to STOPPED change happens only if the
     * process is still running, and this blocks until it exits, ignoring interruption.
     */
    private synchronized void destroyServer() {
        if (isInTestMode()) {return;}
        if(Launcher.isSpawnedVMStillRunning(serverProcess))
        {
            state.setValue(State.STOPPING);
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            serverProcess.destroy();
            try {
                serverProcess.waitFor();
            } catch (InterruptedException e) {}
            serverProcess = null;
            state.setValue(State.STOPPED);
        }
    }

    /**
     * Kills the process without waiting for it to exit, without removing the shutdown hook and
     * without changing the state.
     */
    private synchronized void forceQuitServer()
    {
        if (isInTestMode()) {return;}
        if(serverProcess != null)
        {
            serverProcess.destroy();
            serverProcess = null;
        }
    }

    /**
     * Waits up to 60 seconds for the state to leave STARTING; if it is not STARTED after that, the
     * process must still be alive and answer PING, otherwise a CJException is thrown.
     */
    public void waitForServerStart() throws CJException {
        if(state.getValue() == State.STARTING)
        {
            state.waitForValueChange(State.STARTING, 60*1000);
        }
        if(state.getValue() != State.STARTED) {
            if(!validateEBServer())
            {
                throw new CJException("EquipmentBuilder server not running");
            }
        }
    }

    /**
     * A render exchange on one connection goes CONNECT/READY, RENDER/CONTINUE, request XML, status
     * lines until CONTINUE, and then one line of result XML; a cancel between steps returns
     * quietly without any observer result.
     */
    public void render(CcnEquipmentRequest request) throws CJException {
        waitForServerStart();
        EquipmentBuilderSocket socket = null;
        try {
            socket = establishConnection(LOCALHOST, port);
            if(socket == null)
            {
                destroyServer();
                throw new CJException("Cannot render equipment");
            }

            if(observer.hasCancelled())return;

            String response = socket.request(EquipmentBuilderServerMessages.RENDER_REQUEST);
            if(!EquipmentBuilderServerMessages.CONTINUE_RESPONSE.equalsIgnoreCase(response))
            {
                destroyServer();
                throw new CJException("Cannot render equipment");
            }

            if(observer.hasCancelled()) return;

            // The XML is sent through sendString, so the whole request goes out as one println
            // line.
            org.dom4j.Element requestElement = request.serialize();

            socket.sendString(requestElement.asXML());

            waitForContinueResponse(socket);

            if(observer.hasCancelled()) return;

            //EB will build equipment
            response = socket.waitForResponse();

            if(observer.hasCancelled())return;

            // loadResponseString catches its own parse errors, so a malformed reply still reaches
            // the observer with whatever fields were read before the failure.
            CcnEquipmentResponse serverResponse = CcnEquipmentResponse.loadResponseString(response);
            observer.finishedLogic(serverResponse.getLogicFullPath(), serverResponse.isLogicGenerated(), serverResponse.isGeneric());
            observer.finishedView(serverResponse.getViewFullPath(), serverResponse.isViewGenerated(), serverResponse.isGeneric());


            // A reply that says the render failed is only logged as a fault; no exception is
            // thrown and the server stays up.
            if (!serverResponse.isRenderSuccessful())
            {
                CJProduct.logFault("Equipment Builder failed to render for " + requestElement.asXML());
            }
        }
        catch(Exception e)
        {
            // Any failure inside the exchange kills the server so that the next startServer
            // launches a fresh copy.
            destroyServer(); //force eb restart
            throw new CJException("Cannot render equipment " + e.getMessage());
        }
        finally
        {
            quietCloseSocket(socket);
        }
    }


    /**
     * Accepts null; an IOException from close is logged rather than thrown so that it does not
     * hide the caller's own result.
     */
    private static void quietCloseSocket(EquipmentBuilderSocket socket) {
        try {

            if(socket != null )
                socket.close();
        }
        catch(IOException e)
        {
            CJProduct.logFault("Unexpected error closing socket", e);
        }
    }

    /**
     * Does nothing when already STOPPED; otherwise it sends STOP over a new connection, ignores
     * any failure, and then destroyServer waits for the process to end before the observer is told
     * shutdown is complete.
     */
    public void shutdown()
    {
        if(state.getValue() == State.STOPPED) return;
        observer.shuttingDown();
        try
        {
            EquipmentBuilderSocket socket = establishConnection(LOCALHOST, port);
            if(socket != null) {
                socket.request(EquipmentBuilderServerMessages.STOP_REQUEST);
            }
        }
        catch(Exception e) { /**ignore */ }
        destroyServer();
        observer.shutdownComplete();

    }
    public State getState() {return state.getValue();}

    public CJObservableValue<State> getStateObservable() {return state;}
 /***
     * open a connection between the ACX server and this
     * autodiscover function
     * @return true if connection was established, false otherwise
     */
    public boolean openSalFileConnection()
    {
        return sendCommandViaSocket(EquipmentBuilderServerMessages.OPEN_CONNECTION);
    }

    /***
     * close a connection between the ACX server and this
     * autodiscover function
     * @return true if the server acknowledged the request, false otherwise
     */
    public boolean closeSalFileConnection()
    {
        return sendCommandViaSocket(EquipmentBuilderServerMessages.CLOSE_CONNECTION);
    }

    /**
     * Shared by the open and close commands: it opens a fresh connection, sends the command and
     * succeeds only on a READY reply (case-insensitive); errors are logged and the socket is
     * always closed.
     */
    private boolean sendCommandViaSocket(String command)
    {
        boolean success = false;
        EquipmentBuilderSocket socket = null;
        try {
            socket = establishConnection(LOCALHOST, port);
            if(socket != null) {
                String response = socket.request(command);
                if( EquipmentBuilderServerMessages.READY_RESPONSE.equalsIgnoreCase(response))
                {
                    success = true;
                }
            }
        }
        catch(Exception e) {
            CJProduct.logFault("Cannot open EquipmentBuilder connection ", e);
        }
        finally {
            quietCloseSocket(socket);
        }
        return success;
    }
}
