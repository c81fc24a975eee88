/*
 * Connects a serial port to the data link layer with no receive thread. Outgoing packets are
 * written straight to the port's output stream. Incoming bytes arrive through serial port
 * DATA_AVAILABLE events and are read in chunks; each chunk goes to the subclass's createPacket and
 * then to process. The port field is shared by senders and the event thread. Reads and clears of
 * it are guarded by serialPortMonitor. closeDataLink and uninitializeDataLink detach the listener
 * and null the port, and only after that can init(SerialPort) attach a new one.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.OutputStream;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * This class is the serial DataLink.
 */
public abstract class DataLinkSerial extends BaseDataLink implements SerialPortEventListener  {

    private final static CJTrace trace = new CJTrace(DataLinkSerial.class);

    private static final int MAX_DG_SIZE = 2000;

    private SerialPort mySerialPort;

    private Object serialPortMonitor = new Object();

    /**
     * Creates a DataLinkSerial with the serial port
     * @param serialPort the serial port, may be null
     */
    public DataLinkSerial(SerialPort serialPort) {
        mySerialPort = serialPort;
        // With no port the statistics group still needs a rate, so 9600 is used; a port at 19200
        // would report 19200 instead.
        int datarate = 9600;
        if (mySerialPort != null)
            datarate = mySerialPort.getBaudRate();
        DLObservable = new DLStatGroup("DataLink Serial" , datarate);
    }

    public void init(SerialPort serialPort) throws CommException {
        // A port given to the constructor or to an earlier init must first be cleared by close or
        // uninitializeDataLink, otherwise this throws.
        if (mySerialPort != null) {
            throw new CommException(4017, "Serial port can not be initialized multiple times. Check that the port was correctly closed before calling initialize again. ");
        }
        this.mySerialPort = serialPort;
        init();
    }

    public SerialPort getSerialPort() {
        return mySerialPort;
    }

    public Object getMonitor() {
        return serialPortMonitor;
    }

    public void init() throws CommException {
        // With no port attached, base initialization is skipped entirely, so initializing a link
        // without a port does nothing.
        if (mySerialPort != null)
            super.init();
    }

    public String toString() {
        if (mySerialPort == null)
            return "No serial port attached ";
        return mySerialPort.getName();
    }

    /**
     * Nothing to start; data arrives through serial port events.
     */
    public void start(String name) {
    }

    /**
     * There is no thread to watch, since input is driven by port events, so the link always
     * reports itself alive.
     */
    public boolean isAlive() {
        return true;
    }

    public boolean isTicklish() {
        return true;
    }

    public void close() {
        // The port is detached before the statistics group is closed.
        closeDataLink();
        DLObservable.close();
    }

    public void uninitializeDataLink() {
        if (this.mySerialPort == null)
            return;
        // Holding the monitor keeps a concurrent send or processData from using the port while it
        // is being detached.
        synchronized (serialPortMonitor) {
            mySerialPort.removeEventListener();
            mySerialPort.notifyOnDataAvailable(false);
            mySerialPort = null;
        }
    }

    public void send(Packet p) {
        try {
            if (this.mySerialPort == null) {
                if (trace.verbose) {
                    trace.error("Serial port is null! Cannot write packet " + debugDump(p)
                            + " to serial port", new Throwable());
                }
                return;
            }
            synchronized (serialPortMonitor) {
                if (trace.verbose)
                    trace.info("OUT(" + mySerialPort.getName() + "): " + debugDump(p));
                DLObservable.updateRawOut(p.getData().length);
                // The port is checked again inside the lock because closeDataLink may have cleared
                // it between the first check and taking the monitor.
                if (mySerialPort == null)
                    return; // keep checking if in multithreads
                OutputStream os = mySerialPort.getOutputStream();
                os.write(p.getData());
            }
        } catch (IOException e) {
            String msg = "DL_UNITDATA_request()" + " IOException. No request could be made due to input/output exception. ";
            if (trace.general)
                trace.error(msg + e);
            CommEnvironment.logError(4016, msg + e.toString());
        }
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.BaseDataLink#initializeDataLink()
     */
    protected void initializeDataLink() throws CommException {
        if (this.mySerialPort == null)
            return;
        synchronized (mySerialPort) {
            try {
                // If the listener cannot be registered, the failure is logged and rethrown as a
                // CommException. Data-available notification is only turned on after the listener
                // is in place.
                mySerialPort.addEventListener(this);
            } catch (Exception e) {
                String msg = "Exception while adding serial port listener: ";
                CommEnvironment.logError(4021, msg + e.getMessage());
                if (trace.general)
                    trace.error(msg, e);
                throw new CommException(msg, (short) 106);
            }
            mySerialPort.notifyOnDataAvailable(true);
        }
    }

    protected void closeDataLink() {
        if (mySerialPort == null)
            return;
        synchronized (serialPortMonitor) {
            mySerialPort.removeEventListener();
            // A NullPointerException from turning off notification is swallowed, so the port is
            // still cleared.
            try {
                mySerialPort.notifyOnDataAvailable(false);
            } catch (NullPointerException e) {
                // no need to kill the port again
            }
            mySerialPort = null;
        }
    }

    protected Packet read() {
        // Incoming data never passes through read; it is pushed up from serialEvent instead.
        throw new UnsupportedOperationException("");
    }

    private void processData() {
        if (mySerialPort == null)
            return;

        // The port is copied under the lock so the read loop keeps using one port even if the
        // field is nulled meanwhile.
        SerialPort localCopy = null;
        synchronized (serialPortMonitor) {
            if (mySerialPort == null)
                return;
            localCopy = mySerialPort;
        }

        try {
            // Each read takes at most 2000 bytes, and each chunk becomes its own packet. For
            // example, 2500 waiting bytes need at least two passes.
            while (localCopy.getInputStream().available() > 0) {
                byte[] readBuffer = new byte[MAX_DG_SIZE]; // huge limit.
                int numBytes = localCopy.getInputStream().read(readBuffer);
                DLObservable.updateRawIn(numBytes);
                assembleData(readBuffer, numBytes);
                try {
                    // The short pause lets more bytes arrive before available() is checked again.
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                }
            }
        } catch (IOException e) {
            String msg = "Exception while reading from serial port";
            if (trace.general)
                trace.error(msg, e);
            CommEnvironment.logError(4017, msg + e.toString());
        }
    }

    protected void assembleData(byte[] readBuffer, int numBytes) {
        Packet p = createPacket(readBuffer, numBytes);
        if (trace.verbose)
            trace.info("IN(" + mySerialPort.getName() + "): " + debugDump(p));
        process(p);
    }

    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            // Only data-available events are handled; every other serial event type is ignored.
            case SerialPortEvent.DATA_AVAILABLE:
                if (mySerialPort != null)
                    processData();
                break;
        }
    }

    /**
     * The concrete DataLinkSubclass must be able to create a packet
     * so that each DataLink supported by the CJComm stack can send packets up.
     */
    protected abstract Packet createPacket(byte[] data, int length);
}
