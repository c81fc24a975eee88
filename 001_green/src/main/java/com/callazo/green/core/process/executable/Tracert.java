/*
 * Prints a device's address binding and routing as the connection's client service currently holds
 * them. Unless static bindings are enabled, it then rebinds the device and prints them again.
 * builtinMain picks the device from an optional id argument or from the device at or above the
 * current node, and gets a connection through ConnectionManager. It calls showTraceRt before and
 * after the rebinding step. showTraceRt casts the client service to the BACnet or CMnet type
 * according to the device category. The exit status is 0 on success and 2 on any lookup,
 * connection or binding failure.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Debug rtn to display addressing.
 * If a Device Id is entered it will use that Id.
 * If no params are entered it will use the device at current cursor location.
 */
public class Tracert extends CoreBuiltinBase
{                        
	/**
	 * Command metadata shared by every instance; the static block fills it in once and getProcInfo
	 * hands it out.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
     info.userType = info.USERTYPE_NORMAL;
     info.helpType = info.HELPTYPE_COMMON;
     info.description = "Trace Route";
     info.usage =  "tracert [<devid>] ............. display current bindings/routing for device\r\n";
	}

	public static final CoreProcInfo getProcInfo()
	{
	 return(info);
	}

	@Override
	public int builtinMain()
	{
		CoreNode curDevice = null;

		// A null result means no argument was typed, which selects the device containing the
		// current node instead of a looked-up id.
		String cmd = this.nextStringArg(null);

		// Find current device.
		if (cmd == null) {
			try {
				curDevice = this.currentNode.findMyDevice();
			} catch (CoreNotFoundException cnfe) {
				this.stderr.println("Current node is a device or under a device. I.e. can not be an area.");
				return(2);
			}
		} else {
			// Converts the typed id to an int and back, so the cache lookup gets the text form
			// CommUtility.intToString produces rather than the raw input.
			String devid = CommUtility.intToString(CommUtility.stringToInt(cmd));
			try {
				curDevice = DeviceAndObjectCache.findDeviceNode(this.currentNode.getSession(), devid);
			} catch (CoreNotFoundException cnfe) {
				this.stderr.println("Device Id entered could not be found in database. Example: 8:481601");
				return(2);
			}
		}

		// Try to connect to device.
		try {

			// A failure to connect surfaces as CJException and is reported by the outer catch with
			// status 2.
			Connection conn = ConnectionManager.connectTo(curDevice).getConnection();
			// The command refuses to run over a NoConnectConnection and exits with status 2 before
			// anything is printed to stdout.
			if (conn instanceof NoConnectConnection) {
				this.stderr.println("Tracert is unavailable while using No Connect Connection.");
				return(2);
			}

			// Show result.
			boolean useStaticBindings = StaticBindingUtility.isEnabled();
			boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
			this.stdout.println("Current Addressing for " + curDevice.getDisplayName() + " (" + curDevice + ")");
			// First trace: the bindings exactly as the client service holds them now, before
			// anything is forced.
			this.showTraceRt(curDevice, conn);


			// Force bindings and show result.
			if (!useStaticBindings) {
				this.stdout.println("Forcing new bindings based on the database settings.");
				try {
					// Only devices in category 4352 are rebound here; devices in other categories
					// still get the second trace, which shows bindings this code did not change.
					if (curDevice.isInCategory(4352)) {
						new MpxDeviceUtilities(conn);
						StaticBindingUtility.bindDevice(curDevice);
					}
				} catch (CJException cje) {
					this.stderr.println("Can not bind to this device " + curDevice);
					return(2);
				}

			this.stdout.println("New Bindings for " + curDevice);
			this.showTraceRt(curDevice, conn);
			}
			// The closing summary is printed on every successful path, whichever branch of the
			// static binding check was taken.
			this.stdout.println();
			this.stdout.println("Use Static Bindings=" + useStaticBindings);
			this.stdout.println("Log Binding Conflicts=" + logBindingConflicts);
			return(0);

		} catch (CJException e) {
			this.stderr.println("Can not connect to current device. " + curDevice);
			return(2);
		}
	}

	/**
	 * Prints the current bindings and routing for a device.
	 * <p>
	 * This uses the current binding information from the client service.
	 * The binding details stored in the database are not used.
	 */
	public void showTraceRt(CoreNode device, Connection conn)
	{
		// The caller must pass a CoreHWDevice, or this cast throws ClassCastException; the numeric
		// form of its id is the key into the client's binding table.
		String deviceId = ((CoreHWDevice) device).getDeviceId();
		int devid = CommUtility.stringToInt(deviceId);
		
		// The cast below must match the device category: category 4352 treats the service as a
		// BACnetClientService and category 528384 as a CMnetClientService.
		CJService client = conn.getClientService();
		if (device.isInCategory(4352)) {
			BACnetAddressBinding ab = ((BACnetClientService)client).getAddressBinding(devid);
			if (ab == null) {
				this.stdout.println("  No Device Binding for " + deviceId); 
			} else {
				this.stdout.println("  " + ab);

				// BACnet needs to go to another network then it needs routing.
				int network = ab.getAddress().getNetwork();
				if (network != 0) {
					BACnetRouterAddress ra = ((BACnetClientService)client).getRouterBinding(network);
					if (ra == null) {
						this.stdout.println("  No router for " + network);
					} else {
						try {
							// The router's MAC bytes are formatted with MediaType.UNKNOWN and the
							// fixed value 47808; if formatting throws, the raw router object is
							// printed instead.
							this.stdout.println("  Route to network " + network + " uses Address " + CJCommUtility.createMacAddressString(ra.getMacAddress(), com.callazo.green.common.comm.MediaType.UNKNOWN, 47808));
						} catch (CJException cje) {
							this.stderr.println("  Router could not be formated for display. Raw route: " + ra);
						}
					}
				}
			}

		} else if (device.isInCategory(528384)) {
			try {
				CmnetAddressInfo addrInfo = new CmnetAddressInfo();
				// getSGMP fills addrInfo in place, and its site and gateway fields then select the
				// CMnet binding that is printed.
				device.getSGMP(addrInfo);
				this.stdout.println("  Legacy address " + addrInfo);
	
				CMnetAddressBinding ab = ((CMnetClientService)client).getDevice().getBinding(addrInfo.site, addrInfo.gateway);
				this.stdout.println("  Route to " + ab);
			} catch (CoreNotFoundException cnfe) {
				cnfe.printStackTrace();
			} catch (CMnetException cme) {
				cme.printStackTrace();
			}
		} else {
			// Devices in neither category get this one line and no binding lookup.
			this.stdout.println("Not valid for " + device.getDisplayName());
		}
	}
}
