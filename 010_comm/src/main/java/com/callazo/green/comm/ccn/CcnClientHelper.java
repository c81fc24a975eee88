/*
 * Builds CCN client requests (variable reads, writes and auto commands, table block reads and
 * writes, routing table writes, object data reads and table renames) and sends them through a
 * running protocol stack. Each request encodes its command with a fresh CcnCommandParser, wraps
 * the bytes in a CcnBuffer and puts them in a CcnPacket. The packet is addressed with the binding
 * table's server element and the target bus and address, then handed to sendWithRetry. The
 * data-link destination comes from the binding table, and table-block and variable writes to bus
 * 241, address 241 are sent to every broadcast binding. The static getBlock picks a block subclass
 * from a block number and table type.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.List;

public class CcnClientHelper {
    /**
     * Marker value that isBroadCast compares against both the bus and the address.
     */
    public static final int BROADCAST = 241;

    /**
     * Shared trace whose verbose, on and general flags decide which requests and status results
     * get logged.
     */
    private static final CJTrace trace = new CJTrace(CcnClientHelper.class);
    /**
     * Source of the binding table, application layer, statistics group and client retry count used
     * by every request.
     */
    private CcnProtocol protocol;

    /**
     * The stack must already be running, or construction fails with CJRuntimeException; a null
     * protocol fails on the isRunning call with a NullPointerException.
     */
    public CcnClientHelper(CcnProtocol protocol) {
        if (!protocol.isRunning())
            throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
        this.protocol = protocol;
    }

    /**
     * When bus is zero the binding is looked up by the device address, otherwise by the bus
     * number. For example, (0, 5) looks up 5 and (3, 5) looks up 3. Both are cast to byte, so only
     * the low 8 bits count. With no binding it falls back to the gateway, and with no gateway it
     * throws CcnException with code 0.
     */
    private Address getDestinationBridgeAddress(int bus, int address) throws CcnException {
        CcnAddressBindingMap bindingTable = protocol.getBindingTable();

        CcnAddressBinding binding;
        if (bus == 0) {
            binding = bindingTable.getBinding((byte)address);
        } else {
            binding = bindingTable.getBinding((byte)bus);
        }
        if (binding == null) {
            binding = bindingTable.getGateway();
            if (binding == null) {
                throw new CcnException("Problem -- no bus zero binding in routing table.", 0);
            }
        }
        if (trace.verbose)
            trace.info(getTraceId() + " reading from bridge " + binding);
        return binding.getDestinationAddress();
    }

    // todo use correct EXCEPTIONS

    public CcnBuffer readList(int bus, int address, int chunk, int tableType, int instance, int decision, byte [] directorBytes, float value, byte [] configuration) throws CJException {
        // build command
        CcnCommandParser cp = new CcnCommandParser();
        
        // Chunk, instance and decision are truncated to bytes, while tableType, value and the two
        // byte arrays go to the encoder unchanged.
        cp.encodeReadList((byte)chunk, directorBytes, tableType, (byte)instance, (byte)decision, value, configuration);

        // The buffer length is the full length of the encoded command.
        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        // Bus and address choose both the bridge that receives the packet and the bus and address
        // bytes inside it.
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        // Uses the protocol's client retry count. The reply buffer is returned to the caller
        // undecoded, after sendWithRetry has read the packet's first byte for the NACK check.
        CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer)packet.getBuffer();
    }

    /**
     * Instance zero selects the by-name request and ignores tableType; any other instance encodes
     * blockNum, instance and tableType and ignores tableName.
     */
    public CcnBuffer readTableBlock(int bus, int address, int tableType, int blockNum, int instance, String tableName) throws CJException {
        // build command
        CcnCommandParser cp = new CcnCommandParser();

        if (instance==0)
            cp.encodeReadTableRequestByName((byte)blockNum, tableName);
        else
            cp.encodeReadTableRequest((byte)blockNum, (byte)instance, tableType);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer)packet.getBuffer();
    }

    /**
     * Passes no table name, so the helper picks the by-type or by-name encoding from tableType
     * alone.
     */
    public void writeTableBlock(int bus, int address, int tableType, int blockNum, int instance, CcnBlock block) throws CJException {
        handleBroadcastsOnWriteTableBlock(bus, address, tableType, blockNum, instance, null, block);
    }

    /**
     * Fixes tableType and instance at zero, which makes the helper encode the by-name write
     * request.
     */
    public void writeTableBlockByName(int bus, int address, String name, int blockNum, CcnBlock block) throws CJException {
        handleBroadcastsOnWriteTableBlock(bus, address, 0x00, blockNum, 0x00, name, block);
    }

    /**
     * Tells us if this is a broadcastable command.
     *
     * @param bus Should be 241 (0xF1)
     * @param address Should be 241 (0xF1)
     * @return True if a broadcast type command
     */
    public static boolean isBroadCast(int bus, int address) {
        // Both values must be 241; (241, 5) or (5, 241) is an ordinary direct send.
        return (bus == BROADCAST && address == BROADCAST);
    }

    /**
     * For a broadcast, each broadcast binding gets its own write with bus and address still set to
     * 241. A CommException on one binding is logged and the loop moves on to the next binding. An
     * empty binding list sends nothing and only logs. Otherwise one write goes to the bridge
     * resolved from bus and address.
     */
    private void handleBroadcastsOnWriteTableBlock(int bus, int address, int tableType, int blockNum, int instance, String tableName, CcnBlock block) throws CJException {
        if (isBroadCast(bus, address)) {
            List <CcnAddressBinding> bindings = protocol.getBindingTable().getBroadcastBindings();

            for (CcnAddressBinding binding : bindings) { 
                try {
                    if (trace.on)
                        trace.info(getTraceId() + " Sending CCNBroadcast to: " + binding.toString());
                    writeTableBlockHelper(bus, address, binding.getDestinationAddress(), tableType, blockNum, instance, tableName, block);

                } catch (CommException e) {
                    if (trace.on)
                        trace.error(getTraceId() + " " + e.getMessage(), e);
                }
            }
            if (bindings.isEmpty() && trace.on)
                trace.info(getTraceId() + " Sending CCNBroadcast but no broadcast bindings found");
        } else { // send directly
            writeTableBlockHelper(bus, address, getDestinationBridgeAddress(bus, address), tableType, blockNum, instance, tableName, block);
        }
    }

    /**
     * Shared by direct and broadcast table writes; ipaddress is the already-resolved data-link
     * destination.
     */
    private void writeTableBlockHelper(int bus, int address, Address ipaddress, int tableType, int blockNum, int instance, String tableName, CcnBlock block) throws CJException {
        // build command
        CcnCommandParser cp = new CcnCommandParser();
        // Resets the block buffer's read cursor to 12 before the block is passed to either
        // encoder.
        block.getBuffer().setReadCursor(12);
        // A tableType of zero selects the by-name write, so tableName must be set in that case.
        if (tableType==0)
            cp.encodeWriteTableRequestByName((byte)blockNum, tableName, block);
        else
            cp.encodeWriteTableRequest((byte)blockNum, (byte)instance, tableType, block);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(ipaddress);
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        // Makes a single attempt rather than the protocol's client retry count, so a missing reply
        // throws CommException after one send.
        CcnPacket packet = sendWithRetry(p, 1);

        CcnBuffer result = (CcnBuffer)packet.getBuffer();
        // check status code
        byte status = result.readByte();
        // A status other than 1 is only logged; the method still returns normally.
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    /**
     * Encodes a write of block 2 of the table named "ROUTETAB", carrying the caller's address
     * bytes, the server element and the action code.
     */
    public void writeRoutingTable(int bus, int address, byte[] myIPAddress, int action) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send routing table to (" + bus + ", " + address + ").");

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeWriteRoutingTableRequest((byte)2, "ROUTETAB", myIPAddress, getServerElement(), action);
        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        // The status byte is read from the reply buffer after sendWithRetry has checked for a
        // NACK.
        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        CcnBuffer result = (CcnBuffer)response.getBuffer();
        byte status = result.readByte();
        if (trace.general)
            trace.info(getTraceId() + " Status returned by write routing table is " + status );

        // check status code
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    public void writeVariableByName(int bus, int address, String name, float value, int forceLevel) throws CommException, CcnException {
        handleBroadcastsOnWriteVariable(bus, address, 0, name, value, forceLevel);
    }

    public void writeVariableByNumber(int bus, int address, int varNumber, float value, int forceLevel) throws CommException, CcnException {
        handleBroadcastsOnWriteVariable(bus, address, varNumber, null, value, forceLevel);
    }

    /**
     * Unlike table-block broadcasts, there is no per-binding catch here. A CommException or
     * CcnException from one binding stops the loop, and the remaining bindings get nothing. An
     * empty list sends nothing.
     */
    private void handleBroadcastsOnWriteVariable(int bus, int address, int varNumber, String name, float value, int forceLevel)
            throws CommException, CcnException {
        if (isBroadCast(bus, address)) {
            if (trace.on) trace.info(getTraceId() + " Sending CCNBroadcast");
            List <CcnAddressBinding> bindings = protocol.getBindingTable().getBroadcastBindings();
            for (CcnAddressBinding binding : bindings) {
                if (trace.on) trace.info(getTraceId() + " Sending CCNBroadcast to: " + binding.toString());
                writeVariable(bus, address, binding.getDestinationAddress(), varNumber, name, value, forceLevel);
            }
        } else { // send directly
            writeVariable(bus, address, getDestinationBridgeAddress(bus, address), varNumber, name, value, forceLevel);
        }
    }

    /**
     * A null name selects the by-number encoding; otherwise varNumber is ignored and the name is
     * sent.
     */
    private void writeVariable(int bus, int address, Address ipaddress, int varNumber, String name, float value, int forceLevel) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send write point to (" + bus + ", " + address + "). Point=" + name + " at level " + forceLevel);

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        if (name == null) {
            cp.encodeWriteVariable(varNumber, value);
        } else {
            cp.encodeWriteVariable(name, value);
        }

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(ipaddress);
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        CcnBuffer result = (CcnBuffer)response.getBuffer();
        // check status code
        byte status = result.readByte();
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    /**
     * Returns the reply buffer undecoded, leaving parsing of the value to the caller.
     */
    public CcnBuffer readVariableByName(int bus, int address, String name) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send read point to (" + bus + ", " + address + "). Point=" + name);

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadVariable(name);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        return (CcnBuffer)response.getBuffer();
    }

    /**
     * Same flow as the by-name read, but encodes the variable number instead of a name.
     */
    public CcnBuffer readVariableByNumber(int bus, int address, int varNumber) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send read point to (" + bus + ", " + address + "). Point=" + varNumber);

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadVariable(varNumber);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        return (CcnBuffer)response.getBuffer();
    }

    /**
     * The command needs no arguments; only bus and address select the target.
     */
    public CcnBuffer readObjectData(int bus, int address) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send read object data (" + bus + ", " + address + ").");

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadObjectData();

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        return (CcnBuffer)response.getBuffer();
    }

    /**
     * Encodes type, instance and the new name; a non-1 status is logged, not thrown.
     */
    public void changeTableName(int bus, int address, int type, int instance, String newName)
            throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send change Table Name (" + bus + ", " + address + ").");

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeChangeTableName(type, instance, newName);
        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        CcnBuffer result = (CcnBuffer)response.getBuffer();
        byte status = result.readByte();

        // check status code
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    /**
     * Encodes only the variable name; forceLevel goes into the packet constructor, as in
     * writeVariable.
     */
    public void autoVariableByName(int bus, int address, String varName, int forceLevel) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send auto point <" + varName + "> to (" + bus + "," + address + ") at level " + forceLevel);

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varName);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        CcnBuffer result = (CcnBuffer)response.getBuffer();
        // check status code
        byte status = result.readByte();
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    /**
     * Gateway binding used as a prefix in log lines; with no gateway, string concatenation prints
     * "null".
     */
    private CcnAddressBinding getTraceId() {
        return protocol.getBindingTable().getGateway();
    }

    /**
     * Same flow as autoVariableByName, but encodes the variable number.
     */
    public void autoVariableByNumber(int bus, int address, int varNumber, int forceLevel) throws CommException, CcnException {
        if (trace.general)
            trace.info(getTraceId() + " Send auto point <" + varNumber + "> to (" + bus + "," + address + ") at level " + forceLevel);

        // build command
        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varNumber);

        CcnBuffer buf = new CcnBuffer(cp.getData(),cp.getData().length);

        // build packet
        CcnPacket p = new CcnPacket(forceLevel);
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0x00, getServerElement(), (byte) bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        CcnBuffer result = (CcnBuffer)response.getBuffer();
        // check status code
        byte status = result.readByte();
        if (status != 1) {
            if (trace.on)
                trace.info(getTraceId() + " Return status was " + status);
        }
    }

    /**
     * Each attempt sends a fresh clone of p, so p stays as the template for later attempts. A null
     * reply counts a retry in the statistics group. For example, with retries 3 and no replies, it
     * sends three times, counts three retries, then throws CommException. With retries 0 it sends
     * nothing and throws at once.
     */
    private CcnPacket sendWithRetry(CcnPacket p, int retries) throws CommException {
        CcnPacket resultPacket = null;
        
        for (int i = 0; i < retries; i++) {
            resultPacket = (CcnPacket)protocol.getAppLayer().sendConfirmed((CcnPacket)p.clone());
            if (resultPacket != null)
                break;

            protocol.getStatGroup().updateRetries();
        }
        if (resultPacket == null)
            throw new CommException("Did not receive table response after " + retries + " retries.", 0);

        // Look for NACK
        byte ack = resultPacket.readByte();
        // A first byte of 0x15 means NACK; the next byte is read as the status and carried in
        // NackException. Otherwise the packet is returned with that first byte already consumed.
        if (ack == 0x15) {
            byte status = resultPacket.readByte();
            throw new NackException("Read request failed with NACK", status);
        }
        return resultPacket;
    }

    /**
     * Type 0x21 maps block 2 to CcnTimeBlock and block 3 to CcnDateBlock. Other 0x21 blocks fall
     * through, and since 0x21 is not a standard type they become a plain CcnBlock. For any
     * non-standard type, block 1 is CcnHeader and every other block is CcnBlock. For example, (6,
     * 0x15) gives CcnPocDef, (6, 0x10) gives CcnStatus, (4, 0x30) gives CcnBlock and (1, 0x30)
     * gives CcnHeader.
     */
    public static CcnBlock getBlock(int block, int type) {
        if (type==0x21) {
            if (block==2)
                return new CcnTimeBlock();
            else if (block==3)
                return new CcnDateBlock();
        }

        // Non-standard types skip the switch unless the block is 1, so only standard types reach
        // the parameter, status, number and description classes.
        if (!standardTableType(type) && block != 1)
            return new CcnBlock();

        switch(block) {
            case 1: return new CcnHeader();
            case 2:
            case 3:
            case 4: return new CcnParameterDefs();
            case 5: return new CcnBlock();
            case 6: {
                // Block 6 of types 0x14, 0x15, 0x16 and 0x18 is a CcnPocDef; for the other
                // standard types it is a CcnStatus.
                if (type==0x14 || type==0x15 || type==0x16 || type==0x18)
                    return new CcnPocDef();
                else
                    return new CcnStatus();
            }
            case 7: return new CcnBlock();
            case 8: return new CcnBlock();
            case 9: return new CcnVariableNumbers();
            case 10: return new CcnDescriptions();
            case 11: return new CcnDescriptions();
            case 12: return new CcnDescriptions();
            case 13: return new CcnDescriptions();
            case 14: return new CcnDescriptions();
            case 15: return new CcnDescriptions();
            default: return new CcnBlock();
        }
    }

    /**
     * True only for the contiguous range 0x10 through 0x18 inclusive.
     */
    private static boolean standardTableType(int type) {
        switch(type) {
            case 0x10: return true;
            case 0x11: return true;
            case 0x12: return true;
            case 0x13: return true;
            case 0x14: return true;
            case 0x15: return true;
            case 0x16: return true;
            case 0x17: return true;
            case 0x18: return true;
            default: return false;
        }
    }

    /**
     * Read from the binding table on each call and placed as the second addressing byte of every
     * outgoing packet.
     */
    private byte getServerElement() {
        return protocol.getBindingTable().getServerElement();
    }

}
