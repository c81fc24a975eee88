package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serial data link that has no thread of its own. Input is handled on the serial library's event
 * thread through serialEvent.
 */
public abstract class DataLinkSerial extends BaseDataLink implements SerialPortEventListener {

  private static final CJTrace trace = new CJTrace(DataLinkSerial.class);

  /**
   * Upper bound on a single read. Larger frames arrive in several chunks, and assembleData must
   * join them.
   */
  private static final int MAX_DG_SIZE = 2000;
  private SerialPort mySerialPort;
  private Object serialPortMonitor = new Object();

  public DataLinkSerial(SerialPort serialPort) {
    mySerialPort = serialPort;
    int datarate = 9600; //Just assume 9600 when no serial port is set yet.
    if (mySerialPort != null) {
      datarate = mySerialPort.getBaudRate();
    }
    DLObservable = new DLStatGroup("DataLink Serial", datarate);
  }

  /**
   * Needed just in case we need to re-initialize.
   * I.e. if we need to change networks, make corrections, etc.
   */
  public void init(SerialPort serialPort) throws CommException {
    // The port has to have been released by closeDataLink, which sets it to null, before another
    // port can be attached.
    if (mySerialPort != null) {
      throw new CommException(4017, "Serial port can not be initialized multiple times. Check that the port was correctly closed before calling initialize again. ");
    }
    mySerialPort = serialPort;
    init();//Call the real datalink initialize method.
  }


  public SerialPort getSerialPort() {
    return mySerialPort;
  }

  public Object getMonitor() {
    return serialPortMonitor;
  }


  /**
   * Called once at start up, then again if the serial port has been re-initialized.
   *
   * @throws CommException
   */
  public void init() throws CommException {
    // Without a port, initialization is skipped silently and the link stays not alive.
    if (mySerialPort != null) {
      super.init();
    }
  }

  public String toString() {
    if (mySerialPort == null) return "No serial port attached ";
    return mySerialPort.getName();
  }


  /**
   * There is no thread that runs that we should start.  For RS-485, a datalink listener is an event listener that
   * we set on the serial port.
   *
   * @param name not needed as we have no thread to start
   */
  public void start(String name) {
    // no-op
  }

  public boolean isAlive() {
    return (mySerialPort != null);
  }

  /**
   * Is the configuration of this piece of hardware likely to change, or be post-initialized after startup?
   *
   * @return True if config can change
   */
  public boolean isTicklish() {
    return true;  // Serial port can come and go
  }

  /**
   * The listener is removed and the reference is dropped, but the SerialPort itself is not closed.
   */
  public void close() {
    // We won't close the serial port, but others may well want to.
    // However, we must remove any listeners that we put on there as part
    // of our operation.

    closeDataLink(); // In this case, that's all we do that's special.
    DLObservable.close();
  }

  public void uninitializeDataLink() {
    closeDataLink();       // Close the local connection of this DL to the serial port.
  }


  /**
   * Send the packet out.  Dig through the DL address, to find out how to get there.
   *
   * @param p packet to send.
   */
  public void send(Packet p) {
    try {
      if (mySerialPort == null) {
        if (trace.verbose) trace.error("Serial port is null! Cannot write packet " + debugDump(p) + " to serial port", new Throwable());
        return;
      }
      // Make sure we only write from one thread at a time to the serialPort.
      synchronized (serialPortMonitor) {
        if (trace.verbose) trace.info("OUT(" + mySerialPort.getName() + "): " + debugDump(p));

        DLObservable.updateRawOut(p.getData().length);

        // A second check is needed because closeDataLink can null the port between the first check
        // and entering the monitor.
        if (mySerialPort == null) {
          // The port may have been closed by another thread.
          return;
        }
        OutputStream os = mySerialPort.getOutputStream();
        os.write(p.getData());
      }
    } catch (IOException e) {
      String msg = "DL_UNITDATA_request() IOException. No request could be made due to input/output exception. ";
      if (trace.general) trace.error(msg + e);
      CommEnvironment.logError(4016, msg + e.toString());
      // A write failure detaches this link from the port, and isAlive then reports false until
      // init(SerialPort) is called.
      close();
    }
  }


  /**
   * A DataLink class must define this method.
   */
  protected void initializeDataLink() throws CommException {
    if (mySerialPort == null) return;     // Port could've been closed.
    synchronized (serialPortMonitor) {
      try {
        mySerialPort.addEventListener(this);
      } catch (Exception e) {
        String msg = "Exception while adding serial port listener: ";
        CommEnvironment.logError(4021, msg + e.getMessage());
        if (trace.general) trace.error(msg, e);
        throw new CommException(msg, 106);
      }
      mySerialPort.notifyOnDataAvailable(true);
    }
  }


  /**
   * A DataLink class must define this method.
   */
  protected void closeDataLink() {
    if (mySerialPort == null) return;     // Port could've been closed.
    // When two threads close at the same time, the second one enters the monitor after the first
    // has finished, sees the port as null and returns.
    synchronized (serialPortMonitor) {
      if (mySerialPort == null) return;     // Port could've been closed.
      try {
        mySerialPort.notifyOnDataAvailable(false);
      } catch (NullPointerException e) {
        // suppress.  Got null pointer exception if trying to call
        // notifyOnDataAvailable after removeEventListener has already been called.
        // This apparently can happen if two threads want to close the dl at the same
        // time, which can happen in error conditions.
      }
      mySerialPort.removeEventListener();
      mySerialPort = null;
    }
  }


  /**
   * This method needed for the DataLink layer in general, but not needed during the
   * processing of an event related to data becoming available on an RS-485 serial port.
   *
   * @return The packet read in.  (Never return)
   */
  protected Packet read() {
    throw new UnsupportedOperationException("");
  }


  /**
   * Process the data that was coming in on the serial port
   */
  private void processData() {
    if (mySerialPort == null) return;     // Port could've been closed.

    // A local copy is taken so that reads continue on a stable reference even if another thread
    // nulls the field while a read is in progress.
    SerialPort localCopy = null;
    synchronized (serialPortMonitor) {
      if (mySerialPort == null) return;     // Port could've been closed.
      localCopy = mySerialPort;
    }

    try {
      while (localCopy.getInputStream().available() > 0) {
        byte[] readBuffer = new byte[MAX_DG_SIZE];
        int numBytes = localCopy.getInputStream().read(readBuffer);

        DLObservable.updateRawIn(numBytes);

        assembleData(readBuffer, numBytes);

        try {
          // The short pause lets more bytes arrive before available() is checked again, so a frame
          // is less likely to be cut into tiny chunks.
          Thread.sleep(10);
        } catch (InterruptedException ep) {
          // no-op
        }
      }
    } catch (IOException e) {
      String msg = "Exception while reading from serial port";
      if (trace.general) trace.error(msg, e);
      CommEnvironment.logError(4017, msg + e.toString());
    } catch (IllegalStateException ei) {
      // Since this method is called asynchronously, we may have a race condition where the
      // input stream has been set to null.
      // There is no way to detect whether the InputStream is open, therefore we should catch
      // the IllegalStateException and just error.
      if (trace.general) trace.error("Exception while reading from serial port", ei);
    }
  }


  /**
   * Allow the serial-port dl to process the given data that just came in.
   *
   * @param readBuffer the byte array
   * @param numBytes   the number of bytes to process.  i.e. the bytes that just came in.
   */
  protected void assembleData(byte[] readBuffer, int numBytes) {
    Packet p = createPacket(readBuffer, numBytes);

    if (trace.verbose) trace.info("IN(" + mySerialPort.getName() + "): " + debugDump(p));

    process(p);
  }


  /**
   * Create a packet
   *
   * @param buffer the bytes that were read
   * @param length the number of bytes in the buffer to use
   * @return the packet created from the bytes
   */
  protected abstract Packet createPacket(byte[] buffer, int length);


  /**
   * Method required by the SerialPortEventListener to make sure we process any input data.
   *
   * @param event The serialport event.
   */
  public void serialEvent(SerialPortEvent event) {
    switch (event.getEventType()) {
      // There is no break here, so control falls through to default, which only breaks.
      case SerialPortEvent.DATA_AVAILABLE:{
        if (mySerialPort != null) processData();     // might be closed now
      }

      default:
        break;
    }
  }
}
