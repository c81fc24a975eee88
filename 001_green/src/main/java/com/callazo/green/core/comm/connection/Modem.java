/*
 * Drives one Hayes-style modem on a serial port for dialing out. establishConnection opens the
 * port, forces the modem into command mode, optionally sends the reset string, dials, and then
 * reads replies until a connect or failure keyword arrives or the timer runs out. Every reply
 * passes through readResponse, which lowercases it so the keyword checks can match lowercase text.
 * If the port is held by an idle connection registered with ModemManager, the port is taken from
 * that connection and handed back in disconnect. The connection state lives in an observable value
 * whose setter wakes any thread blocked in waitForStateChange.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.io.IOException;
import java.util.Enumeration;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

public class Modem
{
    private static final CJTrace trace = new CJTrace(Modem.class);
    private String modemName;
    private String portName;
    private String resetString;
    private String dialPrefix;
    private String description;
    private boolean dialInOnly = false;
    private Connection connection;
    /**
     * Dial-in connection whose port initializeSerialPort took over. disconnect restarts its
     * listening and clears this field, and it is null when no port was taken.
     */
    private Connection stolenConnection;
    private SerialPort serialPort;
    /**
     * Resolved from portName on first use and then cached. setPortName does not clear it, so the
     * first port identifier that was resolved stays in use.
     */
    private CommPortIdentifier portId;
    /**
     * Line terminator appended to the AT commands sent to the modem.
     */
    private static final String newLineChar = "\r\n";
    /**
     * Used only by sendHangUpCommand; while it is null, no hangup text is written.
     */
    private String hangupString;

    /**
     * Port, name and description are set afterwards through the setters, as ModemManager does when
     * it builds modems from configuration.
     */
    public Modem(String rString, String dPrefix)
    {
        resetString = rString;
        dialPrefix = dPrefix;
        if (trace.general) trace.info("Created Modem :" + this);
    }

    public String getPortName(){return portName;}
    public String getResetString(){return resetString;}
    public String getDialPrefix(){return dialPrefix;}
    public String getDescription() {return description;}
    public String getModemName() {return modemName;}
    public Connection getConnection() {return connection;}
    public boolean isDialInOnly() {return dialInOnly;}

    public void setPortName(String name) {portName =name;}
    public void setDialInOnly(boolean value) {dialInOnly =value;}
    public void setDescription(String desc) {description =desc;}
    public void setModemName(String name) {modemName =name;}
    public void setConnection(Connection conn) { connection =conn;}
    public void setHangupString(String str) { hangupString =str;}

    /**
     * "In Use" is true only in the CONNECTED state, so a modem that is still CONNECTING prints
     * false.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("Modem parameters are : Description = ");
        buff.append(description);
        buff.append(", Serial Port Name = ");
        buff.append(portName);
        buff.append(", Reset String = ");
        buff.append(resetString);
        buff.append(", Dial Prefix = ");
        buff.append(dialPrefix);
        buff.append(", DialIn Only = ");
        buff.append(dialInOnly);
        buff.append(", In Use = ");
        buff.append(getState() == CONNECTED);
        return buff.toString();
    }

    SerialPort getSerialPort() {return serialPort;}

    void setSerialPort(SerialPort port) { serialPort = port; }

    /**
     * Opens the serial port for dialing. If the port is already owned, it is first taken from its
     * owner, but only when that owner is a connection registered in ModemManager and is currently
     * NOT_CONNECTED; any other owner makes the open fail. Every failure, including that refusal,
     * is rethrown as a ConnectionException carrying SERIAL_PORT_ERROR.
     */
    private void initializeSerialPort() throws ConnectionException
    {
        if(trace.general) trace.info("Initializing Serial Port");
        try {
            if(portId == null)
                portId = getCommPortIdHelper(portName);
            if((portId.isCurrentlyOwned()))
            {
                // Looks up the connection that ModemManager.addToConnectionMap recorded for this
                // port.
                Connection connection = ModemManager.getConnForPortId(portId);
                IDialInConnection dialIn =(IDialInConnection)connection;
                if((connection == null) ||
                    connection.getState() != Connection.NOT_CONNECTED)
                {
                        String msg = "Port currently used by " +
                                portId.getCurrentOwner();
                        throw new ConnectionException(msg);
                }
                // The dial-in side releases the port so that the open below can succeed.
                // Remembering that connection lets disconnect give the port back.
                dialIn.stealPort();
                stolenConnection = connection;
            }
            // The port is opened with the fixed line settings and receive timeout used in
            // ModemManager.initializeSerialPort.
            serialPort = ModemManager.initializeSerialPort(portName,"DialOutConnection");
        }
        catch(Throwable e)
        {
            String msg = "Could not open serial port " + portName + ". ";
            if(trace.general) trace.error(msg, e);
            throw new ConnectionException(ErrorNumber.SERIAL_PORT_ERROR,
                msg + e.getMessage(), e);
        }
    }

    /**
     * Resolves and caches the port identifier. ModemManager calls this to test whether the port is
     * owned before it chooses this modem for dialing.
     */
    CommPortIdentifier getCommPortId() throws ConnectionException{
        if(portId == null)
            portId = getCommPortIdHelper(portName);

        return portId;
    }

    /**
     * Scans every port the comm library reports and returns the first one whose name equals
     * comPortName ignoring case, so "com1" matches "COM1". If nothing matches, a SERIAL_PORT_ERROR
     * is thrown.
     */
    static CommPortIdentifier getCommPortIdHelper(String comPortName) throws ConnectionException
    {
        CommPortIdentifier portId;
        Enumeration portList;

        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if(portId.getName().equalsIgnoreCase(comPortName))
                return portId;
        }
        String msg = "Could not find CommPortIdentifier for :" + comPortName;
        if(trace.general) trace.error(msg);
        throw new ConnectionException(ErrorNumber.SERIAL_PORT_ERROR, msg);
    }

    /**
     * Writes the text as raw bytes with no terminator added, so callers append newLineChar where
     * the modem needs one. A write failure is logged as a fault and then rethrown.
     */
    private void sendMessage(String msg) throws IOException
    {
        if(trace.general)
            trace.info("Writing to the serial port (" +
                serialPort.getName() + " ) :" + msg);
        try
        {
            serialPort.getOutputStream().write(msg.getBytes());
        }
        catch (IOException e)
        {
            String exMsg = "Exception while writing to serial port " +
                    serialPort.getName();
            if(trace.general) trace.error(exMsg, e);
            CJProduct.logFault(exMsg, e);
            throw e;
        }
    }

    /**
     * Performs one read of at most 64 bytes, bounded by the port's receive timeout. The text is
     * returned lowercased so callers can match "ok", "connect" or "error" whatever case the modem
     * uses. A read of 0 bytes or -1 yields an empty string, which forceCommandMode treats as the
     * modem having gone quiet.
     */
    private String readResponse() throws ConnectionException
    {
        byte[] responseBytes = new byte[64];
        String response = "";
        int numBytes=0;
        try
        {
            numBytes =  (serialPort.getInputStream()).read(responseBytes);
        }
        catch (IOException e)
        {
            String msg = "Error reading from modem on serial port (" + serialPort.getName()+ ") : ";
            if(trace.general) trace.error(msg, e);
            throw new ConnectionException(ErrorNumber.MODEM_ERROR,
                msg + e.getMessage(), e);
        }
        if(numBytes > -1)
            response = new String(responseBytes,0,numBytes);
        if(trace.detail) trace.info("Read from serial port (" +
            serialPort.getName() + ") :" +  response);
        return response.toLowerCase();
    }

    /**
     * Maps a lowercase modem reply to a failure. The checks run in order, so a reply containing
     * both "busy" and "error" is reported as busy. A reply with none of the keywords returns
     * normally, which lets the caller keep reading.
     */
    private void checkForError(String response) throws ConnectionException
    {
        if(response.indexOf("busy") != -1)
            throw new ConnectionException("Modem contact could not be" +
                    " established due to busy signal.");
        else if(response.indexOf("no carrier") != -1)
            throw new ConnectionException("Modem contact could not be" +
                    " established because carrier was not detected.");
        else if(response.indexOf("no dial tone") != -1)
            throw new ConnectionException("Modem contact could not established" +
                    " because dialtone was not detected.");
        else if(response.indexOf("error") != -1)
            throw new ConnectionException("Modem contact could not be" +
                    " established due to communication error.");
    }

    /**
     * Hangs up and closes the port if one was opened, then marks the modem NOT_CONNECTED. If the
     * port had been taken from a dial-in connection, it waits one second and restarts that
     * connection's listening. An interrupt or a CJRuntimeException at that stage is swallowed so
     * the disconnect still finishes.
     */
    void disconnect()
    {
        if(serialPort != null)
        {
            sendHangUpCommand();
            if(trace.general) trace.info("Sent hangup command, now closing serial port");
            serialPort.close();
        }
        // Set after the port is closed, so threads woken by the state change see NOT_CONNECTED
        // only once the port has been released.
        setState(NOT_CONNECTED);
        if((stolenConnection != null) &&
                stolenConnection instanceof IDialInConnection)
        {
            // Gives the closed port a moment before the dial-in connection reopens it; an
            // interrupt only shortens this pause.
            try {Thread.sleep(1000);}
            catch(InterruptedException e) { }
            try
            {
                ((IDialInConnection)stolenConnection).listenForDialIn();
            }
            catch (CJRuntimeException e)
            {
            }
            stolenConnection = null;
        }
    }

    /**
     * Dials dialNumber and waits up to timeout for a connect reply, synchronized so that two
     * callers cannot drive this modem's port at once. A failed port open or a modem error reply
     * sets NOT_CONNECTED and throws. If the reset is not confirmed, or the timer expires without a
     * connect, the method returns with the state unchanged, so getState tells the caller whether
     * the dial succeeded.
     */
    synchronized void establishConnection(String dialNumber, int timeout) throws ConnectionException
    {
        try
        {
            initializeSerialPort();
        }
        catch (ConnectionException e)
        {
            setState(NOT_CONNECTED);
            throw e;
        }

        // send the reset command (if necessary) to the modem and wait for an affirmative response
        if (resetModem(timeout))
        {
            // For a dial prefix "ATD" and the number "42", the command is "ATD42" followed by CR
            // LF.
            String atCommand = getDialPrefix() + dialNumber + newLineChar;

            try
            {
                sendMessage(atCommand);
            }
            catch (IOException e)
            {
                throw new ConnectionException("Could not send AT command to modem " + e.getMessage());
            }

            // listen for return codes
            CJSecondsTimer timer = new CJSecondsTimer(timeout);
            // Replies are accumulated because a keyword can arrive split across two reads, for
            // example "con" followed by "nect". As a result, each check scans all the text
            // received since dialing.
            StringBuffer completeResponse = new StringBuffer();
            while ((getState() != CONNECTED) && !timer.expired())
            {
                try
                {
                    completeResponse = completeResponse.append(readResponse());

                    String response = completeResponse.toString();
                    // Checked before the error keywords, so once "connect" appears anywhere in the
                    // accumulated text the modem counts as connected and the loop ends.
                    if (response.indexOf("connect") != -1)
                    {
                        setState(CONNECTED);
                        if (trace.general) trace.info("Modem connection established in :" + timer.elapsed() + " seconds.");
                    }
                    else
                        checkForError(response);
                }
                catch (ConnectionException e)
                {
                    setState(NOT_CONNECTED);
                    String msg = "Error reading response from modem while establishing connection: (" + getDescription() + ") ";
                    if (trace.general) trace.error(msg, e);
                    // Failures from the read and from checkForError are both reported as
                    // MODEM_ERROR.
                    e.setErrorNumber(ErrorNumber.MODEM_ERROR);

                    throw e;
                }
            }
        }
    }

    /**
     * Sends the "+++" escape between two-second pauses, then sends "AT" and reads until a read
     * returns no text. Success requires "ok" in at least one of those reads. Reading continues
     * after "ok" so that leftover replies are drained before the reset string or dial command is
     * sent.
     */
    private void forceCommandMode() throws ConnectionException
    {
        if(trace.detail) trace.info("Trying to force modem back into command mode");
        boolean foundOk;
        String response;


        // Pause before and after the escape sequence.
        try
        {
            Thread.sleep(2000);
        }
        catch(InterruptedException e)
        {

        }
        try
        {
            sendMessage("+++");
            try
            {
                Thread.sleep(2000);
            }
            catch(InterruptedException e)
            {

            }
            sendMessage("AT"+newLineChar);
            foundOk = false;
        }
        catch (IOException e)
        {
            throw new ConnectionException("Could not send attention command"+
                    " to modem. " + e.getMessage());
        }

        // This loop has no timer of its own; it ends only on an empty read, so a modem that keeps
        // sending text keeps it reading.
        while(true)
        {
            response = readResponse();
            if(response.indexOf("ok") != -1)
                foundOk = true;
            else if(response.length() == 0)
                break;
        }
        if(foundOk)
            return;
        else
            throw new ConnectionException("Could not force modem to command" +
                    " mode - OK not found.");
    }

    /**
     * Forces command mode first, then returns true at once when no reset string is configured.
     * Otherwise it sends the reset string and waits up to timeout on the seconds timer: "ok"
     * returns true, "error" throws, and expiry returns false. A false result makes
     * establishConnection skip dialing.
     */
    boolean resetModem(int timeout) throws ConnectionException
    {
        // force the modem to go into "command mode"
        forceCommandMode();
        if (resetString == null || resetString.length() == 0)
            return true;
        if(trace.detail) trace.info("Resetting modem " + this);
        CJSecondsTimer timer = new CJSecondsTimer(timeout);
        String response;
        boolean returnCode= false;
        try
        {
            sendMessage(resetString + newLineChar);
        }
        catch (IOException e)
        {
            throw new ConnectionException("Could not send reset string" +
                    " to modem. " + e.getMessage());
        }
        while(!timer.expired())
        {
            try
            {
                response = readResponse();
                if(response.indexOf("ok") != -1)
                {
                    if(trace.general) trace.info("Successfully reset modem.");
                    returnCode = true;
                    break;
                }
                else if(response.indexOf("error") != -1)
                    throw new ConnectionException("Modem reset string is" +
                            " invalid.");
            }
            catch (ConnectionException e)
            {
                String msg = "Error reading response from modem on reset: (" + getDescription()+ ") ";
                if(trace.general) trace.error(msg, e);
                e.setErrorNumber(ErrorNumber.MODEM_ERROR);
                CJProduct.logFault(msg, e);
                throw e;
            }
        }

        return returnCode;
    }

    /**
     * Writes hangupString only when one is set and the port reports carrier detect. Write errors
     * are logged rather than thrown, so disconnect can still go on to close the port. It needs
     * serialPort to be open.
     */
    public void sendHangUpCommand()
    {
        if(hangupString != null)
        {
            if(trace.general)
                trace.info("Sending hangup command " + hangupString +
                    " to serial port " + serialPort.getName() + ".");
            try
            {
                if(serialPort.isCD())
                    sendMessage(hangupString);
            }
            catch (IOException e)
            {
                String exMsg = "Exception while writing hangup command" +
                        " to serial port " + serialPort.getName() + " ";
                if(trace.general) trace.error(exMsg, e);
                CJProduct.logFault(exMsg, e);
            }
        }
    }

    /**
     * A fixed set of connection states. The private constructor limits the instances to the three
     * constants below, so states are compared with ==.
     */
    public static class State
    {
        private String name;
        private State(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    public static final State NOT_CONNECTED = new State("Not connected");
    public static final State CONNECTING = new State("Connecting");
    public static final State CONNECTED = new State("Connected");

    /**
     * Holds the current State, starting at NOT_CONNECTED. setValue is synchronized on this object,
     * which is what allows its notifyAll to wake threads waiting on it.
     */
    private CJObservableValueImpl stateObservable = new CJObservableValueImpl(NOT_CONNECTED)
    {
        public synchronized void setValue(Object newVal)
        {
            super.setValue(newVal);
            //noinspection SynchronizeOnNonFinalField
            notifyAll();          // notifies the waitForStateChange() wait, below
        }
    };

    /**
     * Blocks for up to timeout milliseconds, or without limit when timeout is 0 as Object.wait
     * defines, or until the next setState. It then returns the current state. It also returns
     * after a timeout or an interrupt, so the result may equal the state before the call.
     */
    public State waitForStateChange(int timeout)
    {
        synchronized(stateObservable)
        {
            try
            {
                stateObservable.wait(timeout);
            }
            catch(InterruptedException e)
            {
                ;  // nothing to do
            }
            return (State)stateObservable.getValue();
        }
    }

    public State getState()
    {
        return (State)stateObservable.getValue();
    }

    public CJObservableValue getStateObservable()
    {
        return stateObservable;
    }

    /**
     * Goes through the observable's setter so that threads blocked in waitForStateChange are
     * woken.
     */
    protected void setState(State newState)
    {
        stateObservable.setValue(newState);
    }

}
