/*
 * Builds CCN request packets, sends them through the running protocol stack's application layer,
 * and returns either the response buffer or a logged status byte. Every public operation follows
 * the same path: a CcnCommandParser encodes the command, the bytes are wrapped in a CcnBuffer and
 * a CcnPacket, getDestinationBridgeAddress picks the data-link destination from the routing table,
 * network addressing is set with this node as source, and sendWithRetry performs the confirmed
 * send and reads the leading acknowledgement byte. Write-style operations then read one status
 * byte and only trace a value other than 1, while read-style operations hand the buffer back for
 * the caller to decode. The static getBlock chooses which CcnBlock subclass should decode a given
 * table block.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

public class CcnClientHelper {
    private final static CJTrace trace = new CJTrace(CcnClientHelper.class);


    /**
     * Shared by every call: supplies this node's address, the routing-table bindings, the client
     * retry count, the application layer and the retry statistics.
     */
    private CcnProtocol protocol;

    public CcnClientHelper(CcnProtocol protocol) {
        // A stack that is not running is rejected here, so every helper can assume it sends
        // through a live stack; a null protocol fails with a NullPointerException on this call.
        if(!protocol.isRunning())
            throw new CJRuntimeException("Protocol stack must be running before starting the helper.");

        this.protocol = protocol;
    }

    /**
     * Chooses the routing key: for bus 0 the device address itself is looked up, otherwise the bus
     * number, so a remote device is reached through whatever binding exists for its bus. For
     * example (0, 5) looks up key 5 and (3, 5) looks up key 3; if that key is unbound, the
     * bus-zero binding is used, and if that is also missing a CcnException is thrown. The byte
     * casts wrap values above 127, so 200 becomes -56.
     */
    private Address getDestinationBridgeAddress(int bus, int address) throws CcnException {
        CcnAddressBinding binding = null;

        if(bus == 0)
            binding = protocol.getAddressBinding((byte) address, 0);
        else
            binding = protocol.getAddressBinding((byte) bus, 0);

        if(binding == null) {
            binding = protocol.getAddressBinding((byte) 0, 0);
            if(binding == null)
                throw new CcnException("Problem -- no bus zero binding in routing table.", 0);
        }

        return binding.getAddress();
    }

    public CcnBuffer readList(int bus, int address, int chunk, int tableType, int instance, int decision, byte[] directorBytes, float value, byte[] configuration) throws CJException {
        // generate the command
		CcnCommandParser cp = new CcnCommandParser();
		// Chunk, instance and decision are narrowed to a byte, so only their low 8 bits are
		// encoded.
		cp.encodeReadList((byte) chunk, directorBytes, tableType, (byte) instance, (byte) decision, value, configuration);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        // The data-link destination is the routing-table hop, while the next line carries the
        // final bus and address, so a remote device is reached through the bound bridge.
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

	    // Read operations retry up to the protocol's configured client retry count.
	    CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());

        return (CcnBuffer) packet.getBuffer();
	}			

    public CcnBuffer readTableBlock(int bus, int address, int tableType, int blockNum, int instance, String tableName) throws CJException {
        // generate the command
		CcnCommandParser cp = new CcnCommandParser();
		// Instance 0 selects the by-name request and ignores tableType; any other instance encodes
		// block, instance and type and ignores tableName.
		if (instance == 0)
			cp.encodeReadTableRequestByName((byte) blockNum, tableName);
		else
			cp.encodeReadTableRequest((byte) blockNum, (byte) instance, tableType);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());

        return (CcnBuffer) packet.getBuffer();
    }

    public void writeTableBlock(int bus, int address, int tableType, int blockNum, int instance, CcnBlock block) throws CJException {
        // A null name is passed, so if tableType is 0 the helper still takes the by-name path with
        // that null name.
        writeTableBlockHelper(bus, address, tableType, blockNum, instance, null, block);
    }

    public void writeTableBlockByName(int bus, int address, String name, int blockNum, CcnBlock block) throws CJException {
        // Passing tableType 0 is what makes the helper choose the by-name encoding; the instance
        // is not used on that path.
        writeTableBlockHelper(bus, address, 0, blockNum, 0, name, block);
    }

    /**
     * Unlike readTableBlock, the encoding is chosen by tableType rather than instance.
     */
    private void writeTableBlockHelper(int bus, int address, int tableType, int blockNum, int instance, String tableName, CcnBlock block) throws CJException {
        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        // The block's read cursor is reset to 12 on every call, so the same block written twice
        // starts from the same offset both times.
        block.getBuffer().setReadCursor(12);
        if (tableType == 0)
            cp.encodeWriteTableRequestByName((byte) blockNum, tableName, block);
        else
            cp.encodeWriteTableRequest((byte) blockNum, (byte) instance, tableType, block);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        // Only one attempt is made for table writes, so a missing reply raises CommException at
        // once instead of after the configured retries.
        CcnPacket packet = sendWithRetry(p, 1);

        CcnBuffer result = (CcnBuffer) packet.getBuffer();
        // Status 1 counts as success; any other value is only traced, so a caller sees a failure
        // only through a NACK or timeout exception.
        byte status = result.readByte();

        if (status != 1 && trace.on)
            trace.info("Return status was " + status);
    }

    public void writeRoutingTable(int bus, int address, byte[] myIPAddress, int action) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send routing table to (" + bus + ", " + address + ").");

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        // Passes this node's IP address bytes and its own CCN address together with the caller's
        // action code into the request.
        cp.encodeWriteRoutingTableRequest((byte) 2, "ROUTETAB", myIPAddress, protocol.getMyAddress(), action);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();

        if (trace.general)
            trace.info("Status returned by write routing table is " + status);

	    if (status != 1 && trace.on)
			trace.info("Return status was " + status);
    }

    public void writeVariableByName(int bus, int address, String name, float value, int forceLevel) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send write point to (" + bus + ", " + address + "). Point=" + name + " at level " + forceLevel);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeWriteVariable(name, value);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        // The force level goes into the packet itself rather than into the encoded command.
        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (status != 1 && trace.on)
			trace.info("Return status was " + status);

    }

    public void writeVariableByNumber(int bus, int address, int varNumber, float value, int forceLevel) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send write point to (" + bus + ", " + address + "). Point=" + varNumber + " at level " + forceLevel);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeWriteVariable(varNumber, value);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();

        byte status = result.readByte();
        if (status != 1 && trace.on)
			trace.info("Return status was " + status);

    }

    /**
     * The returned buffer has the acknowledgement byte already read; decoding the value is left to
     * the caller.
     */
    public CcnBuffer readVariableByName(int bus, int address, String name) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send read point to (" + bus + ", " + address + "). Point=" + name);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadVariable(name);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }

    public CcnBuffer readVariableByNumber(int bus, int address, int varNumber) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send read point to (" + bus + ", " + address + "). Point=" + varNumber);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadVariable(varNumber);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }

    /**
     * The command carries no arguments beyond the target; the caller interprets the first byte of
     * the returned buffer.
     */
    public CcnBuffer readObjectData(int bus, int address) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send read object data (" + bus + ", " + address + ").");

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadObjectData();
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }


    public void changeTableName(int bus, int address, int type, int instance, String newName) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send change Table Name (" + bus + ", " + address + ").");

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeChangeTableName(type, instance, newName);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if(status != 1 && trace.on)
                trace.info("Return status was " + status);
    }

    public void autoVariableByName(int bus, int address, String varName, int forceLevel) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send auto point <" + varName + "> to (" + bus + "," + address + ") at level " +forceLevel);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varName);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        // As with variable writes, the force level travels in the packet constructor.
        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();

        byte status = result.readByte();
        if (status != 1 && trace.on)
			trace.info("Return status was " + status);
    }

    public void autoVariableByNumber(int bus, int address, int varNumber, int forceLevel) throws CommException, CcnException {
        if(trace.general)
            trace.info("Send auto point <" + varNumber + "> to (" + bus + "," + address + ") at level " + forceLevel);

        // generate the command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varNumber);
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte) 0, protocol.getMyAddress(), (byte) bus, (byte) address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        CcnBuffer result = (CcnBuffer) response.getBuffer();

        byte status = result.readByte();

        if (status != 1 && trace.on)
			trace.info("Return status was " + status);
    }


        /**
         * Each attempt sends its own clone of p, so p itself is never the object handed to the
         * application layer. A null reply counts one retry in the stack statistics and tries
         * again. With retries 3 and no replies there are three sends and three recorded retries,
         * then a CommException; with retries 0 or less the loop never runs and the exception is
         * thrown without sending.
         */
        private CcnPacket sendWithRetry(CcnPacket p, int retries) throws CommException {
        CcnPacket resultPacket = null;

        for(int i=0; i<retries; i++) {
            resultPacket = (CcnPacket) protocol.getAppLayer().sendConfirmed((CcnPacket) p.clone());
            if(resultPacket != null)
                break;
            protocol.getStatGroup().updateRetries();
        }

        if(resultPacket == null)
            throw new CommException("Did not receive table response after " + retries + " retries.", (short) 0);

        // The first response byte is the acknowledgement; on a NACK the following byte is carried
        // as the NackException status.
        byte ack = resultPacket.readByte();

        // 21 is the NACK code
        if(ack == 21) {
            byte status = resultPacket.readByte();
            throw new NackException("Read request failed with NACK", status);
        }

        return resultPacket;
    }

    /**
     * Type 33 gives block 2 a CcnTimeBlock and block 3 a CcnDateBlock; other type-33 blocks fall
     * through. For a non-standard type every block except 1 is a plain CcnBlock, so type 40 block
     * 1 is still a CcnHeader. For standard types, block 6 is a CcnPocDef for types 20, 21, 22 and
     * 24 and a CcnStatus otherwise, e.g. type 16.
     */
    public static CcnBlock getBlock(int block, int type) {
        // check for special block types
        if(type == 33) {
            if(block == 2)
                return new CcnTimeBlock();
            else if(block == 3)
                return new CcnDateBlock();
        }

        // the rest are standard blocks
        if(!standardTableType(type) && block != 1)
            return new CcnBlock();

        switch(block) {
            case 1:
                return new CcnHeader();

            case 2:
            case 3:
            case 4:
                return new CcnParameterDefs();

            case 5:
            case 7:
            case 8:
                return new CcnBlock();

            case 6:
                if(type == 20 || type == 21 || type == 22 || type == 24)
                    return new CcnPocDef();
                else
                    return new CcnStatus();
            case 9:
                return new CcnVariableNumbers();

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return new CcnDescriptions();

            default:
                return new CcnBlock();
        }
    }

    /**
     * True exactly for types 16 through 24 inclusive.
     */
    private static boolean standardTableType(int type) {
        switch(type) {
		case 16 : 	return true;
		case 17 : 	return true;
		case 18 : 	return true;
		case 19 : 	return true;
		case 20 : 	return true;
		case 21 : 	return true;
		case 22 : 	return true;
		case 23 : 	return true;
		case 24 : 	return true;
        default: return false;
        }
    }

}
