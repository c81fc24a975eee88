package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class which manages a serial data link.  The Comm environment serial port manager
 * will be used to init the class as well as to return the serial input/output streams
 * used to read and write to the serial port.
 */
public abstract class DataLinkSerial extends BaseDataLink implements SerialPortEventListener {
    /**
     * Shared by every instance; the verbose and general flags decide whether packet dumps and
     * errors are traced at all.
     */
    private static final CJTrace trace = new CJTrace(DataLinkSerial.class);
    /**
     * Size of each read buffer, so one read hands at most 2000 bytes to assembleData.
     */
    private static final int MAX_DG_SIZE = 2000;

    private SerialPort mySerialPort;
    /**
     * Guards every use and the nulling of mySerialPort, so a close cannot land in the middle of a
     * write, a listener registration or a read setup.
     */
    private Object serialPortMonitor = new Object();

    /**
     * Constructor for datalink serial
     *
     */
    public DataLinkSerial(SerialPort serialPort) {
        mySerialPort = serialPort;

        // Used when no port is given, so the statistics group always gets a rate.
        int datarate = 9600;
        if (mySerialPort != null)
           datarate = mySerialPort.getBaudRate();

        // Built even when the port is null; close() depends on DLObservable never being null.
        DLObservable = new DLStatGroup("DataLink Serial", datarate);
    }

    /**
     * Initialize the Serial Port.  This method should be called to attach the serial port
     * to the datalink.  The actual close of the serial port should be performed by the Comm Environment layer.
     * If you call this method twice you need to close and reopen a new serial port.
     * @param serialPort
     * @throws CommException
     */
    public void init(SerialPort serialPort) throws CommException {
        // A datalink takes a port only once; closeDataLink must null mySerialPort before a second
        // init is accepted.
        if (mySerialPort != null) {
            throw new CommException(ErrorNumber.PROTOCOL_STACK_ERROR, "Serial port can not be initialized multiple times. Check that the port was correctly closed before calling initialize again. ");
        }
        this.mySerialPort = serialPort;
        init();
    }

    public SerialPort getSerialPort() {
        return mySerialPort;
    }

    /**
     * Important method.  If you need to do serial operations on the serial port, make sure to do it
     * only when you have synchronized on the object returned by this method.
     * @return the serial port monitor
     */
    public Object getMonitor() {
        return serialPortMonitor;
    }

    /**
     * Without a port, base initialization is skipped and no event listener is registered.
     */
    public void init() throws CommException {
        if (mySerialPort != null)
            super.init();
    }


    /**
     * Identify datalink from threads
     * @return the serial port we are using
     */
    public String toString() {
        if (mySerialPort == null) {
            return("No serial port attached ");
        } else {
            return(mySerialPort.getName());
        }
    }

    public void start(String name) {
        //nothing to do
    }

    /**
     * The link counts as alive exactly while a port is attached, since there is no thread of its
     * own.
     */
    public boolean isAlive() {
        return mySerialPort != null;
    }

    /**
     * Serial port will complain about not having data packets.  You should not attempt restart
     * the service due to no messages coming from the datalink if this datalink's isTicklish attribute is set
     * to true.
     * Because the serial port is always connected we consider it always ticklish.
     *
     * @return true
     */
    public boolean isTicklish() {
        // Always true, so a quiet serial line is never treated as a dead service.
        return true;
    }

    /**
     * Close should be called so the datalink can clean up mappings.
     * It will close the datalink and the observable.
     */
    public void close() {
        // Closes the statistics too, unlike uninitializeDataLink, which leaves DLObservable open.
        closeDataLink();
        DLObservable.close();
    }

    /**
     * Same as close.  This method exists to allow service extensions to call on
     * close methods to close the resources they had alocated.
     */
    public void uninitializeDataLink() {
        closeDataLink();
    }


    /**
     * Request a service for data transfer from one NL to other
     *
     * @param p The network protocol packet
     */
    public void send(Packet p) {
        try {
            // This first check runs without the lock so a closed link skips the dump and lock
            // cost; it is repeated inside the lock.
            if (mySerialPort == null) {
                if (trace.verbose) trace.error("Serial port is null! Cannot write packet " + debugDump(p) + " to serial port", new Throwable());
                return;
            }

            // get serial port lock. This prevents us from writing to a serial port that
            // has just been closed.
            synchronized (serialPortMonitor) {
                if (trace.verbose) trace.info("OUT(" + mySerialPort.getName() + "): " + debugDump(p));
                // The outgoing byte count is recorded before the null recheck, so a packet dropped
                // by a concurrent close is still counted.
                DLObservable.updateRawOut(p.getData().length);

                // recheck serial port
                if (mySerialPort == null) {
                    return;
                }

                OutputStream os = mySerialPort.getOutputStream();
                os.write(p.getData());
            }

        } catch (IOException e) {
            String msg = "DL_UNITDATA_request() IOException. No request could be made due to input/output exception. ";
            if (trace.general) trace.error(msg + e);
            CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, msg+e.toString());
            // A failed write tears the whole link down, including its statistics; later sends then
            // return early on the null port.
            close();
        }

    }

    /**
     * Registers this object as the serial port event listener.
     */
    protected void initializeDataLink() throws CommException {
        // With no port there is nothing to listen to, and initialization quietly succeeds.
        if (mySerialPort == null) return;

        synchronized(serialPortMonitor) {
            try {
                mySerialPort.addEventListener(this);
            } catch (Exception e) {
                String msg = "Exception while adding serial port listener: ";
                CommEnvironment.logError(ErrorNumber.SERIAL_PORT_ERROR, msg+e.getMessage());
                if (trace.general) trace.error(msg, e);
                throw new CommException(msg, CommException.CANNOT_CONNECT);
            }

            // Asked for only after the listener is registered, so DATA_AVAILABLE events have
            // somewhere to go.
            mySerialPort.notifyOnDataAvailable(true);
        }
    }

    /**
     * Close the open to the network
     */
    protected void closeDataLink() {
        if (mySerialPort == null) return;

        synchronized(serialPortMonitor) {
            if (mySerialPort == null) return;   // closed by another thread meanwhile
            // a NullPointerException while unregistering the data notification is ignored
            try { mySerialPort.notifyOnDataAvailable(false); } catch (NullPointerException ignored) { }
            
            mySerialPort.removeEventListener();
            // Nulling under the monitor is what the rechecks in send and processData rely on.
            mySerialPort = null;
        }
    }

    /**
     * Not supported; incoming data is processed from serial port events instead.
     */
    protected Packet read() {
        // Reads are event driven, so calling this always fails.
        throw new UnsupportedOperationException("");
    }

    private void processData() {
        // The port is read unlocked first and then copied under the lock; the blocking read loop
        // then runs on the copy without holding the monitor, so close and send are not held up.
        if (mySerialPort == null) return;
        SerialPort localCopy=null;
        synchronized (serialPortMonitor) {
            if (mySerialPort == null) return;
            localCopy = mySerialPort;
        }

        try {

            // read while we have incoming data available.
            // FIXME: this might need some sort of send timeout to prevent infinite loop if we can't read packets
            while (localCopy.getInputStream().available() > 0) {
                // A new buffer for each read, because assembleData and the packet it builds may
                // keep a reference to it.
                byte[] readBuffer = new byte[MAX_DG_SIZE];

                // read data available from the serial stream
                int numBytes = localCopy.getInputStream().read(readBuffer);
                // A read may return -1 at end of stream, which is passed on unchanged.
                DLObservable.updateRawIn(numBytes);

                // assemble the data received assemble data
                assembleData(readBuffer, numBytes);

                // sleep for 10ms between reads
                try {
                    // The short pause lets more bytes arrive before the next available() check; an
                    // interrupt is swallowed and does not end the loop.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            String msg = "Exception while reading from serial port";
            if (trace.general) trace.error(msg, e);
            // Uses the same error number, 4017, as the repeated-init error.
            CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR,msg+e.toString());
        } catch (IllegalStateException e) {
            // can happen when the port is shut down while reading; only traced
            if (trace.general) trace.error("Exception while reading from serial port", e);
        }
    }

    /**
     * Assemble the data received of the serial link
     * data is read in blocks of up to 2000 bytes and must be assembled into pakets specific to the
     * protocol being used.
     * @param readBuffer
     * @param numBytes
     */
    protected void assembleData(byte[] readBuffer, int numBytes) {
        // FIXME in someways we could improve performance by assembling the datagrams incrementally as
        // as they arrive but that is ok for now.

        // default is to just send up as is.  Up must assemble
        Packet p = createPacket(readBuffer, numBytes);
        // This dereferences mySerialPort directly, so it needs the verbose flag and a port that is
        // still attached.
        if (trace.verbose) trace.info(  "IN("+mySerialPort.getName()+"): " + debugDump(p));
        process(p);
    }

    /**
     * Calls data is read directly by this object and used to assemble the packet.
     * The event we are monitoring, however, is whenever there is enough data to form
     * the packet.
     * @param event
     */
    public void serialEvent(SerialPortEvent event) {
        switch(event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                // Only DATA_AVAILABLE is handled; every other event type is ignored.
                if(mySerialPort != null) processData();
                break;
        }

    }

    protected abstract Packet createPacket(byte[] data, int length);
}
