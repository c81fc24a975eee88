/*
 * Runs one dial-in listener on a serial port until stopped. Each pass of run fetches the modem for
 * the port from ModemManager, sets its dial-in-only flag and port, resets it, then waitForConnect
 * reads the port until the modem reports a connect. After that, handleConnection opens the
 * connection and holds it until it drops. The modem is marked CONNECTED around that call and
 * NOT_CONNECTED after it, and the loop then waits for the next call. The volatile isAlive flag is
 * shared with stopThread, which clears it and joins the thread, and any CJException ends the
 * thread with the connection marked failed.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.ServiceUserSession;

import java.io.IOException;

import gnu.io.SerialPort;

/**
 * Thread to handle listening, receiving and responding (reject/accept) connect requests from on dialIn modem to a single SerialPort
 * 
 * Client should call setModemConnection() before using the Modem
 * Client should call stopThread() when no longer interested in the Modem
 * 
 */
class DialInSerialPortThread extends Thread
{
    private final static CJTrace trace = new CJTrace(DialInSerialPortThread.class);

    /**
     * Volatile so the cleared value written by stopThread on another thread is seen by both the
     * outer loop in run and the read loop in waitForConnect.
     */
    private volatile boolean isAlive = true;    // Thread watches this so it can stop itself
    private Connection conn;
    /**
     * Null until run first fetches a modem, and replaced on every pass and on every timed reset,
     * so setModemConnection acts on whichever modem was fetched last.
     */
    private Modem modem;
    private SerialPort serialPort;
    private String portName;
    private boolean dialInOnly;
    /**
     * Held in milliseconds and divided by 1000 for the timer; for example 90000 gives a 90-second
     * reset period.
     */
    private int modemResetInterval;

    public DialInSerialPortThread(Connection conn, SerialPort serialPort, String portName, boolean dialInOnly, int modemResetInterval)
    {
        this.conn = conn;
        this.serialPort = serialPort;
        this.portName = portName;
        this.dialInOnly = dialInOnly;
        this.modemResetInterval = modemResetInterval;
    }

    @Override
    public void run()
    {
        if (trace.detail)
            trace.info("Starting new thread for " + conn.getName());

        try
        {
            while (isAlive)
            {
                modem = ModemManager.getModemAtPort(serialPort);
                modem.setDialInOnly(dialInOnly);
                modem.setSerialPort(serialPort);
                modem.resetModem(10);

                if (waitForConnect())
                {
                    modem.setState(Modem.CONNECTED);

                    handleConnection();

                    modem.setState(Modem.NOT_CONNECTED);
                }
                // if we reach this point, we will loop back around and wait for another call
            }
        }
        catch (CJException e)
        {
            // The port is closed and the field cleared, so the thread ends here rather than
            // retrying.
            serialPort.close();
            serialPort = null;
            conn.setState(Connection.CONNECTION_FAILED);
            String msg = "Connection Failed " + conn.getName() + " :";
            if (trace.general)
                trace.error(msg, e);
        }

        if (trace.detail)
            trace.info(conn.getName() + " thread ending..");
    }

    private boolean waitForConnect()
	    throws ConnectionException
    {
        StringBuffer strBuffer = new StringBuffer();
        CJSecondsTimer timer = new CJSecondsTimer(modemResetInterval / 1000);
        while (isAlive)
        {
            try
            {
                byte[] rawBuffer = new byte[128];
                // Blocking read of at most 128 bytes. A result of -1 means end of stream; it adds
                // nothing to the buffer, but the timer check below still runs.
                int numBytes = serialPort.getInputStream().read(rawBuffer);
                if (numBytes > -1)
                {
                    String msg = new String(rawBuffer, 0, numBytes);
                    if (trace.verbose)
                        trace.info("Read from serial port (" + portName + "): " + msg);
                    strBuffer.append(msg);
                    // Searches all accumulated text, ignoring case, so a reply split across reads,
                    // such as "CONN" then "ECT 9600", is still found.
                    if (strBuffer.toString().toLowerCase().indexOf("connect") != -1)
                        return true;    // we got a connection
                }
                if (trace.verbose)
                    trace.info("Time to reset modem : " + timer.remaining() + " secs, buffer length : " + strBuffer.toString().length());

                // If resetModem returns false, the timer and buffer are left as they are, so the
                // next pass tries the reset again right away.
                if (timer.expired() && !serialPort.isCD()) // if carrier detect on dial in, do not reset the modem
                {
                    modem = ModemManager.getModemAtPort(serialPort);
                    modem.setDialInOnly(dialInOnly);
                    modem.setSerialPort(serialPort);
                    if (modem.resetModem(10))
                    {
                        timer.set(modemResetInterval / 1000);
                        strBuffer = new StringBuffer();
                    }
                }
            }
            catch (IOException e)
            {
                String errMsg = "Exception while reading/writing to serial port ("
                        + portName + "): " + serialPort.getName() + " : ";
                if (trace.general)
                    trace.error(errMsg, e);
                // Wrapping the I/O error lets it leave the loop in run through its CJException
                // handler.
                throw new ConnectionException(errMsg + e.getMessage());
            }
        }
        // Reached only after stopThread has cleared isAlive.
        return false;
    }

    private void handleConnection()
    {
        // The same session object is later passed to findSession, so the disconnect targets the
        // session this connect opened.
        ServiceUserSession user = new ServiceUserSession("system-dialin");
        try
        {
            conn.connect(user);

            // connection has been established
            // wait until it is disconnected (by client) or the carrier detect is dropped
            try
            {
                // Polls every 2 seconds. An interrupt from stopThread ends the wait early.
                while ((conn.getState() == Connection.CONNECTED) && serialPort.isCD())
                {
                    Thread.sleep(2000);
                }
            }
            catch (InterruptedException e)
            {
                // ignore and exit
            }


            // Still CONNECTED here means the wait ended on a lost carrier or an interrupt, not on
            // a disconnect by the client.
            if (conn.getState() == Connection.CONNECTED)
            {
                if (trace.detail)
                    trace.info("Disconnecting " + getName() + " due to loss of CD.");

                // only if we got to the point where we are still connected
                conn.disconnect(conn.findSession(user), false);
            }

        }
        catch (ConnectionException e)
        {
            // The failure is logged and not rethrown, so run marks the modem NOT_CONNECTED and
            // waits for another call.
            AuditLog.logComment(null, null, "Incoming connection failed to connect. See logFault for details. ", "");
            CJProduct.logFault("Incoming connection failed " + e.getMessage());
        }
    }

    void setModemConnection(Connection conn)
    {
        modem.setConnection(conn);
    }

    public void stopThread()
    {
        if (isAlive)
        {
            // Clearing the flag stops both loops, the interrupt cuts short a sleep in
            // handleConnection, and join blocks until run returns. A second call finds the flag
            // already cleared and does nothing.
            isAlive = false;
            interrupt();
            try
            {
                join();
            }
            catch (InterruptedException e)
            {}
        }
    }
}
