/*
 * Holds the decoded contents of a CCN device table. decodeBlock sends each fetched block, numbers
 * 2 through 6, to a decoder that checks the buffer size against the table header, reads fields in
 * a fixed order and keeps the block in the blocks array at index blockNum-1. Getters widen the
 * stored signed bytes and two-byte integers to unsigned values. The PIC number plus PIC type
 * select a CcnDeviceType, which answers the router, Ethernet and programmable-controller
 * questions. getParameter pairs with rowNames by index to give a 21-row name/value view, and
 * toString and modstat render the same fields as text. setBusNumber and setLocalAddress patch the
 * stored block 2 buffer in place, so block 2 must be decoded and stored before either is called.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CcnDeviceTable extends CcnTable {
    @SuppressWarnings({"UnusedDeclaration"})
    private static final CJTrace trace = new CJTrace(CcnDeviceTable.class);

    /**
     * Same strings as the CCN pics of CCN_COMFORT_CONTROLLER and CCN_UNIVERSAL_CONTROLLER in
     * CcnDeviceType.
     */
    public static final String PIC_TYPE_CC = "64CC";
    public static final String PIC_TYPE_UC = "125UX";



	/**
	 * Starts empty; getDeviceName replaces a blank value with getName() and keeps it.
	 */
	String deviceName = "";
	/**
	 * Fields from block 2, held as signed bytes; the getters mask them to 0..255.
	 */
	byte localAddress;
	byte busNumber;
	byte driverType;
	/**
	 * Fields from block 3, read as two-byte integers; the getters keep only the low 16 bits.
	 */
	int primaryBaud;
	int secondaryBaud;
	/**
	 * Fixed-width strings from block 4, read as 24, 24, 16, 20, 12 and 24 characters in this
	 * order.
	 */
	String deviceDescription = "";
	String locationDescription = "";
	String softwarePartNumber = "";
	String modelNumber = "";
	String serialNumber = "";
	String referenceNumber = "";
	/**
	 * Fields from block 6; picNumber and picType together choose the CcnDeviceType.
	 */
	byte pid;
	byte picExecSoftwareVer;
	byte picNumber;
	String picType = "";
	byte picAppSoftwareVer;

    /**
     * Filled from the tail of block 6. decodeBlock6 appends to this list and nothing in this class
     * clears it.
     */
    List pocTasks = new ArrayList();

	/**
	 * Changes only in initializeIfGateway.
	 */
	boolean gateway = false;

	/**
	 * Index i labels getParameter(i), so the 21 entries must stay in step with cases 0 to 20
	 * there.
	 */
	String[] rowNames = {"Table Name:", "Device Name:", "Local Address:", "Bus Number:", "Driver Type:",
		"Primary Baud:", "Secondary Baud:", "Device Desc:", "Location Desc:", "SoftwarePart No:",
		"Model No.:", "Serial No:", "Reference No.:", "PID:", "Pic Exec Version:",
		"Pic Number:", "Pic Type:", "Pic App Version:", "Gateway:", "UniqueId:", "POC Tasks:"};


    public CcnDeviceTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance) {
        super(service, header, bus, address, instance);
    }

	public String getTableName() {
		return getHeader().getTableName();
	}

	public String getDeviceName() {
		if (deviceName.trim().length() == 0) deviceName = getName();
		return deviceName;
	}


    /**
     * Masking undoes sign extension: a stored byte of 0xC8 reads as -56 but is returned as 200.
     */
    public int getLocalAddress()
	{
		return this.localAddress & 0xFF;
	}


    public int getBusNumber()
	{
		return this.busNumber & 0xFF;
	}


    public int getDriverType()
	{
		return this.driverType & 0xFF;
	}


    /**
     * Keeps the low 16 bits, so 0x12580 becomes 0x2580, which is 9600.
     */
    public int getPrimaryBaud()
	{
		return this.primaryBaud & 0xFFFF;
	}


    public int getSecondaryBaud()
	{
		return this.secondaryBaud & 0xFFFF;
	}


    public String getDeviceDescription()
	{
		return this.deviceDescription;
	}


    public String getLocationDescription()
	{
		return this.locationDescription;
	}


    public String getSoftwarePartNumber()
	{
		return this.softwarePartNumber;
	}


    /**
     * A blank model number falls back to the unique id, for example "64CC-3".
     */
    public String getModelNumber()
	{
		String model = this.modelNumber.trim();
		if (model.length() == 0) return getUniqueId().trim();
		return model;
	}


    public String getSerialNumber()
	{
		return this.serialNumber;
	}


    public String getReferenceNumber()
	{
		return this.referenceNumber;
	}


    public int getPid()
	{
		return this.pid & 0xFF;
	}


    public int getPicExecSoftwareVer()
	{
		return this.picExecSoftwareVer & 0xFF;
	}


    public int getPicAppSoftwareVer()
	{
		return this.picAppSoftwareVer & 0xFF;
	}


    public String getPicType() {
		return this.picType;
	}


    public int getPicNumber()
	{
		return this.picNumber & 0xFF;
	}


    /**
     * Indexes outside 0..20 throw ArrayIndexOutOfBoundsException.
     */
    public String getRowNames(int i)
	{
		return rowNames[i];
	}

    public String[] getRowNames() {
        return rowNames;
    }

	public boolean isGateway() {
		return this.gateway;
	}

    public boolean isRouter() {
        // A driver type of 1 counts as a router whatever the PIC says.
        if (getDriverType() == 1) return true;
        return getDeviceType().isRouter();
    }

	/**
	 * Built from the PIC number, the PIC type, a dash and the application version divided by ten
	 * with integer division. For example, PIC 64, type "CC" and version 35 give "64CC-3".
	 */
	public String getUniqueId() {
		StringBuffer buf = new StringBuffer();
		buf.append(getPicNumber());
		buf.append(this.picType);
		buf.append("-");

		int majorversion = getPicAppSoftwareVer() / 10;
		buf.append(majorversion);

		return buf.toString();
	}

	/**
	 * assumes this instance has been initialized from a device table
	 */
	public void initializeIfGateway(CcnServiceHelper shelper, int bus, int address){
		// Only router types query the helper; for every other type gateway keeps its current
		// value, which is false unless set earlier.
		if(this.getDeviceType().isRouter()){
			this.gateway = shelper.isENTypeGateway(bus, address);
		}
	}

    public CcnDeviceType getDeviceType(){
        // Concatenates number and type, so 125 and "UX" give "125UX", which maps to
        // CCN_UNIVERSAL_CONTROLLER.
        return CcnDeviceType.valueOfPic(getPicNumber(),getPicType());
    }

    /**
     * An i-Vu device manager (its type has an ALC definition name).
     */
    public boolean isAlcType(){
        return getDeviceType().isIvuDeviceManager();
    }

    /**
     * A device on the Ethernet side: an Ethernet interface or an i-Vu device manager.
     */
    public boolean isEthernetType(){
        // True for the Ethernet interface and for any type with a non-empty definition name.
        return getDeviceType() == CcnDeviceType.CCN_ETHERNET_INTERFACE || isAlcType();
    }

    public boolean isProgrammableController(){
        return getDeviceType().isProgrammableController();
    }

    public void decodeBlock(int blockNum, CcnBlock block) throws CommException
    {
		// Only blocks 2 to 6 are decoded; any other number is reported on standard output and no
		// exception is thrown.
		switch(blockNum){
			case 2:
				decodeBlock2(block);
				break;
			case 3:
				decodeBlock3(block);
				break;
			case 4:
				decodeBlock4(block);
				break;
			case 5:
				decodeBlock5(block);
				break;
			case 6:
				decodeBlock6(block);
				break;
			default:
				System.out.println("Can not decode block "+blockNum);
		}
    }

    /**
     * The check is skipped when there is no header. A mismatch throws before any field is read, so
     * the fields keep their previous values.
     */
    private void validateHeaderSize(CcnBuffer buffer, int blockNum) throws CommException
    {
        if (getHeader() != null)
        {   // compare the data read to the size reported in the table header
            int size = getHeader().getBlockSize(blockNum);
            if (size != buffer.getBufferSize())
                throw new CommException("For block "+blockNum+", size in header was "+size+".  We read block and got " + buffer.getBufferSize() + " bytes.  Which is correct?", CommException.BUFFER_NO_MORE_DATA);
        }
    }

	public void decodeBlock2(CcnBlock block) throws CommException
	{
        CcnBuffer buffer = block.getBuffer();
        validateHeaderSize(buffer, 2);

        // Each read is guarded by hasMore, so a short block leaves the fields after it at their
        // earlier or default values.
        if (buffer.hasMore())
            this.localAddress = buffer.decodeByte();
        if (buffer.hasMore())
            this.busNumber = buffer.decodeByte();
        if (buffer.hasMore())
            this.driverType = buffer.decodeByte();

        // Stored at index blockNum-1; setBusNumber and setLocalAddress later rewrite the buffer
        // kept in blocks[1].
        if (blocks != null)
            blocks[1] = block;
    }

    public void decodeBlock3(CcnBlock block) throws CommException
	{
        CcnBuffer buffer = block.getBuffer();
        validateHeaderSize(buffer, 3);

        if (buffer.hasMore())
            this.primaryBaud = buffer.decodeInteger(2);
        if (buffer.hasMore())
            this.secondaryBaud = buffer.decodeInteger(2);

        if (blocks != null)
            blocks[2] = block;
    }

    public void decodeBlock4(CcnBlock block) throws CommException
	{
        CcnBuffer buffer = block.getBuffer();
        validateHeaderSize(buffer, 4);

        if (buffer.hasMore())
            this.deviceDescription = buffer.decodeCharString(24);
        if (buffer.hasMore())
            this.locationDescription = buffer.decodeCharString(24);
        if (buffer.hasMore())
            this.softwarePartNumber = buffer.decodeCharString(16);
        if (buffer.hasMore())
            this.modelNumber = buffer.decodeCharString(20);
        if (buffer.hasMore())
            this.serialNumber = buffer.decodeCharString(12);
        if (buffer.hasMore())
            this.referenceNumber = buffer.decodeCharString(24);

        if (blocks != null)
            blocks[3] = block;
    }

    /**
     * Block 5 is only stored: it gets no size check and no fields are read from it.
     */
    public void decodeBlock5(CcnBlock block) throws CommException
	{
        if (blocks != null)
            blocks[4] = block;
    }

    public void decodeBlock6(CcnBlock block) throws CommException {
        CcnBuffer buffer = block.getBuffer();
        validateHeaderSize(buffer, 6);

        if (buffer.hasMore())
            this.pid = buffer.decodeByte();
        if (buffer.hasMore())
            this.picExecSoftwareVer = buffer.decodeByte();
        if (buffer.hasMore())
            this.picNumber = buffer.decodeByte();
        if (buffer.hasMore())
            this.picType = buffer.decodeCharString(2);
        if (buffer.hasMore())
            this.picAppSoftwareVer = buffer.decodeByte();

        if (blocks != null)
            blocks[5] = block;

        //NOW PULL THE POC TASK INFO OUT OF BLOCK 6
        byte poc = 0;
        int pocversion;
        // After the fixed fields, block 6 holds entries of one POC byte followed by a two-byte
        // version. A POC byte of 0 ends the list, and the version after it is still consumed. Only
        // nonzero entries are kept.
        if (buffer.hasMore()){
            do{
                poc = buffer.decodeByte();
                pocversion = buffer.decodeInteger(2);
                if (poc!=0)
                {
                    PocTask pt = new PocTask(poc, pocversion);
                    pocTasks.add(pt);
                }
            }
            while (poc!=0);
        }

    }

    public String getParameterName(int i) {
        return this.getRowNames(i);
    }

    /**
     * Rows 4 and 13 print the raw signed byte, so a stored 0xC8 shows as -56 there, while getPid
     * returns 200.
     */
    public String getParameter(int i) {
        switch (i) {
        case 0:
            // Without a header, row 0 shows the device name instead of the table name.
            if (getHeader() != null)
                return getHeader().getTableName();
            else
                return getDeviceName();
        case 1:
            return getDeviceName();
        case 2:
            return "" + getLocalAddress();
        case 3:
            return "" + getBusNumber();
        case 4:
            return "" + this.driverType;
        case 5:
            return "" + getPrimaryBaud();
        case 6:
            // A driver type of 0 shows the secondary baud as "not used".
            if(this.driverType != 0)
                return "" + getSecondaryBaud();
            else
                return "not used";
        case 7:
            return this.deviceDescription;
        case 8:
            return this.locationDescription;
        case 9:
            return this.softwarePartNumber;
        case 10:
            return this.modelNumber;
        case 11:
            return this.serialNumber;
        case 12:
            return this.referenceNumber;
        case 13:
            return "" + this.pid;
        case 14:
            return "" + getPicExecSoftwareVer();
        case 15:
            return "" + getPicNumber();
        case 16:
            return this.picType;
        case 17:
            return "" + getPicAppSoftwareVer();
        case 18:
            return "" + this.gateway;
        case 19:
            return getUniqueId();
        case 20:
            // Passes an empty prefix, so each task appears without a label.
            return getPocTasks("");
        }
        // Any index outside 0..20 gives "Unknown" rather than an exception.
        return "Unknown";
    }

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("Device="+getDeviceName());
		buf.append(" localAddress="+getLocalAddress());
		buf.append(" busNumber="+ getBusNumber());
		buf.append(" driverType="+driverType);
		buf.append(" primaryBaud="+getPrimaryBaud());
		buf.append(" secondaryBaud="+getSecondaryBaud());
		buf.append(" description="+this.deviceDescription);
		buf.append(" location="+this.locationDescription);
		buf.append(" softwarePartNo="+ this.softwarePartNumber);
		buf.append(" model="+ this.modelNumber);
		buf.append(" serial="+this.serialNumber);
		buf.append(" reference="+this.referenceNumber);
		buf.append(" pid="+this.pid);
		buf.append(" PIC Exec Ver="+ getPicExecSoftwareVer());
		buf.append(" PIC Num="+ getPicNumber());
		buf.append(" PIC Type="+ this.picType);
		buf.append(" PIC App Ver="+ getPicAppSoftwareVer());
		buf.append(" Is Gateway?="+this.gateway);
		buf.append(" Unique ID="+getUniqueId());

		// The POC task lines follow the one-line summary, and each task line ends in CRLF.
		buf.append("\r\n");
		buf.append(getPocTasks("POC Task PID:"));
		buf.append("\r\n");
		return buf.toString();
	}

	/**
	 * Builds a CRLF-separated report with each label passed through CJIO.formatToLength at width
	 * 20. The POC task list comes last, after a blank line.
	 */
	public String modstat()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Device Name:", 20, true) + getDeviceName());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Description:", 20, true) + this.deviceDescription);
		buf.append("\r\n");
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Bus:", 20, true) + getBusNumber());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Element:", 20, true) + getLocalAddress());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("PIC:", 20, true) + getUniqueId());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Is gateway? ", 20, true) + (isGateway()?"yes":"no"));
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Primary Baud:", 20, true) + getPrimaryBaud());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Secondary Baud:", 20, true) + getSecondaryBaud());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Location:", 20, true) + this.locationDescription);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Software Part No:", 20, true) +  this.softwarePartNumber);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Model:", 20, true) +  this.modelNumber);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Serial:", 20, true) + this.serialNumber);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Reference:", 20, true) + this.referenceNumber);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("Pid:", 20, true) + this.pid);
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("PIC Exec Ver:", 20, true) + getPicExecSoftwareVer());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("PIC Num:", 20, true) + getPicNumber());
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("PIC Type:", 20, true) + this.picType);
		buf.append(" ");
		buf.append("\r\n");
		buf.append(CJIO.formatToLength("PIC App Ver:", 20, true) + getPicAppSoftwareVer());
		buf.append("\r\n");
        buf.append("\r\n");

        buf.append(getPocTasks("POC Task PID:"));
        buf.append("\r\n");

		return buf.toString();
	}

    /**
     * Gives one CRLF-terminated line per task in list order. The prefix is added only when it is
     * non-null and non-empty, and an empty list gives "".
     */
    private String getPocTasks(String prefix){
        StringBuffer buf = new StringBuffer();
        if (pocTasks!=null)
        {
            PocTask pt;
            for (Iterator iter = pocTasks.iterator(); iter.hasNext();)
            {
                pt = (PocTask) iter.next();
                if (prefix!=null && prefix.length()>0)
                    buf.append(CJIO.formatToLength(prefix, 20, true));
                buf.append(pt);
                buf.append("\r\n");
            }
        }
        return buf.toString();
    }



    public String addressToString()
    {
        // For bus 0 and address 5 the result is "(0,5)".
        StringBuilder sb = new StringBuilder(10);
        sb.append("(");
        sb.append(getBusNumber());

        // the comma separates the bus from the address
        sb.append(",");
        sb.append(getLocalAddress());
        sb.append(")");
        return sb.toString();
    }

	/**
	 * Keeps the POC id unsigned, so byte 0x9A prints as "0x9A version:<n>".
	 */
	private static class PocTask{
        int poc,version;
        public PocTask(byte poc, int version){
            this.poc = poc & 0xFF;
            this.version = version;
        }
        public String toString()
        {
            return "0x"+CJIO.toHex(poc, 2)+" version:"+version;
        }

	}

	/**
	 * The int argument is compared with the signed byte field, and the cast keeps only the low 8
	 * bits, so 256 is stored as 0.
	 */
	public void setBusNumber(int bus) throws CommException
	{
		if (this.busNumber != bus)
		{   // update the block itself
			this.busNumber = (byte) bus;
			// Position 13 in the stored block 2 buffer, one past the local address byte at 12,
			// which follows the decode order of local address then bus.
			int offset = 13;
			CcnBuffer buffer = blocks[1].getBuffer();
			// Saves and restores the write cursor so that later appends to the buffer continue
			// from its old end.
			int savedTail = buffer.getWriteCursor();
			buffer.setWriteCursor(offset);
			buffer.encodeByte(this.busNumber);
			buffer.setWriteCursor(savedTail);
			// Marks block 2 as changed so the edited buffer counts as modified.
			setBlockChanged(2);
		}
	}

	public void setLocalAddress(int element) throws CommException
	{
		if (this.localAddress != element)
		{   // update the block itself
			this.localAddress = (byte) element;
			// Position 12 in the block 2 buffer holds the local address byte; the same cursor save
			// and restore as setBusNumber applies.
			int offset = 12;
			CcnBuffer buffer = blocks[1].getBuffer();
			int savedTail = buffer.getWriteCursor();
			buffer.setWriteCursor(offset);
			buffer.encodeByte(this.localAddress);
			buffer.setWriteCursor(savedTail);
			setBlockChanged(2);
		}
	}


}
