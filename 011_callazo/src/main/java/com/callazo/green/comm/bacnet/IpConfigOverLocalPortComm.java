package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

/**
 * This class sends and receives commands to a module in order to carry out operations such as setting and getting
 * the IP configuration on the module.
 * This class is specifically for sending and receiving data through a local serial port connected to the module.
 */

public class IpConfigOverLocalPortComm
  implements IEventConsumer, SerialPortEventListener
{
  /**
   * Shared by all instances of this class; the flags detail and general gate the info and error
   * output below.
   */
  private static final CJTrace trace = new CJTrace(IpConfigOverLocalPortComm.class);
  private final int SERVICENUMBER_2 = 2;

  /**
   * Handoff slot between the serial event thread and the waiting sender. It is written and cleared
   * only while holding lock, and a non-null value means an unconsumed response.
   */
  private volatile String receivedData = null;
  private Object lock = new Object();

  private String serialPortName;
  private SerialPort serialPort;
  /**
   * The address handed to the protocol object. These commands go straight down the local port, so
   * no network address is involved.
   */
  private String targetDeviceId = "DEV:0";
  private NetworkEapiProtocol networkEapiProtocol;
  private IpConfigHelper commHelper;

  /**
   * Constructs a comm object that sends commands to a module through a local serial port.
   *
   * @param serialPortName the name of the serial port to send commands to.
   * @param baudRate the baud rate for the serial port.
   *
   * @throws CJException
   */
  protected IpConfigOverLocalPortComm(String serialPortName, int baudRate)
    throws CJException
  {
    this.serialPortName = serialPortName;
    // The protocol object must exist before initialize(), because commands can be sent as soon as
    // the listener is attached.
    networkEapiProtocol = new NetworkEapiProtocol(targetDeviceId);
    commHelper = new IpConfigHelper();
    initialize(baudRate);
  }

  /**
   * Initializes the serial port.
   *
   * @param baudRate the baud rate for the serial port.
   *
   * @throws CommException if any exception occurs while adding the serial port listener.
   * @throws SerialPortException if any exception occurs while initializing the serial port.
   */
  private void initialize(int baudRate) throws CommException, SerialPortException
  {
    try
    {
      if (trace.detail)
        trace.info("Initializing communications");

      // The port is always opened as 8 data bits, 1 stop bit and no parity. Only the baud rate
      // comes from the caller.
      serialPort = SerialPortManager.initializeSerialPort(serialPortName, baudRate,
        NetworkEapiProtocol.DATABITS_8, NetworkEapiProtocol.STOPBITS_1.intValue(),
        NetworkEapiProtocol.PARITY_NONE.intValue());
      initializeSerialPortListener();

      if (trace.detail)
        trace.info("Communications initialized");
    }
    catch (SerialPortException spe)
    {
      String msg = "Exception while initializing serial port: " + spe.getMessage();
      CommEnvironment.logError(ErrorNumber.SERIAL_PORT_ERROR, msg);
      if (trace.general) trace.error(msg, spe);
      // The error is rethrown after it is logged, so construction fails and no half-opened object
      // is returned.
      throw spe;
    }
  }

  /**
   * Initializes the serial port listener.
   *
   * @throws CommException if any exception occurs while adding the serial port listener.
   */
  private void initializeSerialPortListener() throws CommException
  {
    // Locking the port keeps the listener swap and the notify setting together, so no other code
    // holding the same monitor sees a port with no listener.
    synchronized (serialPort)
    {
      try
      {
        // Any earlier listener is removed first, because a port accepts only one event listener
        // and adding a second throws.
        serialPort.removeEventListener();
        serialPort.addEventListener(this);
      }
      catch (Exception e)
      {
        String msg = "Exception while adding serial port listener: ";
        CommEnvironment.logError(ErrorNumber.SERIAL_PORT_ERROR, msg + e.getMessage());
        if (trace.general) trace.error(msg, e);
        throw new CommException(msg, CommException.CANNOT_CONNECT);
      }
      // Without this the listener never receives data-available events, and every command would
      // time out in pollForReceivedData.
      serialPort.notifyOnDataAvailable (true);
    }
  }

  /**
   * Closes the serial port.
   */
  protected void shutdown()
  {
    if (trace.detail) trace.info("Closing serial port.");

    serialPort.close();

    if (trace.detail) trace.info("Serial port closed.");
  }

  /**
   * Sets the IP configuration of the module.
   *
   * @param newIpAddr the new IP address for the module.
   * @param newGatewayIpAddr the new gateway IP address for the module.
   * @param newSubnetMask the new subnet mask for the module.
   * @param newBacnetPortNumber the new BACnet port number for the module.
   *
   * @throws CJException if any error occurs while setting the module IP configuration.
   */
  protected void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask,
    int newBacnetPortNumber) throws CJException
  {
    // send command to set the IP address.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_IP_ADDRESS, newIpAddr);

    // send command to set the gateway IP address.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, newGatewayIpAddr);

    // send command to set the subnet mask.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_SUBNET_MASK, newSubnetMask);

    // send command to set the BACnet port number.
    String portNumberStr = Integer.toString(newBacnetPortNumber);
    // The port number is sent as decimal text, so for example 47808 goes out as the argument
    // "47808".
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_UDP_PORT, portNumberStr);

    // reset the module if needed
    if (commHelper.getResetRequired())
    {
      // The reset happens only once, after all four values are set, rather than after each one.
      // The module is then reachable at the new settings.
      resetDevice();
    }
  }

  /**
   * Gets the IP configuration of the module.
   *
   * @return a list of the IP configuration including the IP address, gateway IP address, subnet mask, and BACnet port number.
   *         the list is ordered based on position where the items in the array is as follows:
   *         index 0: IP address
   *         index 1: gateway IP address
   *         index 2: subnet mask
   *         index 3: BACnet port number
   *
   * @throws CJException if any error occurs while getting the module IP configuration.
   */
  protected String[] getIpConfiguration() throws CJException
  {
    // The order of the slots is fixed by the javadoc contract: IP, gateway, mask, port. Each slot
    // costs one round trip to the module, and the first failure aborts the whole call.
    String[] result = new String[4];

    result[0] = getIp();
    result[1] = getGatewayIp();
    result[2] = getIpSubnetMask();
    result[3] = Integer.toString(getBacnetPortNumber());

    return result;
  }

  /**
   * Sets the IP address of the module.
   * If the module requires a reset, this method will reset the module - automatically waiting until
   * the module is operational again.
   *
   * @param newIpAddr the new IP address for the module.
   *
   * @throws CJException if any error occurs while setting the module IP address.
   */
  protected void setIp(String newIpAddr) throws CJException
  {
    // send command to set the IP address.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_IP_ADDRESS, newIpAddr);

    // reset the module if needed
    if (commHelper.getResetRequired())
    {
      resetDevice();
    }
  }

  /**
   * Gets the IP address of the module.
   *
   * @return the IP address of the module.
   *
   * @throws CJException if any error occurs while getting the module IP address.
   */
  protected String getIp() throws CJException
  {
    // send command to get the IP address
    String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_IP_ADDRESS);

    // extract the IP address from the response
    String result = commHelper.extractIpAddress(response);
    return result;
  }

  /**
   * Sets the gateway IP address of the module.
   * If the module requires a reset, this method will reset the module - automatically waiting until
   * the module is operational again.
   *
   * @param newGatewayIpAddr the new gateway IP address for the module.
   *
   * @throws CJException if any error occurs while setting the module gateway IP address.
   */
  protected void setGatewayIp(String newGatewayIpAddr) throws CJException
  {
    // send command to set the gateway IP address.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, newGatewayIpAddr);

    // reset the module if needed
    if (commHelper.getResetRequired())
    {
      resetDevice();
    }
  }

  /**
   * Gets the gateway IP address of the module.
   *
   * @return the gateway IP address of the module.
   *
   * @throws CJException if any error occurs while getting the module gateway IP address.
   */
  protected String getGatewayIp() throws CJException
  {
    // send command to get the gateway IP address
    String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY);

    // extract the IP address from the response
    String result = commHelper.extractIpAddress(response);
    return result;
  }

  /**
   * Sets the subnet mask of the module.
   * If the module requires a reset, this method will reset the module - automatically waiting until
   * the module is operational again.
   *
   * @param newSubnetMask the new subnet mask for the module.
   *
   * @throws CJException if any error occurs while setting the module subnet mask.
   */
  protected void setIpSubnetMask(String newSubnetMask) throws CJException
  {
    // send command to set the subnet mask.
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_SUBNET_MASK, newSubnetMask);

    // reset the module if needed
    if (commHelper.getResetRequired())
    {
      resetDevice();
    }
  }

  /**
   * Gets the subnet mask of the module.
   *
   * @return the subnet mask of the module.
   *
   * @throws CJException if any error occurs while getting the module subnet mask.
   */
  protected String getIpSubnetMask() throws CJException
  {
    // send command to get the subnet mask
    String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_SUBNET_MASK);

    // extract the subnet mask from the response
    String result = commHelper.extractIpAddress(response);
    return result;
  }

  /**
   * Sets the BACnet port number of the module.
   * If the module requires a reset, this method will reset the module - automatically waiting until
   * the module is operational again.
   *
   * @param newPortNumber the new BACnet port number for the module.
   *
   * @throws CJException if any error occurs while setting the module BACnet port number.
   */
  protected void setBacnetPortNumber(int newPortNumber) throws CJException
  {
    // send command to set the port number.
    String portNumberStr = Integer.toString(newPortNumber);
    sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_UDP_PORT, portNumberStr);

    // reset the module if needed
    if (commHelper.getResetRequired())
    {
      resetDevice();
    }
  }

  /**
   * Gets the BACnet port number of the module.
   *
   * @return the BACnet port number of the module.
   *
   * @throws CJException if any error occurs while getting the module BACnet port number.
   */
  protected int getBacnetPortNumber() throws CJException
  {
    // send command to get the port number
    String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_UDP_PORT);

    // extract the port number from the response
    String portNumberStr = commHelper.extractIpAddress(response);
    // The reply is parsed with the same extractor used for addresses. A non-numeric reply throws
    // NumberFormatException, which is not a CJException.
    int result = Integer.parseInt(portNumberStr);
    return result;
  }

  /**
   * Resets the module and waits for the module to be operational.
   *
   * @throws CJException if an error occurs while resetting the module.
   */
  protected void resetDevice() throws CJException
  {
    // send command to reset the module
    sendCommand(NetworkEapiProtocol.COMMAND_RESET, NetworkEapiProtocol.VAR_EMPTY);

    // waitForOperational gives up after three attempts to read the IP, with no delay between them.
    // Each attempt can take up to the 10 second response wait.
    if(!waitForOperational())
    {
      String msg = "Module did not become operational after reset.  Consider increasing timeout value.";
      trace.error(msg);
      CJProduct.logFault(msg);
      throw new CJException(msg);
    }
    // The flag is cleared only after the module answers again. A failed reset leaves it set, so a
    // later set call will try the reset again.
    commHelper.setResetRequired(false);
  }

  /**
   * Sends a command to the module.
   * The caller will get an exception if the module doesn't respond or returns a reported error.
   *
   * @param cmd_type the type of command to send.
   * @param variable_name the variable the command applies to.
   * @param data the command argument, or null if there is none.
   *
   * @return the response from the module.
   *
   * @throws CJException if the response is missing, its checksum does not match, or it contains a reported error.
   */
  private String sendCommand(int cmd_type, int variable_name, String data) throws CJException
  {
    // build the command
    String commandPart = networkEapiProtocol.buildCommand(cmd_type, variable_name, data);
    // Framing is '{' + body + two hex checksum digits + '}'. The checksum covers only the body,
    // not the braces.
    String commandComplete = '{' + commandPart + networkEapiProtocol.calculateChecksum(commandPart) + '}';
    if (trace.detail) trace.info("Command built: " + commandComplete);

    // send the command
    String response = send(commandComplete);

    if (trace.detail) trace.info("Command sent");

    // The response is checked for its checksum before errors, so a corrupt reply is reported as a
    // checksum failure and not as a module error.
    if(!commHelper.doesDataMatchChecksum(response))
      throw new CJException(ErrorNumber.CHECKSUM_MISMATCH_ERROR, "Checksums do not match. Response: " + response);

    if(commHelper.hasErrors(cmd_type, variable_name, response))
      throw new CJException(commHelper.getErrorMessage());

    // return the response
    return response;
  }

  /**
   * Sends a command without an argument to the module.
   * The caller will get an exception if the module doesn't respond or returns a reported error.
   *
   * @param cmd_type the type of command to send.
   * @param variable_name the variable the command applies to.
   *
   * @return the response from the module.
   *
   * @throws CJException if the response is missing, its checksum does not match, or it contains a reported error.
   */
  private String sendCommand(int cmd_type, int variable_name) throws CJException
  {
    return sendCommand(cmd_type, variable_name, null);
  }

  /**
   * Sends the command through the serial port.
   * The caller will get an exception if the module doesn't respond.
   *
   * @param command the data to send to the module.
   *
   * @return the response from the module.
   *
   * @throws CJException if no response is received.
   */
  private String send(String command)
          throws CJException
  {
    String response = null;

    try
    {
      // send command to module
      serialPort.getOutputStream().write(command.getBytes());
    }
    catch (IOException e)
    {
      // A write failure is only traced and not thrown. It then shows up as a "No response" timeout
      // from pollForReceivedData.
      if (trace.general) trace.error("Error writing to serial port (" + serialPort.getName() + "):" + e);
    }

    // wait for the response
    response = pollForReceivedData();

    // if there is no response (timeout), throw exception
    if (response == null)
    {
      String msg = "No response after sending command: " + command +
        ".  Verify: 1. device power; 2. good physical connection; and 3. driver supports remote management of IP configuration.";
      throw new CJException(ErrorNumber.NO_RESPONSE, msg);
    }

    return response;
  }

  /**
   * Collects <code>byte</code>s to build a complete response from the module.
   * Data from the input stream may be incomplete or delayed.  This method waits a fixed amount of time
   * until the entire message identified by '>' is received or until the timer expires.
   * If the timer expires, the message may be empty or incomplete.
   *
   * @return a complete response from the module.  May be incomplete or empty if no response is received.
   */
  private String getCompleteResponse()
  {
    // This is a busy loop of up to 50 seconds running on the serial event thread. It ends early
    // once a '>' prompt has arrived.
    int timeout = 50;  // variable to keep track of time out
    CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);  // start timer

    StringBuffer completeResponse = new StringBuffer(); // place to store partial/complete responses

    while (!timer.expired())  // while we didn't timeout
    {
      // read in whatever bytes we have available
      completeResponse = completeResponse.append(readResponse());
      String response = completeResponse.toString();

      // if the entire message is present, then we have the entire response
      if(response.indexOf(">") != -1)
      {
        if (trace.detail) trace.info("Received complete response: " + completeResponse.toString());
        return completeResponse.toString();
      }
    }

    return completeResponse.toString(); // let caller deal with incomplete response
  }

  /**
   * Reads bytes from the input stream and converts the read bytes into a String.
   * If no bytes are available in the stream, an empty String is returned.
   *
   * @return the String representation of the bytes read or an empty String if no bytes are read.
   */
  private String readResponse()
  {
    // create buffer to store response in format byte[]
    byte responseBytes[] = new byte [64];

    // create empty "place-holder" String
    String response = "";

    // create local variable to hold # of bytes we actually read in
    int numBytes = 0;

    try
    {
      // look for data
      InputStream is = serialPort.getInputStream();
      if (is.available() > 0)
      {
        // to get here, data must be present.  If our timeout expires before we read in all the bytes in the
        // message, we'll deal with the incomplete response elsewhere in this class.  However, if the timeout doesn't
        // expire and we never actually receive a complete response, we have a problem.
        try
        {
          numBytes = is.read(responseBytes);
          if (trace.detail) trace.info("Number of bytes read: " + numBytes);
        }
        catch (IOException e)
        {
          if (trace.general) trace.error("Error reading from serial port (" + serialPort.getName() + "):" + e);
        }

        // read returns -1 at end of stream, which leaves the empty string in place.
        if (numBytes > -1)
        {
          response = new String(responseBytes, 0, numBytes);
        }
      }
    }
    catch (IOException e)
    {
      if (trace.general) trace.error("Can not get an input stream.");
    }

    return response;
  }

  /**
   * Unimplemented.
   */
  public void processCMnetEvent(Packet event)
    throws CommException
  {
  }

  /**
   * Unimplemented.
   */
  public void processBACnetEvent(Buffer buffer)
  {
  }

  /**
   * Always returns false.
   */
  public boolean useDeadList()
  {
    return false;
  }

  /**
   * Always returns service number 2.
   */
  public int getServiceNumber()
  {
    return SERVICENUMBER_2;
  }

  /**
   * Gets the Network EAPI Protocol necessary to be able to send commands with this comm object.
   *
   * @return the protocol currently being used by this comm object.
   */
  protected NetworkEapiProtocol getProtocol()
  {
    return networkEapiProtocol;
  }

  /**
   * Whenever data is available in the serial port stream, this method is triggered and builds a complete response
   * from the module.
   *
   * @param serialPortEvent the SerialPortEvent object.
   */
  public void serialEvent(SerialPortEvent serialPortEvent)
  {
    synchronized (lock)
    {
      // check that the serial port exists
      if (serialPort != null)
      {
        try
        {
          // get the data from the serial port
          receivedData = new String(getCompleteResponse().getBytes("8859_1"));

          if (trace.detail) trace.info("Response: " + receivedData);

          // let any thread that's waiting (pollForReceivedData) know that the data is available
          lock.notifyAll();
        }
        catch (UnsupportedEncodingException e)
        {
          throw new CJRuntimeException("Unsupported character set", e);
        }
      }
    }
  }

  /**
   * Waits for the response from the serial port.
   * Forces the method to wait until the SerialPortEvent is triggered indicating data is available on the serial port.
   *
   * @return the data received from the serial port, or null if none was received in time.
   */
  private String pollForReceivedData()
  {
    synchronized (lock)
    {
      // The total wait for a reply is 10 seconds, checked once per second. A reply whose serial
      // event is still gathering bytes when this runs out is lost to this call and will be picked
      // up by the next one.
      int timeout = 10;
      CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS); // start timer

      try
      {
        while (!timer.expired())
        {
          if (trace.detail) trace.info("Entering wait for response.");
          lock.wait(1000); // Wait one second. Return is immediate if a notifyAll() was called in the interim
          if (trace.detail) trace.info("Leaving wait for response with receivedData: " + receivedData);

          // The inner loop runs at most once. It keeps data containing the prompt (62 is '>') and
          // drops anything else, then waits again.
          while (receivedData != null)
          {
            int prompt = 62;
            if (receivedData == null || receivedData.indexOf(prompt) != -1)
              break;

            // discard any data until we find prompt, i.e. assume any other data is garbage
            receivedData = null;
          }

          if (receivedData != null)
            break;
        }
      }
      catch (InterruptedException e)
      {
        String msg = "'wait' was interrupted unexpectedly.";
        if (trace.general) trace.error(msg, e);
        // The interrupt is logged and swallowed, and the thread's interrupt status is not
        // restored.
        CJProduct.logFault(msg);
      }

      // The slot is cleared on every exit, including timeout and interrupt, so a stale reply is
      // never returned for the next command.
      String response = receivedData;
      receivedData = null;
      return response;
    }
  }

  /**
   * Waits for the module to be operational.<br>
   * The wait is limited to a number of attempts to query the module.
   *
   * @return true if the module became operational, false if all attempts failed.
   */
  private boolean waitForOperational()
  {
    final int WAIT_LOOPS = 3;

    for (int ii = 0; ii < WAIT_LOOPS; ii++)
    {
      try
      {
        // Anything other than 0 counts as not ready. getDeviceStatus turns a failed IP read into
        // 4, so the catch below is rarely reached.
        int status = getDeviceStatus();
        if (0 == status)
        {
          if (trace.detail) trace.info("Device now operational");
          return true;
        }
      }
      catch (CJException e)
      {
        if (trace.general) trace.info("Waiting for device to become operational.");
      }
    }

    return false;
  }

  /**
   * Gets the status of the module.
   *
   * @return 0 if the module responds, or 4 if the module does not respond.
   *
   * @throws CJException if any error occurs.
   */
  private int getDeviceStatus() throws CJException
  {
    try
    {
      // A successful IP read is the only proof that the module is up. The address itself is not
      // used.
      String ipAddr = getIp();
      if (trace.detail) trace.info("Device now operational");
      return 0;
    }
    catch (CJException e)
    {
      if (trace.detail) trace.info("Waiting for device to become operational.");
      return 4;
    }
  }
}
