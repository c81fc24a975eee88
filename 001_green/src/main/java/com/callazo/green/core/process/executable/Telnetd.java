/*
 * Runs the listener that accepts telnet connections and hands each one to a new loginprompt
 * process. The static telnetd field tracks one instance. createTelnetd launches it once through
 * init. main refuses to start a second listener except for a restart, which stops the old
 * listener, waits, and launches a fresh one. startDaemon retries the bind until the port opens and
 * then loops on accept. stopDaemon closes the socket so that loop ends, and a SIGCHILD handler
 * closes each finished child's terminal.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreSignal;
import com.callazo.green.core.process.CoreSignalHandler;
import com.callazo.green.core.process.CoreTelnetTty;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Telnetd
extends CoreProcess
{
    private static final CJTrace trace = new CJTrace(Telnetd.class);

    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Listens for telnet connections to the Core.";
    }
    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }

    private ServerSocket    serverSocket;
    /**
     * Shared across instances. It is set by createTelnetd from the result of init.exec and cleared
     * during a restart.
     */
    private static Telnetd  telnetd;

    public static void createTelnetd()
    {
      // Returns at once when a daemon is already recorded, so a second call does nothing.
      if (telnetd != null) return;

        try
        {
            telnetd = (Telnetd) init.exec(Telnetd.class.getName(), null, null);
        }
        catch (CoreProcessNotFoundException e)
        {
            trace.error("telnetd CoreProcessNotFoundException " + e);
        }
        catch (CoreProcessCreationException e)
        {
            trace.error("telnetd CoreProcessCreationException" + e);
        }
        catch (InterruptedException e)
        {
            trace.error("telnetd InterruptedException " + e);
        }

        if (telnetd == null)
            trace.error("telnetd failed to find telnetd process");
    }

    public static boolean isTelnetAvailable()
    {
        return telnetd != null;
    }

    public int main()
    {
        // Another recorded instance means this process is a second copy. Only "restart" as
        // args[1], against a daemon that is still listening, proceeds; anything else prints the
        // message and fails.
        if (telnetd != null && telnetd != this)
        {
            if (args.length > 1 && args[1].equals("restart"))
            {
                if (telnetd.serverSocket != null)
                {
                    // On the restart path this process closes its own streams and prints nothing.
                    getStdin().close(); // close our own streams
                    getStdout().close();
                    getStderr().close();

                    telnetd.stopDaemon();

                    // The field must be cleared before createTelnetd, which returns at once while
                    // the field is set.
                    telnetd = null;

                    try
                    {
                        sleep(30000);  // give the old daemon time to exit
                    }
                    catch (InterruptedException ex)
                    {
                        // ignore interruption
                    }

                    createTelnetd();

                    return CoreProcess.EXEC_OK;
                }
            }
            stdout.println("Telnet daemon already running.");
            return CoreProcess.EXEC_ERROR;
        }

        // The handler is installed before the accept loop starts, so the exit of any spawned child
        // closes that child's telnet terminal, which was built on its socket.
        setHandler
        (
            CoreSignal.SIGCHILD,  // CHILD_EXIT
            new CoreSignalHandler()
            {
                public int handle(CoreSignal signal)
                {
                    if (trace.detail)
                        trace.info("telnetd got child exit signal - closing socket");
                    ((CoreProcess) signal.getParameter()).ctty.close();
                    return 0;
                }
            }
        );
        // The port comes from the telnet.port property, or 47808 when the property is unset.
        int telnetPort = Core.getIntProperty("telnet.port", 47808);
        // startDaemon blocks while connections are served, so main returns only after the listener
        // stops.
        startDaemon(telnetPort);
        return(CoreProcess.EXEC_OK);
    }
    private void startDaemon(int telnetPort)
    {
        // A failed bind is retried every 15 seconds with no limit until the socket opens.
        while(serverSocket==null)
        {
            try
            {
                serverSocket = new ServerSocket(telnetPort);
            }
            catch (IOException e)
            {
                if (trace.general)
                    trace.error("Could not open socket on port " + telnetPort + ".  Will retry in 15 seconds.", e);
                try
                {
                    sleep(15000);
                }
                catch (InterruptedException ex)
                {
                    // ignore interruption
                }
            }
        }
        if (trace.general)
            trace.info("telnetd is listening for connections on port "+telnetPort);
        try
        {
            //noinspection InfiniteLoopStatement
            while(true)
            {
                Socket socket = serverSocket.accept();
                if(trace.general)
                    trace.info("spawning a telnet process for "+socket.getInetAddress());
                try
                {
                    // NO_START lets the terminal and all three streams be attached before start,
                    // so the child never runs on its default streams.
                    CoreProcess child = exec("loginprompt", null, null, CoreProcess.NO_START);
                    child.ctty=new CoreTelnetTty(socket);
                    child.stdin=child.ctty.getReader();
                    child.stdout=child.ctty.getWriter();
                    child.stderr=child.ctty.getWriter();
                    child.start();
                }
                catch (Exception e)
                {
                    if(trace.general)
                        trace.error("LoginPrompt spawn failed: ", e);
                }
            }
        }
        catch(IOException e)
        {
            if (trace.general)
                trace.error("error: ", e);
        }
        finally
        {
            // Resetting the field to null returns it to the state that startDaemon's bind loop
            // starts from.
            serverSocket = null;
        }
    }

    private void stopDaemon()
    {
        try
        {
            serverSocket.close();
            try
            {
                // Called on the old daemon from another process, this waits for that daemon to
                // finish, which it does once its accept fails on the closed socket.
                join();
            }
            catch (InterruptedException ex)
            {
                // ignore
            }
        }
        catch(IOException e)
        {
            if (trace.general)
                trace.error("error: ", e);
        }
        finally
        {
            serverSocket = null;
        }

    }
}
