package com.callazo.green.common.comm;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Utility methods for handling mac addresses in serialized form.
 */
public class CJCommUtility
{

	private static final int PORT_MINIMUM = 1;
	private static final int PORT_MAXIMUM = 65535;

	public static final int OCTET_MINIMUM = 0;
	public static final int OCTET_MAXIMUM = 255;


	/**
	 * Parse a String containing a mac address into the bytes of that address.
	 * The default port will be used for any BACnet address that does not specify a port.  The port
	 * is ignored for other Media types.
	 * @param macString A String containing a dotted decimal mac address.
	 * @param mediaType The media type of the device.
	 * @param defaultPort The default port to be used if no port is encoded in the mac address.
	 * @return The bytes of the parsed mac address.
	 * @throws CJException If the macString contained information that could not be interpreted.
	 */
	public static byte[] parseMacAddressString(String macString, MediaType mediaType, int defaultPort) throws CJException
	{
		try
		{
			byte[]	mac;
			// Single-byte media take a plain decimal number; the cast keeps only the low 8 bits,
			// so "256" becomes 0 and "-1" becomes 0xFF without an error.
			if (mediaType == MediaType.ARCNET || mediaType == MediaType.MS_TP || mediaType == MediaType.CMNET || mediaType == MediaType.CCN)
			{
				mac = new byte[1];
				mac[0] = (byte)Integer.parseInt(macString);
			}
			else if (mediaType == MediaType.ETHERNET)
			{
				mac = new byte[6];
				// Six hex fields separated by dashes; extra fields after the sixth are ignored,
				// and too few raise NoSuchElementException, reported below as a parse failure.
				StringTokenizer macTok = new StringTokenizer(macString, "-");
				for (int i = 0; i < 6; i++)
					mac[i] = (byte)Integer.parseInt(macTok.nextToken(), 16);
			}
			else if (mediaType == MediaType.BACNET_IP)
			{
				mac = new byte[6];
				StringTokenizer macTok = new StringTokenizer(macString, ".:");
				for (int i = 0; i < 4; i++)
					mac[i] = (byte)Integer.parseInt(macTok.nextToken());

				int intPort = defaultPort;
				if (macTok.hasMoreTokens())
				{
					String port = macTok.nextToken();
					// Integer.decode accepts "0xBAC0" and "47808" alike; a leading zero makes it
					// octal.
					intPort = Integer.decode(port);                         // This will handle port numbers specified in Hex or Decimal
				}
				// Port is stored big-endian in the last two bytes, e.g. 0xBAC0 gives mac[4]=0xBA,
				// mac[5]=0xC0; bits above 16 are dropped.
				mac[4] = (byte)(intPort >> 8);
				mac[5] = (byte)(intPort & 0xff);
			}
			else
			{
				throw new CJDataValueException("Bad media type value " + mediaType);
			}
			return mac;
		}
		catch (CJException e)
		{
			// Keeps the original CJException and adds the offending input rather than wrapping it.
			e.addInfo("Could not parse <" + macString + "> as type " + mediaType + ".");
			throw e;
		}
		catch (NumberFormatException e)
		{
			throw new CJDataValueException("Couldn't parse the address <" + macString + "> as type " + mediaType + ".");
		}
		catch (NoSuchElementException e)
		{
			throw new CJDataValueException("Couldn't parse the address <" + macString + "> as type " + mediaType + ".");
		}
	}


	/**
	 * Create a human readable address String from a byte[] containing the mac address.
	 * Does NOT include port info for BACnet.
	 * @param mac The byte[] containing the mac address.
	 * @param mediaType The media type of the device.
	 * @return The human readable address String (i.e. 0.0.0.1)
	 * @throws CJException If the data in mac did not match the mediaType.
	 */
	public static String createSimpleMacAddressString(byte[] mac, MediaType mediaType) throws CJException
	{
		// Only the four IP octets are printed; the port bytes must still be present because the
		// length has to be 6.
		if (mediaType == MediaType.BACNET_IP)
		{
			if (mac.length != 6)
				throw new CJDataValueException("Can not create mac address string: media (" + mediaType + ")/size mismatch");
			StringBuffer result = new StringBuffer();
			result.append(mac[0] & 0xFF);
			result.append('.');
			result.append(mac[1] & 0xFF);
			result.append('.');
			result.append(mac[2] & 0xFF);
			result.append('.');
			result.append(mac[3] & 0xFF);
			return result.toString();
		}
		else
		{
			return createMacAddressString(mac, mediaType, 0);
		}
	}


	/**
	 * Create a human readable address String from a byte[] containing the mac address.
	 * @param mac The byte[] containing the mac address.
	 * @param mediaType The media type of the device.
	 * @param defaultBacnetPort The default BACnet port.  The port will not be printed if
	 *                          it matches this default port.
	 * @return The human readable address String (i.e. 0.0.0.1:0xBAC0)
	 * @throws CJException If the data in mac did not match the mediaType.
	 */
	public static String createMacAddressString(byte[] mac, MediaType mediaType, int defaultBacnetPort) throws CJException
	{
		StringBuffer result = new StringBuffer();
		if (mediaType == MediaType.ARCNET || mediaType == MediaType.MS_TP || mediaType == MediaType.CMNET || mediaType == MediaType.CCN)
		{
			if (mac.length != 1)
				throw new CJDataValueException("Can not create mac address string: media (" + mediaType + ")/size mismatch");
			result.append(mac[0] & 0xFF);
		}
		else if (mediaType == MediaType.ETHERNET)
		{
			if (mac.length != 6)
				throw new CJDataValueException("Can not create mac address string: media (" + mediaType + ")/size mismatch");
			result.append(CJIO.toHex(mac[0] & 0xFF, 2)).append('-')
				.append(CJIO.toHex(mac[1] & 0xFF, 2)).append('-')
				.append(CJIO.toHex(mac[2] & 0xFF, 2)).append('-')
				.append(CJIO.toHex(mac[3] & 0xFF, 2)).append('-')
				.append(CJIO.toHex(mac[4] & 0xFF, 2)).append('-')
				.append(CJIO.toHex(mac[5] & 0xFF, 2));
		}
		else if (mediaType == MediaType.BACNET_IP)
		{
			if (mac.length != 6)
				throw new CJDataValueException("Can not create mac address string: media (" + mediaType + ")/size mismatch");
			result.append(mac[0] & 0xFF).append('.')
				.append(mac[1] & 0xFF).append('.')
				.append(mac[2] & 0xFF).append('.')
				.append(mac[3] & 0xFF);
			// The port suffix is printed only when it differs from the given default, so passing
			// the usual port keeps common addresses short.
			byte msb = (byte)(defaultBacnetPort >> 8);
			byte lsb = (byte)(defaultBacnetPort & 0xff);
			if (msb != mac[4] || lsb != mac[5])
			{
				result.append(':').append("0x").append(CJIO.toHex(mac[4] & 0xFF, 2))
					.append(CJIO.toHex(mac[5] & 0xFF, 2));
			}
		}
		else if (mediaType == MediaType.UNKNOWN)
		{
			// With no media type the length decides: one byte is shown as decimal, and six bytes
			// ending in 0xBA 0xC0 are taken as BACnet/IP on that port.
			if (mac.length == 1)
				result.append(createMacAddressString(mac, MediaType.ARCNET, 0));
			else if (mac.length == 6)
			{
				// Passing 0 as the default makes the port always differ, so the ":0xBAC0" suffix
				// is always printed here.
				if (mac[4] == (byte)0xBA && mac[5] == (byte)0xC0)
					result.append(createMacAddressString(mac, MediaType.BACNET_IP, 0));
				else
					result.append("0x").append(CJIO.toHex(mac[0] & 0xFF, 2))
						.append(CJIO.toHex(mac[1] & 0xFF, 2))
						.append(CJIO.toHex(mac[2] & 0xFF, 2))
						.append(CJIO.toHex(mac[3] & 0xFF, 2))
						.append(CJIO.toHex(mac[4] & 0xFF, 2))
						.append(CJIO.toHex(mac[5] & 0xFF, 2));
			}
			else
				result.append("length==" + mac.length + "???");
		}
		else
		{
			throw new CJDataValueException("Can not create address string.  Media type is invalid " + mediaType);
		}
		return result.toString();
	}

	/**
	 * Create the raw string representation of the Ethernet address.
	 *
	 * @param mac the input byte array of the mac address
	 * @return a raw string representation of the mac address
	 * @throws CJDataValueException throw if length of mac is not 6 bytes.
	 */
	public static String createEthernetAddressRawString(byte[] mac) throws CJDataValueException
	{
		if (mac.length != 6)
			throw new CJDataValueException("Input has to be 6 bytes!");

		StringBuilder result = new StringBuilder();

		for (byte aMac : mac)
			result.append(CJIO.toHex(aMac & 0xFF, 2));

		return result.toString();
	}


	/**
	 * Creates a String representing a mac address specified as an IP address.
	 * The IP address must be 4 or 6 bytes.  The String created will not have the
	 * port appended if the IP address is only 4 bytes.
	 * @param mac The mac address to be converted to a String.
	 * @return The String containing the dotted decimal IP address and port (if size is sufficient).
	 */
	public static String createIPAddressString(byte[] mac)
	{
		// Expects at least 4 bytes, and 6 when longer than 4; a 5-byte array throws
		// ArrayIndexOutOfBoundsException on mac[5].
		StringBuffer result = new StringBuffer();
		result.append(mac[0] & 0xFF).append('.')
			.append(mac[1] & 0xFF).append('.')
			.append(mac[2] & 0xFF).append('.')
			.append(mac[3] & 0xFF);
		if (mac.length > 4)
		{
			result.append(':').append("0x")
				.append(CJIO.toHex(mac[4] & 0xFF, 2))
				.append(CJIO.toHex(mac[5] & 0xFF, 2));
		}
		return result.toString();
	}



	/**
	 * Adds a port number to a 4 octet IP address.
	 * @param ipAddress The IP address.  It will not be altered.
	 * @param port The port number.
	 * @return The new BACnet/IP style 6 octet address;
	 */
	public static byte[] addPortToIPAddress(byte[] ipAddress, int port)
	{
		// Always returns a new array, so the caller's ipAddress is never modified; it needs at
		// least 4 bytes.
		byte[] newaddress = new byte[6];
		for (int i = 0; i < 4; i++)
		{
			newaddress[i] = ipAddress[i];
		}
		newaddress[4] = (byte)(port >> 8);
		newaddress[5] = (byte)(port & 0xff);
		return newaddress;
	}

	/**
	 * Reads the port of a BACnet/IP style 6 octet address: the two octets, high first, that
	 * follow the 4 IP octets starting at offset.
	 */
	public static int getPortFromIPAddress(byte[] address, int offset)
	{
		return ((address[offset + 4] & 0xff) << 8) + (address[offset + 5] & 0xff);
	}

	/**
	 * Validates any form of non IP address as a decimal number between 0 and 255.
	 * @param value The string representing the non-IP address.
	 * @throws CJDataValueFormatException thrown when the address is not valid.
	 */
	public static void validateNonIpAddress(String value) throws CJDataValueFormatException
	{
		validateNonIpAddress(value, OCTET_MINIMUM, OCTET_MAXIMUM);
	}

	/**
	 * Validates any form of non IP address as a decimal number within the given range.
	 * @param value The string representing the non-IP address.
	 * @param min   The minimum allowable numerical value of the address.
	 * @param max   The maximum allowable numerical value of the address.
	 * @throws CJDataValueFormatException thrown when the address is not valid.
	 */
	public static void validateNonIpAddress(String value, final int min, final int max) throws CJDataValueFormatException
	{
		int numericValue = 0;
		try
		{
			// parseInt accepts a leading sign, so "-0" and "+5" pass when in range; null fails
			// here as a NumberFormatException.
			numericValue = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new CJDataValueFormatException("Invalid address. Must be between, and including, " + min + " to " + max + ".");
		}

		if (numericValue < min || numericValue > max)
			throw new CJDataValueFormatException("Invalid address. Must be between, and including, " + min + " to " + max + ".");
	}

	/**
	 * Validates the passed string is an IP address, i.e. nnn.nnn.nnn.nnn where nnn is value 0-255. Also validates an optional port.
	 *
	 * @param address    The string containing text representation of the IP address.
	 * @param allowsPort <code>true</code>, if a port may be given, and <code>false</code> if no port is allowed
	 * @throws CJDataValueFormatException thrown when the address is not valid.
	 */
	public static void validateIpAddress(String address, boolean allowsPort) throws CJDataValueFormatException
	{
		if (address == null || address.length() == 0)
			throw new CJDataValueFormatException("Address can not be empty.");

		// Everything after the first colon is the port; the IP part is checked before the port
		// rule, so a bad IP is reported first.
		int indexOfColon = address.indexOf(':');
		if (indexOfColon != -1)
		{
			String ip = address.substring(0, indexOfColon);
			String port = address.substring(indexOfColon + 1, address.length());
			validateIPAddressOctets(ip);
			if (!allowsPort)
				throw new CJDataValueFormatException("Port numbers are not allowed");
			validatePort(port);
		}
		else
			validateIPAddressOctets(address);
	}

	// this method validates the octets of the passed address
	private static void validateIPAddressOctets(String address) throws CJDataValueFormatException
	{
		// only numbers and the period
		if (!CJIO.doOnlyLegalCharactersExistInString(address, ".", false, true, false))
			throw new CJDataValueFormatException("Not a valid IP address. It can only contain decimal digits separated by periods.");

		int elementCount = 0;
		StringTokenizer tokenizer = new StringTokenizer(address, ".");
		while (tokenizer.hasMoreElements())
		{
			String addressElement = tokenizer.nextToken();
			try
			{
				int addressNumber = Integer.parseInt(addressElement);
				if (addressNumber < 0 || addressNumber > 255)
					throw new CJDataValueFormatException("Not a valid IP address. Each IP octet (element) must be between 0 and 255 in decimal.");
			}
			catch (NumberFormatException exception)
			{
				throw new CJDataValueFormatException("Not a valid IP address. Each IP octet (element) must be between 0 and 255 in decimal.");
			}
			++elementCount;
		}


		// StringTokenizer skips empty tokens, so "1..2.3.4" would count four octets; this explicit
		// check and the start/end check below catch what the tokenizer hides.
		if (address.indexOf("..") != -1)
			throw new CJDataValueFormatException("Not a valid IP address. You cannot have periods without digits between them. '..' is invalid.");

		if (elementCount < 4)
			throw new CJDataValueFormatException("Not a valid IP address. Too few octets (elements). There must be four.");
		else if (elementCount > 4)
			throw new CJDataValueFormatException("Not a valid IP address. Too many octets (elements). There must be four.");

		if (address.endsWith(".") || address.startsWith("."))
			throw new CJDataValueFormatException("Not a valid IP address. It cannot end or start with a period.");
	}

	// this method validates the port part of the address
	private static void validatePort(final String port) throws CJDataValueFormatException
	{
		int number;

		// Trimmed because the caller passes the raw text after the colon; decode also allows hex,
		// e.g. "0xBAC0" is 47808.
		String trimmedPort = port.trim();
		try
		{
			// decode accepts hexadecimal as well as decimal numbers
			number = Integer.decode(trimmedPort);
		}
		catch (NumberFormatException exception)
		{
			throw new CJDataValueFormatException("Not a valid port. It must be a number");
		}

		if (number < PORT_MINIMUM || number > PORT_MAXIMUM)
			throw new CJDataValueFormatException("Not a valid port. It must be between and including " + PORT_MINIMUM +
				" and " + PORT_MAXIMUM + ".");
	}
}
