package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Utility methods for use with Rnet API.
 */
public class RnetUtility {

	/**
	 * Retrieves the Rnet network of a given device.
	 * @param device the Rnet device node
	 * @return the device's network
	 * @throws com.callazo.green.core.data.CoreNotFoundException if no network is found
	 */
	public static int getNetwork(CoreNode device) throws CoreNotFoundException {
		// The cast assumes findMyNetwork returns a CoreNetwork for Rnet devices.
		CoreNetwork netNode = (CoreNetwork) device.findMyNetwork();
		return netNode.getNetworkNumber();
	}

	/**
	 * Locates the node's real MAC address.
	 * @param device the server database CSDK node
	 * @return the real MAC address (byte array)
	 * @throws CJException
	 */
	public static byte[] getMac(CoreNode device) throws CJException {
		CoreNetwork netNode = (CoreNetwork) device.findMyNetwork();
		MediaType mediaType = netNode.getMediaType();
		// The MAC attribute is read from the device that findMyDevice returns, not from the node
		// passed in.
		String macString = device.findMyDevice().getAttribute(CoreNodeConstants.MAC_ADDRESS);
		// 0xBAC0 is passed to the parser along with the network media type.
		return CJCommUtility.parseMacAddressString(macString, mediaType, 0xBAC0);

	}

	/**
	 * Sets the routed device MAC and network provided by the caller to the
	 * BACnet client service connected using the provided connection string.
	 *
	 * Failure cases are thrown as a CJException and the caller should clear the address
	 * when done.
	 * @param connection the connection of the Rnet BACnet connection string
	 * @param remoteNet the network number in the routed MSTP network
	 * @param remoteMAC the device MAC on the routed MSTP network
	 * @param ignoreRealAddress sets ctrl host instance to -1 if true
	 * @throws CJException
	 */
	public static void rnetHere(Connection connection, int remoteNet, byte[] remoteMAC, boolean ignoreRealAddress) throws CJException {
		// The destination setter exists only on Rnet connections, so other connection types are
		// rejected before the cast.
		if (!(connection instanceof BACnetRnetConnection)) {
			throw new CJException("Connection point must be Rnet.");
		}
		((BACnetRnetConnection) connection).setDestination(remoteNet, remoteMAC, ignoreRealAddress);

	}

	/**
	 * Sets the routed device MAC and network referenced by the given device
	 * to the BACnet client service connected using the node connection point.
	 *
	 * Failure cases are thrown as a CJException and the caller should clear the address
	 * when done.
	 * @param device the server database CSDK node
	 * @param ignoreRealAddress sets ctrl host instance to -1 if true
	 * @throws CJException
	 */
	public static void rnetHere(CoreNode device, boolean ignoreRealAddress) throws CJException {
		// 4352 is the device category
		if (!device.isInCategory(4352)) {
			throw new CJException("Given node must be a device");
		}
		// The connection comes from the device's connection point, while the network number and
		// MAC come from the device itself.
		CoreNetwork connPoint = device.findMyConnectionPoint();
		Connection connection = ConnectionManager.getConnection(connPoint);
		// This throws CoreNotFoundException before any destination is set if the device has no
		// network.
		int remoteNet  = getNetwork(device);
		byte [] remoteMAC = getMac(device);
		// After this call the destination stays set on the shared connection, so callers must call
		// rnetClear when done.
		rnetHere(connection, remoteNet, remoteMAC, ignoreRealAddress);
	}

	/**
	 * Clears the routed device address previously set by calling the {@link #rnetHere(CoreNode, boolean)} method
	 * from the {@link BACnetDataLinkRnet}'s ASHRAE interface.
	 *
	 * @param connection The connection of the Rnet BACnet connection string
	 * @throws CJException
	 */
	public static void rnetClear(Connection connection) throws CJException {
		if (!(connection instanceof BACnetRnetConnection)) {
			throw new CJException("Connection point must be Rnet.");
		}
		((BACnetRnetConnection) connection).setDestination(-1, null, false);
	}

	/**
	 * Clears the routed device address previously set by calling the {@link #rnetHere(CoreNode, boolean)} method
	 * from the {@link BACnetDataLinkRnet}'s ASHRAE interface.
	 *
	 * @param device the server database CSDK node
	 * @throws CJException
	 */
	public static void rnetClear(CoreNode device) throws CJException {
		// This resolves to the same connection that rnetHere(CoreNode, boolean) would use for the
		// same device.
		CoreNetwork connPoint = device.findMyConnectionPoint();
		Connection connection = ConnectionManager.getConnection(connPoint);
		rnetClear(connection);
	}

	/**
	 * Determines what TCU is hosting the selected rnet subnet.
	 *
	 * This method will retrieve the TCU that is supporting(hosting) the RNet
	 * #LON subnet. This is provided for information only and does not set up
	 * the communication path.
	 *
	 * @param connection The connection of the Rnet BACnet connection string
	 * @return instance of RNetHost containing Mac, MacSize and IPAddress
	 * @throws CJException
	 */
	public static RnetHost rnetHost(Connection connection) throws CJException {
		if (!(connection instanceof BACnetRnetConnection)) {
			throw new CJException("Connection point must be Rnet.");
		}
		// The connection is checked above to be Rnet, but the casts also assume its client service
		// is a BACnet client service and its data link is Rnet; otherwise a ClassCastException is
		// thrown.
		return ((BACnetDataLinkRnet)((BACnetClientService)connection.getClientService()).getProtocol().getDataLink()).askHostId();
	}

	/**
	 * Determines what TCU is hosting the selected rnet subnet.
	 *
	 * This method will retrieve the TCU that is supporting(hosting) the RNet
	 * #LON subnet. This is provided for information only and does not set up
	 * the communication path.
	 *
	 * @param device the server database CSDK node
	 * @return instance of RNetHost containing Mac, MacSize and IPAddress
	 * @throws CJException
	 */
	public static RnetHost rnetHost(CoreNode device) throws CJException {
		CoreNetwork connPoint = device.findMyConnectionPoint();
		Connection connection = ConnectionManager.getConnection(connPoint);
		return rnetHost(connection);
	}


}
