/*
 * Implements a local BACnet device object that both serves its own properties and routes incoming
 * service packets to handlers. The overridden indication methods pick a handler by the packet's
 * received service choice. Read and write requests look up a local object by id and delegate to
 * its encodeProperty or decodeProperty, so this class can be one of the objects it serves. Event
 * notifications go to the protocol's server service, private transfers to a consumer found by
 * service number, and I-Am and I-Have replies become address and object bindings. Each reply
 * reuses or clones the incoming packet, sets its destination to the sender and rewrites its body.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetServerServiceRequest;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * objid, the local object table, the bindings and the consumer lookup are inherited from
 * BACnetDevice and are not declared here.
 */
public class BACnetDeviceSpec extends BACnetDevice {

	/**
	 * Each message below is gated by one of the tracer's flags (verbose, detail, general, on), so
	 * its string is only built when that flag is set.
	 */
	private final static CJTrace trace = new CJTrace(BACnetDeviceSpec.class);

	// used collecting information for response
	private String name;
	/**
	 * Set only through the overridden setters and sent as character strings by encodeProperty and
	 * tsProperty; they stay null until set.
	 */
	private String desc;
	private String vendorName;
	private String modelName;
	private String softwareVersion;

	// used for transactions
	private int apdu_segment_timeout = 2000;
	/**
	 * Nothing in this class changes these three values; they are only returned by the getters and
	 * reported by encodeProperty and tsProperty.
	 */
	private int apdu_timeout = 60000;
	private int apdu_retries = 0;

	/**
	 * Starts at 4, becomes 0 in the constructor and returns to 4 in cleanUp; encodeProperty sends
	 * it as an enumerated value.
	 */
	private byte deviceStatus = 4;
	private String firmwareRevision = "0.0";
	private int conformance_class = 2;
	/**
	 * Used as an index into BACnet.maxResponseTranslationArray by encodeProperty, tsProperty and
	 * sendIAmResponse, so it must stay inside that array's bounds.
	 */
	private short max_apdu_length_accepted = 3;
	private int segmentation_supported = 3;
	private int protocol_version = 1;
	private int protocol_revision = 2;
	/**
	 * Returned by getVendorIdentifier and matched against incoming private transfers, while
	 * public_vendor_identifier is what reads and I-Am report; the two can differ once the
	 * constructor sets the public one.
	 */
	private int vendor_identifier = 24;

	private int public_vendor_identifier = 24;

	/**
	 * One '0' or '1' character per bit for encodeBitStringFromString, so the string length sets
	 * the bit-string length; this one has 23 characters.
	 */
	private String object_types_supported = "00000000100000000000000";
	private String services_supported = "0010000000001001000000000010010000100000"; // 40 bits
	private int database_revision = 1;

	/**
	 * Every id in requiredPropidArray and optionalPropidArray also appears in this list.
	 */
	private short[] allPropidArray = { 75, 77, 79, 112, 121, 120, 70, 44, 12,
			58, 28, 98, 139, 95, 97, 96, 76, 62, 107, 122, 5, 57, 56, 119, 24,
			10, 11, 73, 55, 116, 64, 63, 30, 152, 153, 154, 155, 157, 167, 168 };

	private short[] requiredPropidArray = { 75, 77, 79, 112, 121, 120, 70, 44,
			12, 98, 139, 95, 97, 96, 76, 62, 107, 57, 56, 11, 73, 30, 155 };

	/*
	 * Optional Properties for device objects.
	 * 
	 * |Property Description |Property Identifier| |Active COV Subscriptions |
	 * active_cov_subscriptions| |APDU Segment Timeout |
	 * apdu_segment_timeout| |APDU Timeout | apdu_timeout| |Configuration Files |
	 * configuration_files| |Daylight SavingsStatus | daylight_savings| |Event
	 * State | event_state| |Firmware Rev | firmware_revision| |Last Restart Reason
	 * | last_restart_reason| |Life Safety Alarm Values | life_safety_alarm_values|
	 * |Max Segments Accepted | max_segments_accepted| |Profile Name |
	 * profile_name| |Reliability | reliability| |Restart Notification
	 * Recipients | restart_notification_recipients| |Serial Number |
	 * serial_number| |Time of Device Restart | time_of_device_restart| |UTC
	 * Offset | utc_offset| |Vendor ID | vendor_id| |Vendor Name |
	 * vendor_name| |VT Classes Supported | vt_classes_supported|
	 */

	private short[] optionalPropidArray = { 28 };

	/**
	 * PTConsumers is passed to the base class unchanged; publicVendorId sets only the reported
	 * vendor id, not vendor_identifier.
	 */
	public BACnetDeviceSpec(int instance, String name, int publicVendorId,
			Map PTConsumers) {
		super(instance, PTConsumers);
		deviceStatus = 0;
		this.name = name;
		public_vendor_identifier = publicVendorId;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(" objid=");
		buf.append(BACnet.intToString(objid));
		return buf.toString();
	}

	@Override
	public void setDesc(String newDesc) {
		desc = newDesc;
	}

	@Override
	public void setVendorName(String newVendorName) {
		vendorName = newVendorName;
	}

	@Override
	public void setModelName(String newModelName) {
		modelName = newModelName;
	}

	@Override
	public void setSoftwareVersion(String newSoftwareVersion) {
		softwareVersion = newSoftwareVersion;
	}

	@Override
	public int getVendorIdentifier() {
		return vendor_identifier;
	}

	@Override
	public short getMaxApduLengthAccepted() {
		return max_apdu_length_accepted;
	}

	@Override
	public int getSegmentationSupported() {
		return segmentation_supported;
	}

	@Override
	public int getApduTimeout() {
		return apdu_timeout;
	}

	@Override
	public int getApduSegmentTimeout() {
		return apdu_segment_timeout;
	}

	@Override
	public int getNumberOfApduRetries() {
		return apdu_retries;
	}

	@Override
	public int getInstance() {
		return BACnet.getObjidInstance(objid);
	}

	@Override
	public void cleanUp() {
		deviceStatus = 4; // set to a status - non-operational
	}

	public int getObjid() {
		return objid;
	}

	public String getName() {
		return name;
	}

	/**
	 * The array itself is returned, so a caller that changes an element changes this device's
	 * list; the same holds for the other two getters.
	 */
	public short[] getAllPropids() {
		return allPropidArray;
	}

	public short[] getRequiredPropids() {
		return requiredPropidArray;
	}

	public short[] getOptionalPropids() {
		return optionalPropidArray;
	}

	/**
	 * Encodes the value of a property of this device for a ReadProperty response.
	 */
	public void encodeProperty(BACnetPacket p, int propid, int index)
			throws CommException {
		// Every value is encoded with -1 where the request handlers pass context numbers, and
		// index is used only when the object list is encoded. An id with no case throws with codes
		// (2, 32), which processReadPropertyRequest does not catch.
		switch (propid) {

		case 75:
			p.encodeObjectId(-1, objid);
		break;
		case 77:
			p.encodeCharacterString(-1, name, (byte) 0);
		break;
		case 79:
			p.encodeEnumerated(-1, 8);
		break;
		case 112:
			p.encodeEnumerated(-1, deviceStatus);
		break;
		case 121:
			p.encodeCharacterString(-1, vendorName, (byte) 0);
		break;
		case 120:
			p.encodeUnsigned(-1, public_vendor_identifier);
		break;
		case 70:
			p.encodeCharacterString(-1, modelName, (byte) 0);
		break;
		case 44:
			p.encodeCharacterString(-1, firmwareRevision, (byte) 0);
		break;
		case 12:
			p.encodeCharacterString(-1, softwareVersion, (byte) 0);
		break;
		case 98:
			p.encodeUnsigned(-1, protocol_version);
		break;
		case 139:
			p.encodeUnsigned(-1, protocol_revision);
		break;
		case 95:
			p.encodeUnsigned(-1, conformance_class);
		break;
		case 96:
			p.encodeBitStringFromString(-1, object_types_supported);
		break;
		case 97:
			p.encodeBitStringFromString(-1, services_supported);
		break;
		case 76:
			encodeObjectListProperty(p, index);
		break;
		case 62:
			// The field is an index, so the value sent is whatever that array holds at the index,
			// not the field itself.
			p.encodeUnsigned(-1,
					BACnet.maxResponseTranslationArray[max_apdu_length_accepted]);
		break;
		case 107:
			p.encodeEnumerated(-1, segmentation_supported);
		break;
		case 11:
			p.encodeUnsigned(-1, apdu_timeout);
		break;
		case 73:
			p.encodeUnsigned(-1, apdu_retries);
		break;
		case 30:
			encodeDeviceAddressBindingProperty(p);
		break;
		case 56: {
			byte date[] = new byte[4];
			Date datetime = new Date();
			// getYear() counts from 1900, so a year such as 2024 is sent as 124, which fits in a
			// byte. Month is shifted from 0-based to 1-based; getDay() is 0 for Sunday, sent as 7.
			date[0] = (byte) datetime.getYear();
			date[1] = (byte) (datetime.getMonth() + 1);
			date[2] = (byte) datetime.getDate();
			date[3] = (byte) (datetime.getDay() == 0 ? 7 : datetime.getDay());
			p.encodeDate(-1, date, 4);
		}
		break;
		case 57: {
			byte time[] = new byte[4];
			Date timedate = new Date();
			time[0] = (byte) timedate.getHours();
			time[1] = (byte) timedate.getMinutes();
			time[2] = (byte) timedate.getSeconds();
			// Only hours, minutes and seconds come from the clock; the fourth byte is always 0.
			time[3] = 0;
			p.encodeTime(-1, time, 4);
		}
		break;
		case 28:
			p.encodeCharacterString(-1, desc, (byte) 0);
		break;
		case 10:
			p.encodeUnsigned(-1, apdu_segment_timeout);
		break;
		case 155:
			p.encodeUnsigned(-1, database_revision);
		break;
		default:
			throw new BACnetException((short) 2, (short) 32, objid, propid,
					index, -1);
		}
	}

	/**
	 * Decodes a written property value for a WriteProperty request.
	 */
	public void decodeProperty(BACnetPacket p, int propid, int index,
			int priority) throws CommException {
		// Only the description can be written, and it is replaced by the decoded string. The
		// listed ids are refused with (2, 40), and all other ids, including some that
		// encodeProperty can read, get (2, 32).
		switch (propid) {
		case 28:
			desc = p.decodeCharacterString(-1);
			break;
		case 11:
		case 75:
		case 77:
		case 79:
		case 112:
		case 121:
		case 120:
		case 70:
		case 44:
		case 12:
		case 98:
		case 95:
		case 96:
		case 97:
		case 76:
		case 62:
		case 107:
		case 73:
		case 30:
			throw new BACnetException((short) 2, (short) 40, objid, propid,
					index, -1);
		default:
			throw new BACnetException((short) 2, (short) 32, objid, propid,
					index, -1);
		}
	}

	/**
	 * Handles an AddListElement request for a property of this device.
	 */
	public void decodeAddListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		// Only the address-binding list accepts added elements; any other id throws with (5, 22),
		// as removal does below.
		switch (propid) {
		case 30:
			decodeAddListElementDeviceAddressBinding(p);
			break;
		default:
			throw new BACnetException((short) 5, (short) 22, objid, propid,
					index, -1);
		}
	}

	/**
	 * Handles a RemoveListElement request for a property of this device.
	 */
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		switch (propid) {
		case 30:
			decodeRemoveListElementDeviceAddressBinding(p);
			break;
		default:
			throw new BACnetException((short) 5, (short) 22, objid, propid,
					index, -1);
		}
	}

	/**
	 * Translate a property to a string (for display purposes).
	 */
	public String tsProperty(int propid, int index) {
		// Display text only: unknown ids return a placeholder instead of throwing. Date and time
		// are built unpadded from the clock, so 09:05:03 shows as 9:5:3.
		switch (propid) {
		case 79:
			return ("device");
		case 75:
			return (BACnetDebug.tsObjid(objid));
		case 77:
			return (name);
		case 112:
			return (BACnetDebug.tsDeviceStatus(deviceStatus));
		case 121:
			return (vendorName);
		case 120:
			return ("" + public_vendor_identifier);
		case 70:
			return (modelName);
		case 44:
			return (firmwareRevision);
		case 12:
			return (softwareVersion);
		case 98:
			return ("" + protocol_version);
		case 139:
			return ("" + protocol_revision);
		case 95:
			return ("" + conformance_class);
		case 96:
			return (object_types_supported);
		case 97:
			return (services_supported);
		case 76:
			return (getLocalObjectTableAsString());
		case 62:
			return ("" + BACnet.maxResponseTranslationArray[max_apdu_length_accepted]);
		case 107:
			return ("" + segmentation_supported);
		case 116:
			return ("(NEED TO IMPLEMENT)");
		case 11:
			return ("" + apdu_timeout);
		case 73:
			return ("" + apdu_retries);
		case 30:
			return ("(addr binding)");
		case 56: {
			Date date = new Date();
			return (date.getMonth() + 1) + "-" + date.getDate() + "-" + (date.getYear() + 1900);
		}
		case 57: {
			Date time = new Date();
			return time.getHours() + ":" + time.getMinutes() + ":" + time.getSeconds();
		}
		case 28:
			return (desc);
		case 155:
			return ("" + database_revision);
		default:
			return ("(unknown property)");
		}
	}

	/**
	 * Joins entries with CRLF and adds no trailing separator, so an empty table yields "". Each
	 * entry is cast to String, and the local objid hides the field.
	 */
	private String getLocalObjectTableAsString() {
		StringBuffer buf = new StringBuffer();
		List list = getLocalObjectTable();
		boolean firsttime = true;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			String objid = (String) iter.next();

			if (!firsttime)
				buf.append("\r\n");
			firsttime = false;
			buf.append(objid);
		}
		return buf.toString();
	}

	@Override
	protected void unconfirmed_indication(BACnetPacket p,
			BACnetProtocol protocol) throws CommException {
		// Service choices without a case are dropped silently here, while confirmed_indication
		// throws for them.
		switch (p.receivedServiceChoice) {
		case 0: // I-Am
			processIAm(p);
			break;
		case 1: // I-Have
			processIHave(p);
			break;
		case 3: // event notification
			processEventNotification(p, false, protocol);
			break;
		case 4: // private transfer
			processPrivateTransfer(p, false, protocol);
			break;
		case 8: // Who-Is
			processWhoIs(p, protocol.getAppLayer());
			break;
		}
	}

	@Override
	protected void confirmed_indication(BACnetPacket p, BACnetProtocol protocol)
			throws CommException {
		// An unknown confirmed service throws 26121 with the service number attached, so the
		// caller sees why the packet was rejected.
		switch (p.receivedServiceChoice) {
		case 2: // confirmed event notification
			processEventNotification(p, true, protocol);
			break;
		case 18: // confirmed private transfer
			processPrivateTransfer(p, true, protocol);
			break;
		case 12: // read property
			processReadPropertyRequest(p, protocol.getAppLayer());
			break;
		case 15: // write property
			processWritePropertyRequest(p, protocol.getAppLayer());
			break;
		default:
			if (trace.verbose)
				trace.info("Rejected Packet " + p.dump(trace));
			BACnetException e = new BACnetException((short) 26121);
			e.addInfo("Service (" + p.receivedServiceChoice + ") not recognized. ");
			throw e;
		}
	}

	// -------------------------------------------------------------------------
	// Device Communication Level (DCL) Incoming messages
	// -------------------------------------------------------------------------

	/**
	 * Handles a received Who-Is packet.
	 */
	protected void processWhoIs(BACnetPacket p, BACnetAppLayer applayer) throws CommException {
		// When context 0 is present, context 1 is decoded straight after it, and the range is
		// inclusive. Instance 100 with limits 0..50 returns without reply, while limits 100..100
		// replies. With no limits every Who-Is is answered.
		int devid = this.getObjid();
		int instance = BACnet.getObjidInstance(devid);
		if (trace.verbose)
			trace.info("Who-Is:  ");
		if (p.isContext(0)) {
			int lowLimit = p.decodeUnsigned(0);
			int highLimit = p.decodeUnsigned(1);
			if (trace.verbose)
				trace.info("low_limit=" + lowLimit + " high_limit="
						+ highLimit + " ");
			if ((instance > highLimit) || (instance < lowLimit)) {
				if (trace.verbose)
					trace.info("(not in range)");
				return;
			}
		} // else, there is no global limits for who-is

		// for now - use global broadcast for I-Am
		p.setDestinationAddress(new BACnetAddress(65535, null));

		sendIAmResponse(p, applayer);
	}

	@Override
	protected void sendIAmResponse(BACnetPacket p, BACnetAppLayer applayer) throws CommException {
		// A fresh 100-byte buffer replaces the incoming contents, so the Who-Is packet itself
		// becomes the I-Am. The four values are written in the same order that processIAm decodes
		// them.
		p.setBuffer(new ASNBuffer(100));

		int devid = this.getObjid();
		if (trace.detail)
			trace.info("Sending I-am :" + BACnet.intToDisplayString(devid));
		p.resetWritePointers();
		p.encodeObjectId(-1, devid);
		p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[this.getMaxApduLengthAccepted()]);
		p.encodeEnumerated(-1, this.getSegmentationSupported());
		p.encodeUnsigned(-1, public_vendor_identifier);
		p.writeHeaderByte((byte) 0);
		applayer.sendUnconfirmed(p);
	}

	/**
	 * Handles a received I-Am packet.
	 */
	private void processIAm(BACnetPacket p) throws CommException {
		// Fields are decoded in the fixed I-Am order. A binding is only added when a non-empty
		// source address came with the packet; otherwise it throws 26379.
		BACnetAddressBinding addrbind = new BACnetAddressBinding();
		addrbind.devid = p.decodeObjectId(-1);
		addrbind.maxApdu = p.decodeUnsigned(-1);
		addrbind.segSupport = p.decodeEnumerated(-1);
		addrbind.vendorId = p.decodeUnsigned(-1);
		addrbind.address = (BACnetAddress) p.getSourceAddress();

		if (addrbind.address == null || addrbind.address.getLen() == 0) {
			if (trace.general) {
				trace.info("******** I am came in with no source **********");
			}
			throw new BACnetException((short) 26379);
		} else {
			if (trace.verbose) {
				trace.info("I-Am:    " + "devid="
						+ BACnetDebug.tsObjid(addrbind.devid) + " max_apdu="
						+ addrbind.maxApdu + " seg_sup=" + addrbind.segSupport
						+ " vendor_id=" + addrbind.vendorId
						+ "\n         address="
						+ addrbind.address.toString(MediaType.UNKNOWN));
			}

			addAddressBinding(addrbind, true);
		}
	}

	/**
	 * Handles a received I-Have packet.
	 */
	private void processIHave(BACnetPacket p) throws CommException {
		// Unlike processIAm, no source address is checked; every decoded binding is added.
		BACnetObjectBinding objbind = new BACnetObjectBinding();
		objbind.devid = p.decodeObjectId(-1);
		objbind.objid = p.decodeObjectId(-1);
		objbind.name = p.decodeCharacterString(-1);
		if (trace.verbose)
			trace.info("I-Have:  devid=" + BACnetDebug.tsObjid(objbind.devid)
					+ " objid=" + BACnetDebug.tsObjid(objbind.objid) + " name="
					+ objbind.name);
		addObjectBinding(objbind);
	}

	/**
	 * Handles a received Read Property Request packet.
	 */
	private void processReadPropertyRequest(BACnetPacket p, BACnetAppLayer applayer) throws CommException {
		// index stays -1 when context 2 is absent, and that -1 both suppresses echoing it and is
		// passed on to encodeProperty. An unknown object throws (1, 31) before anything is
		// written.
		int index = -1, objid, propid;
		IBACnetObject bobject;

		objid = p.decodeObjectId(0);
		propid = p.decodeEnumerated(1);
		if (p.isContext(2))
			index = p.decodeUnsigned(2);

		if (trace.detail)
			trace.info("Read Property Request for: objid=" + BACnetDebug.tsObjid(objid) + " propid=" + BACnetDebug.tsPropid(propid) + ((index != -1) ? "index="
							+ index
							: "") + " ");

		bobject = getLocalObject(objid);

		if (trace.detail)
			trace.info("Object was : " + ((bobject == null) ? "(not found)" : "(found)"));

		if (bobject == null)
			throw new BACnetException((short) 1, (short) 31, objid, propid, index, -1);

		// The request packet is turned into the response: the destination becomes the sender,
		// write pointers reset, and the service choice, object id, property id and optional index
		// are echoed before the value inside context 3. If encodeProperty throws, no response is
		// sent from here.
		p.setDestinationAddress(p.getSourceAddress());
		p.resetWritePointers();
		p.writeByte(p.receivedServiceChoice);
		p.encodeObjectId(0, objid);
		p.encodeEnumerated(1, propid);
		if (index != -1)
			p.encodeUnsigned(2, index);
		p.encodeOpen(3);
		bobject.encodeProperty(p, propid, index);
		p.encodeClose(3);

		if (trace.detail)
			trace.info("         value=" + bobject.tsProperty(propid, index));
		applayer.confirmed_response(p, true);
	}

	/**
	 * Handles a received Write Property Request packet.
	 */
	private void processWritePropertyRequest(BACnetPacket p, BACnetAppLayer applayer) throws CommException {
		// priority stays -1 when context 4 is missing and is passed on as such.
		int index = -1;
		int priority = -1;

		// note that priority comes after the value in 3 because it is not always included
		int objid = p.decodeObjectId(0);
		int propid = p.decodeEnumerated(1);
		if (p.isContext(2))
			index = p.decodeUnsigned(2);

		if (trace.detail)
			trace.info("Write-Property: objid=" + BACnetDebug.tsObjid(objid) + " propid=" + BACnetDebug.tsPropid(propid) +
								((index != -1) ? "index=" + index : "") + " ");

		IBACnetObject object = getLocalObject(objid);
		if (trace.detail)
			trace.info("Object was " + ((object == null) ? "(not found)" : "(found)"));

		if (object == null)
			throw new BACnetException((short) 1, (short) 31, objid, propid, index, -1);

		int cursor = p.getReadCursor(); // will be reset below
		// The value inside context 3 must be skipped to see whether context 4 follows;
		// setReadCursor then returns to the value so decodeOpen(3) starts at it.
		p.skipContext(3);
		if (p.isContext(4))
			priority = p.decodeUnsigned(4);
		p.setReadCursor(cursor); // rewind to the value

		if (trace.detail)
			trace.info("         old_value=" + object.tsProperty(propid, index)
							+ " ");

		p.decodeOpen(3);
		object.decodeProperty(p, propid, index, priority);
		p.decodeClose(3);

		if (trace.detail)
			trace.info("new_value=" + object.tsProperty(propid, index));

		// A successful write is answered with only the service choice byte, with no value echoed.
		p.setDestinationAddress(p.getSourceAddress());
		p.resetWritePointers();
		p.writeByte(p.receivedServiceChoice);
		applayer.confirmed_response(p, true);
	}

	/**
	 * Only the most recent non-repeated packet is remembered, and it is shared by every call to
	 * processEventNotification.
	 */
	private BACnetPacket lastPacket = null;

	/**
	 * The first call stores p and returns false. Later calls return true only when the service
	 * choice is not 3 and both invoke id and source address match the stored packet, so two
	 * confirmed packets with invoke id 7 from one address make the second a repeat. A repeat does
	 * not replace the stored packet.
	 */
	private boolean repeatEvent(BACnetPacket p) {
		if (lastPacket == null) {
			lastPacket = p;
			return false;
		}
		if ((p.receivedServiceChoice != 3)
				&& (p.receivedInvokeID == lastPacket.receivedInvokeID)
				&& (p.getSourceAddress().equals(lastPacket.getSourceAddress()))) {
			return true;
		}

		lastPacket = p;
		return false;

	}

	private void processEventNotification(BACnetPacket p, boolean confirmed, BACnetProtocol myProtocol) {

		if(trace.detail)
			trace.info("processEventNotification");

		// With no server service nothing happens, not even a confirmation. The clone is used both
		// for the repeat check and for the reply, while the server request carries the incoming
		// buffer.
		CJService service = myProtocol.getServerService();
		if (service != null) {
			BACnetPacket rp = (BACnetPacket) p.clone();
			if (repeatEvent(rp)) {
				if (trace.on)
					trace.info("Ignoring this event as we just received this one. ");
			} else { // send it to the server service
				try {
					BACnetServerServiceRequest bsr = new BACnetServerServiceRequest( //
							101, //
							20, //
							p.getAsnBuffer(),//
							null);
					
					service.putAsyncServiceRequest(bsr);
				} catch (CJServiceException e) {
					if (trace.general) {
						trace.error(
								" BACnet server service could not accept this incoming event. ",
								e);
					}

					// Returning here skips the confirmation, so a notification the service refused
					// is never acknowledged.
					return;
				}
				if (trace.verbose)
					trace.info("processEventNotification -- sending Event Notification");

			}

			// A repeated notification also reaches this point, so it is acknowledged again without
			// being forwarded twice. A failed acknowledgement is logged and not rethrown, since
			// this method throws nothing.
			if (confirmed) {
				try {
					rp.setDestinationAddress(rp.getSourceAddress());
					rp.setBuffer(new ASNBuffer(100));
					rp.resetWritePointers();
					rp.writeByte(p.receivedServiceChoice);
					if (trace.verbose)
						trace.info("processEventNotification -- response being sent.");

					myProtocol.getAppLayer().confirmed_response(rp, true);

				} catch (CommException e) { // probably didn't recognize service
											// or bad encoding
					String msg = "Could not confirm a received event notification. ";
					if (trace.general)
						trace.error(msg + "Reason: " + e.getReason(), e);
					e.logError(msg + e.getMessage());
				}
			}

		}

	}

	/**
	 * The vendor id in context 0 must equal vendor_identifier, not the public one; a mismatch
	 * throws 26121. The service number and the opening of context 2 are read from p's own buffer
	 * before the consumer receives p.
	 */
	private void processPrivateTransfer(BACnetPacket p, boolean confirmed, BACnetProtocol protocol) throws CommException {
		ASNBuffer buffer = p.getAsnBuffer();
		int vendorID = getVendorIdentifier();
		int returnVendorID;
		int returnServiceNum = 0;

		try {
			returnVendorID = buffer.decodeUnsigned(0);

			if (returnVendorID != vendorID) {
				throw new BACnetException((short) 26121, "Vendor not recognized for Cache information");
			}

			returnServiceNum = buffer.decodeUnsigned(1);
			buffer.decodeOpen(2);

			if (trace.detail)
				trace.info("processPrivateTransfer -- " + returnServiceNum);

			BACnetPacket rp = (BACnetPacket) p.clone();

			// An unknown service number is only traced, and then no confirmation is sent even for
			// a confirmed request.
			IPTServiceConsumer ptsc = findConsumer(returnServiceNum);

			if (ptsc != null)
				ptsc.process(p);
			else {
				if (trace.on)
					trace.info("Not processing private message service number = " + returnServiceNum);
			}

			if (confirmed && ptsc != null) {
				if (trace.detail)
					trace.info("++confirming request");

				// The confirmation echoes vendor id and service number and sends an empty context
				// 2 block.
				try {
					rp.setDestinationAddress(rp.getSourceAddress());
					rp.setBuffer(new ASNBuffer(100));
					rp.resetWritePointers();
					rp.writeByte(p.receivedServiceChoice);
					rp.encodeUnsigned(0, vendorID);
					rp.encodeUnsigned(1, returnServiceNum);
					rp.encodeOpen(2);
					rp.encodeClose(2);

					if (trace.verbose)
						trace.info("processPrivateTransfer -- response being sent.");

					protocol.getAppLayer().confirmed_response(rp, true);

				} catch (CommException e) { // probably didn't recognize service or
											// bad encoding
					String msg = "Could not confirm a received private transfer. ";
					if (trace.general)
						trace.error(msg + "Reason: " + e.getReason(), e);
					// The rethrown exception is still inside the outer try, so the outer catch
					// logs it a second time before rethrowing.
					throw e;

				}

			}

		} catch (CommException e) { // thrown when we received a message, but
									// couldn't retrieve any data from it.
			String msg = "Incoming private transfer had a problem. ";
			if (trace.general)
				trace.error(msg + "Reason: " + e.getReason(), e);
			throw e;

		}
	}
}
