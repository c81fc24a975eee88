/*
 * Records what is known about one BACnet device: its device identifier, network address, maximum
 * APDU size, segmentation support, segment limit and vendor id. An observable ValidState tells how
 * much of that data has been confirmed. The constructor chosen sets the initial state,
 * setDataValid moves it later, and waitForValid lets a caller block on the observable until it
 * reaches VALID or the timeout passes. Equality and hashing use only the device identifier and
 * address, so bindings that differ in the other fields compare equal.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.comm.MediaType;

public class BACnetAddressBinding
{
	int devid;
	BACnetAddress address;
	int maxApdu;
	int segSupport;
	int maxSegsAccepted;
	int vendorId;


	// set flag to indicate when some or all of the above data is read from device
	private final CJObservableValueImpl<ValidState> dataValid = new CJObservableValueImpl<ValidState>(ValidState.NOT_VALID);

	/**
	 * Each state pairs a display name, returned by toString, with a key; e.g. NOT_VALID shows "Not
	 * Verified" and has the key "Not_Verified".
	 */
	public static enum ValidState
	{
		NOT_VALID("Not Verified", "Not_Verified"),
		PENDING("Pending", "Pending"),
		PARTIAL("Partial", "Partial"),
		VALID("Verified", "Verified"),
		;
		private String name;
		private String key;

		private ValidState(String name, String key)
		{
			this.name = name;
			this.key = key;
		}

		@Override
		public String toString()
		{
			return name;
		}

		public String getKey()
		{
			return key;
		}
	}



	/**
	 * Binds a device instance to an address while the remaining device
	 * information is still unknown.
	 */
	public BACnetAddressBinding(int devid, BACnetAddress address)
	{
		this.devid = devid;
		this.address = address;
		// Defaults until the device data is read: no segmentation, the maximum APDU at index 3 of
		// BACnet.maxResponseTranslationArray, 20 segments and vendor id -1.
		segSupport = BACnet.SEGMENTATIONENUM_SEGMENTATION_NONE;
		maxApdu = BACnet.maxResponseTranslationArray[3];
		maxSegsAccepted = 20;
		vendorId = -1;
		dataValid.setValue(ValidState.NOT_VALID);
	}

	public BACnetAddressBinding(int devid, BACnetAddress address, int maxApdu, int segSupport, int vendorId, int maxSegs)
	{
		this.devid = devid;
		this.address = address;
		this.maxApdu = maxApdu;
		this.segSupport = segSupport;
		this.maxSegsAccepted = maxSegs;
		this.vendorId = vendorId;
		// Every field comes from the caller, so the data counts as VALID immediately.
		dataValid.setValue(ValidState.VALID);
	}


	public BACnetAddressBinding(int devid, BACnetAddress address, int maxApdu, int segSupport, int vendorId)
	{
		this.devid = devid;
		this.address = address;
		this.maxApdu = maxApdu;
		this.segSupport = segSupport;
		this.maxSegsAccepted = 20;
		this.vendorId = vendorId;
		// The segment limit is not a parameter and stays at 20, so the state is VALID only when
		// segmentation is none; any other segSupport value leaves it PARTIAL.
		if (segSupport == BACnet.SEGMENTATIONENUM_SEGMENTATION_NONE)
			dataValid.setValue(ValidState.VALID);
		else
			dataValid.setValue(ValidState.PARTIAL);
	}

	public BACnetAddressBinding(BACnetAddressBinding that)
	{
		this.devid = that.devid;
		// The address object is shared with the source binding, while this binding keeps its own
		// observable, set to the source's current state.
		this.address = that.address;
		this.maxApdu = that.maxApdu;
		this.segSupport = that.segSupport;
		this.maxSegsAccepted = that.maxSegsAccepted;
		this.vendorId = that.vendorId;
		dataValid.setValue(that.dataValid.getValue());
	}

	// two bindings are equal when both device instance and address match
	public boolean equals(BACnetAddressBinding that)
	{
		// The other fields are ignored, which matches hashCode below, as that also uses only devid
		// and address.
		if (this.devid != that.devid)
			return false;

		if (!this.address.equals(that.address))
			return false;

		return true;
	}

	// delegates to the typed equals() for generic callers
	public boolean equals(Object that)
	{
		if (that instanceof BACnetAddressBinding)
			return this.equals((BACnetAddressBinding) that);
		return false;
	}

	public int hashCode()
	{
		// Example: devid 5 with an address hash of 100 gives 5 * 27 + 100 = 235.
		return devid * 27 + address.hashCode();
	}

	public String toString()
	{
		// Prints the instance number that BACnet.getObjidInstance takes from devid, and renders
		// the address with MediaType.UNKNOWN.
		return "Device Instance " + BACnet.getObjidInstance(devid) + " has Address " + address.toString(MediaType.UNKNOWN);
	}

	public String showDetails()
	{
		return "Device: " + BACnet.getObjidInstance(devid) + ", Address: " + address.toString(MediaType.UNKNOWN) + ", VendorId: " + vendorId
				+ ", MaxAPDU: " + maxApdu + ", Seg: " + segSupport + ", MaxSegs: " + maxSegsAccepted + ", " + getDataValid();
	}

	public int getDevid()
	{
		return devid;
	}

	public BACnetAddress getAddress()
	{
		return address;
	}

	public int getMaxApdu()
	{
		return maxApdu;
	}

	public int getSegSupport()
	{
		return segSupport;
	}

	public int getVendorId()
	{
		return vendorId;
	}

	public int getMaxSegsAccepted()
	{
		return maxSegsAccepted;
	}

	/**
	 * Setters change only their field; the ValidState stays as it was until setDataValid is
	 * called.
	 */
	public void setDevid(int devid)
	{
		this.devid = devid;
	}

	public void setAddress(BACnetAddress address)
	{
		this.address = address;
	}

	public void setMaxApdu(int maxApdu)
	{
		this.maxApdu = maxApdu;
	}

	public void setSegSupport(int segSupport)
	{
		this.segSupport = segSupport;
	}

	public void setVendorId(int vendorId)
	{
		this.vendorId = vendorId;
	}

	public void setMaxSegsAccepted(int maxSegsAccepted)
	{
		this.maxSegsAccepted = maxSegsAccepted;
	}

	public ValidState getDataValid()
	{
		return dataValid.getValue();
	}

	public void setDataValid(ValidState state)
	{
		this.dataValid.setValue(state);
	}

	public boolean isDataValid()
	{
		// PARTIAL and PENDING both count as not valid here.
		return dataValid.getValue() == ValidState.VALID;
	}

	public ValidState waitForValid(long timeout)
	{
		// Blocks in the observable's waitForValue for at most timeout and returns the state it
		// reports when the wait ends.
		return dataValid.waitForValue(ValidState.VALID, timeout);
	}
}
