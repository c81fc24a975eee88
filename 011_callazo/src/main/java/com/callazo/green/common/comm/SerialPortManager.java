/*
 * Lists the machine's serial ports and opens one with given line settings, using the gnu.io port
 * identifiers. The two listing methods differ in one way only: one skips ports that some owner
 * already holds, and the other returns them all. Opening a port looks it up by exact name, refuses
 * it if it is owned, and then opens and configures it. Every failure along that path is reported
 * as a SerialPortException.
 */
package com.callazo.green.common.comm;

import com.callazo.green.common.CJTrace;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialPortManager
{
	private static final CJTrace trace = new CJTrace(SerialPortManager.class);

	/**
	 * Returns the names of serial-type ports with no current owner, in enumeration order, or an
	 * empty list if there are none.
	 */
	public static List<String> getAvaliableSerialPorts()
	{
		List<String> portNames = new ArrayList<String>();
    Enumeration portList = CommPortIdentifier.getPortIdentifiers();
    while(portList.hasMoreElements())
    {
      CommPortIdentifier aPortId = (CommPortIdentifier)portList.nextElement();
      if (aPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
      {
      	if (!aPortId.isCurrentlyOwned())
      	{
					if (trace.general)
					{
						trace.info("Found serial port :"+aPortId.getName());
					}
					portNames.add(aPortId.getName());
      	}
      }
    }
		return portNames;
	}

	/**
	 * Returns the same names as the method above, but without the ownership filter, so ports that
	 * are in use are included.
	 */
	public static List<String> getAllSerialPorts()
	{
		List<String> portNames = new ArrayList<String>();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while(portList.hasMoreElements())
		{
			CommPortIdentifier aPortId = (CommPortIdentifier)portList.nextElement();
			if (aPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				{
					if (trace.general)
					{
						trace.info("Found serial port :"+aPortId.getName());
					}
					portNames.add(aPortId.getName());
				}
			}
		}
		return portNames;
	}

	/**
	 * ownersName is the label that getCurrentOwner reports to other users of the port. The
	 * returned port is open, and the caller must close it.
	 */
	public static SerialPort initializeSerialPort(String ownersName, String portName, int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException
	{
		CommPortIdentifier portId = getCommPortId(portName);
		SerialPort serialPort = null;
		if (!portId.isCurrentlyOwned())
		{
			try
			{
				// The timeout argument is in milliseconds, so the open waits up to two seconds for
				// the port.
				serialPort = (SerialPort)portId.open(ownersName, 2000);
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				// The values are passed to the driver unchanged. If it rejects them,
				// UnsupportedCommOperationException is thrown and handled below.
				serialPort.setSerialPortParams(baudRate,dataBits,stopBits,parity);
				serialPort.setDTR(true);
				serialPort.setRTS(true);
				return serialPort;
			}
			catch (PortInUseException pe)
			{
        if (serialPort != null)
					serialPort.close();
				String msg = "Serial port "+portName+" could not be opened : " + pe.getMessage();
				throw new SerialPortException(msg);
			}
			catch (UnsupportedCommOperationException ue)
			{
				// The port was already opened at this point, so it is closed before the exception
				// is rethrown, leaving it unowned.
				if (serialPort != null)
					serialPort.close();
				String msg = "Exception occured opening port "+portName+": " + ue.getMessage();
				throw new SerialPortException(msg);
			}
		}
		// This is reached only when the port was already owned when it was looked up.
		String msg = "Port "+portName+" currently owned by another user :"+portId.getCurrentOwner();
		if (trace.general)
		{
			trace.info(msg);
		}
		throw new SerialPortException(msg);
	}

	/**
	 * Uses the port name itself as the owner label.
	 */
	public static SerialPort initializeSerialPort(String portName, int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException
	{
		return initializeSerialPort(portName, portName, baudRate, dataBits, stopBits, parity);
	}

	/**
	 * Name matching is exact and case-sensitive. The first port of any type with that name is
	 * returned, not only serial ports.
	 */
	private static CommPortIdentifier getCommPortId(String portName) throws SerialPortException
	{
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements())
		{
			CommPortIdentifier portId = (CommPortIdentifier)portList.nextElement();
			if (portId.getName().equals(portName))
			{
				return portId;
			}
		}
		throw new SerialPortException("Port with name \"" + portName + "\" not found");
	}




}
