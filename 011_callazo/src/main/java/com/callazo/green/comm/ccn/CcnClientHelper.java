/*
 * Client-side request layer for a CCN protocol stack. Each public operation encodes one command
 * with a fresh CcnCommandParser and wraps the encoded bytes in a CcnBuffer. It then builds a
 * CcnPacket whose data-link destination is a bridge address resolved from the protocol's address
 * bindings, and whose addressing carries this node's address plus the target bus and address.
 * sendWithRetry sends the packet and throws on no reply or a NACK. Write-table and write-variable
 * calls aimed at bus 0xF1, address 0xF1 fan out to the bindings instead of resolving one bridge.
 * getBlock is a separate static factory that picks a block subclass from a table type and block
 * number.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.List;

/**
 * Holds no per-request state, so one instance can issue any number of requests in sequence through
 * the same protocol stack.
 */
public class CcnClientHelper {
    private static final CJTrace trace = new CJTrace(CcnClientHelper.class);
    /**
     * Set once by the constructor; every request reads bindings, this node's address, the retry
     * count, the application layer and the statistics group from it.
     */
    private CcnProtocol protocol;

    /**
     * Requires a running stack and throws CJRuntimeException otherwise; a null protocol fails with
     * NullPointerException at the isRunning call.
     */
    public CcnClientHelper(CcnProtocol protocol) {
        if (!protocol.isRunning()) {
            throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
        }
        this.protocol = protocol;
    }

    /**
     * Picks the routing key from the bus: on bus 0 the device address itself is looked up,
     * otherwise the bus number is. For example, bus 3 address 10 looks up key 3, while bus 0
     * address 10 looks up key 10. The (byte) cast keeps only the low eight bits, so 0xF1 becomes
     * -15.
     */
    private Address getDestinationBridgeAddress(int bus, int address) throws CcnException {
        CcnAddressBinding binding = null;

        if (bus == 0) {
            // Device requested is directly on CNET' network.
            // So we need to find the proper IP address for the next bridge.
            binding = protocol.getAddressBinding((byte) address, 0);
        } else {
            // Device is remote - go to routing table to get address.
            binding = protocol.getAddressBinding((byte) bus, 0);
        }

        // When no binding matches the key, the bus-zero binding is the fallback route; only when
        // that is also absent does the call fail with CcnException.
        if (binding == null) {
            binding = protocol.getAddressBinding((byte) 0, 0);
            if (binding == null) {
                throw new CcnException("Problem -- no bus zero binding in routing table.", ErrorNumber.UNKNOWN);
            }
        }

        return binding.getAddress();
    }

    /**
     * The int arguments chunk, instance and decision are narrowed to bytes, so values above 255
     * wrap (chunk 300 is sent as 44). Returns the response packet's buffer after sendWithRetry has
     * read the acknowledgement byte from the packet.
     */
    public CcnBuffer readList(int bus, int address, int chunk,
                              int tableType, int instance, int decision,
                              byte[] directorBytes, float value,
                              byte[] configuration) throws CJException {

        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeReadList((byte) chunk, directorBytes, tableType,
                (byte) instance, (byte) decision, value, configuration);

        // The buffer length is taken from the encoded array, so the payload is exactly what the
        // parser produced.
        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        // The first addressing argument is always 0 here. The source is this node and the
        // destination is the caller's bus and address, while the data-link destination above is
        // the bridge.
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        // Uses the protocol's configured client retry count, unlike the table-block write, which
        // tries once.
        CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());

        // return the data area in the packet
        return (CcnBuffer) packet.getBuffer();
    }

    /**
     * The instance selects the encoding: instance 0 sends a by-name request and ignores tableType.
     * Any other instance sends a by-type request and ignores tableName.
     */
    public CcnBuffer readTableBlock(int bus, int address, int tableType,
                                    int blockNum, int instance, String tableName) throws CJException {

        CcnCommandParser cp = new CcnCommandParser();

        if (instance == 0) {
            cp.encodeReadTableRequestByName((byte) blockNum, tableName);
        } else {
            cp.encodeReadTableRequest((byte) blockNum,
                    (byte) instance, tableType);
        }

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket packet = sendWithRetry(p, protocol.getClientRetries());

        // return the data area in the packet
        return (CcnBuffer) packet.getBuffer();
    }

    /**
     * Delegates with a null name, so the name path is not used unless tableType is 0.
     */
    public void writeTableBlock(int bus, int address, int tableType, int blockNum, int instance, CcnBlock block) throws CJException {
        handleBroadcastsOnWriteTableBlock(bus, address, tableType, blockNum, instance, null, block);
    }

    /**
     * Passes tableType 0 and instance 0; the 0 tableType is what makes writeTableBlockHelper
     * choose the by-name encoding.
     */
    public void writeTableBlockByName(int bus, int address, String name, int blockNum, CcnBlock block) throws CJException {
        handleBroadcastsOnWriteTableBlock(bus, address, 0, blockNum, 0, name, block);
    }

    /**
     * Bus and address both 0xF1 (241) form the broadcast case; any other pair goes to a single
     * resolved bridge.
     */
    private void handleBroadcastsOnWriteTableBlock(int bus, int address, int tableType, int blockNum, int instance, String tableName, CcnBlock block) throws CJException {
        if (bus == 0xF1 && address == 0xF1) {
            if (trace.on) trace.info("Sending CCNBroadcast");
            List<CcnAddressBinding> bindings = protocol.getAddressBindings();
            for (CcnAddressBinding binding : bindings) {
                // Bindings that cover bus 0 are skipped, as are bindings covering this node's own
                // address. The & 0xFF keeps the low eight bits so the address compares as a value
                // in 0..255.
                if (binding.containsBus(0)) {
                    if (trace.on) trace.info("Skipping: " + binding.toString());
                    continue;
                }
                if (binding.containsBus(protocol.getMyAddress() & 0xFF)) {
                    if (trace.on) trace.info("Skipping: " + binding.toString());
                    continue;
                }
                // A CommException from one binding, including a NACK raised by sendWithRetry, is
                // logged and the loop goes on to the next binding. Other CJException types still
                // abort the broadcast.
                try {
                    if (trace.on) trace.info("Sending CCNBroadcast to: " + binding.toString());
                    writeTableBlockHelper(bus, address, binding.getAddress(), tableType, blockNum, instance, tableName, block);
                } catch (CommException e) {
                    if (trace.on) trace.error(e.getMessage(), e);
                }
            }
        } else {
            // In the single-target case every failure, including a missing route, propagates to
            // the caller.
            writeTableBlockHelper(bus, address, getDestinationBridgeAddress(bus, address), tableType, blockNum, instance, tableName, block);
        }
    }

    /**
     * The same block may be encoded once per broadcast binding, so its read cursor is reset to
     * offset 12 on every call to give each target the same starting point in the block's buffer.
     */
    private void writeTableBlockHelper(int bus, int address, Address ipaddress, int tableType, int blockNum, int instance, String tableName, CcnBlock block) throws CJException {
        CcnCommandParser cp = new CcnCommandParser();
        block.getBuffer().setReadCursor(12);
        // A tableType of 0 always selects the by-name encoding with tableName; any other value
        // encodes by type and instance.
        if (tableType == 0) {
            cp.encodeWriteTableRequestByName((byte) blockNum, tableName, block);
        } else {
            cp.encodeWriteTableRequest((byte) blockNum, (byte) instance, tableType, block);
        }

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(ipaddress);
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        // A single attempt is made, not protocol.getClientRetries(), so a lost reply fails this
        // write at once.
        CcnPacket packet = sendWithRetry(p, 1);

        // parse the result
        CcnBuffer result = (CcnBuffer) packet.getBuffer();
        // The status is only reported. A value other than 1 is logged when tracing is on, and the
        // method still returns normally.
        byte status = result.readByte();
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }
    }

    /**
     * The parser is given block 2 of the table named "ROUTETAB" together with the caller's IP
     * bytes, this node's address and the action code. A status other than 1 is only logged.
     */
    public void writeRoutingTable(int bus, int address, byte[] myIPAddress, int action) throws CommException, CcnException {

        if (trace.general) trace.info("Send routing table to (" + bus + ", " + address + ").");

        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeWriteRoutingTableRequest((byte) 2, "ROUTETAB", myIPAddress, protocol.getMyAddress(), action);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        // parse the result
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (trace.general) trace.info("Status returned by write routing table is " + status);
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }
    }

    /**
     * Passes variable number 0 with the name. writeVariable chooses by the name alone, so the
     * number is unused on this path.
     */
    public void writeVariableByName(int bus, int address, String name, float value, int forceLevel) throws CommException, CcnException {
        handleBroadcastsOnWriteVariable(bus, address, 0, name, value, forceLevel);
    }

    /**
     * The null name is what makes writeVariable encode by variable number.
     */
    public void writeVariableByNumber(int bus, int address, int varNumber, float value, int forceLevel) throws CommException, CcnException {
        handleBroadcastsOnWriteVariable(bus, address, varNumber, null, value, forceLevel);
    }

    /**
     * Uses the same 0xF1 broadcast test and skip rules as the table-block write, but has no catch
     * here. The first failing binding therefore aborts the rest and its exception reaches the
     * caller.
     */
    private void handleBroadcastsOnWriteVariable(int bus, int address, int varNumber, String name, float value, int forceLevel) throws CommException, CcnException {
        if (bus == 0xF1 && address == 0xF1) {
            if (trace.on) trace.info("Sending CCNBroadcast");
            List<CcnAddressBinding> bindings = protocol.getAddressBindings();
            for (CcnAddressBinding binding : bindings) {
                if (binding.containsBus(0)) {
                    if (trace.on) trace.info("Skipping: " + binding.toString());
                    continue;
                }
                if (binding.containsBus(protocol.getMyAddress() & 0xFF)) {
                    if (trace.on) trace.info("Skipping: " + binding.toString());
                    continue;
                }
                if (trace.on) trace.info("Sending CCNBroadcast to: " + binding.toString());
                writeVariable(bus, address, binding.getAddress(), varNumber, name, value, forceLevel);
            }
        } else {
            writeVariable(bus, address, getDestinationBridgeAddress(bus, address), varNumber, name, value, forceLevel);
        }
    }

    /**
     * The force level goes into the CcnPacket constructor rather than into the encoded command.
     * The returned status is logged when it is not 1 and is never thrown.
     */
    private void writeVariable(int bus, int address, Address ipaddress, int varNumber, String name, float value, int forceLevel) throws CommException, CcnException {
        if (trace.general) trace.info("Send write point to (" + bus + ", " + address + "). Point=" + name + " at level " + forceLevel);

        CcnCommandParser cp = new CcnCommandParser();
        if (name == null) {
            // No name, use the variable number
            cp.encodeWriteVariable(varNumber, value);
        } else {
            cp.encodeWriteVariable(name, value);
        }

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket(forceLevel);

        p.setDLDestinationAddress(ipaddress);
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        // parse the result
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }
    }

    /**
     * Returns the raw response buffer without reading a status byte; interpreting the value is
     * left to the caller.
     */
    public CcnBuffer readVariableByName(int bus, int address, String name) throws CommException, CcnException {
        if (trace.general) trace.info("Send read point to (" + bus + ", " + address + "). Point=" + name);

        CcnCommandParser cp = new CcnCommandParser();

        cp.encodeReadVariable(name);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }

    /**
     * Same flow as the by-name read, but encodes the numeric variable number instead of a name.
     */
    public CcnBuffer readVariableByNumber(int bus, int address, int varNumber) throws CommException, CcnException {
        if (trace.general) trace.info("Send read point to (" + bus + ", " + address + "). Point=" + varNumber);

        CcnCommandParser cp = new CcnCommandParser();

        cp.encodeReadVariable(varNumber);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }

    /**
     * The command carries no arguments beyond the addressing; the response buffer is returned
     * unparsed.
     */
    public CcnBuffer readObjectData(int bus, int address) throws CommException, CcnException {
        if (trace.general) trace.info("Send read object data (" + bus + ", " + address + ").");

        CcnCommandParser cp = new CcnCommandParser();

        cp.encodeReadObjectData();

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());
        return (CcnBuffer) response.getBuffer();
    }

    /**
     * Routed like other unicast requests. A status other than 1 is only logged, so a rejected
     * rename does not raise an exception.
     */
    public void changeTableName(int bus, int address, int type, int instance, String newName) throws CommException, CcnException {
        if (trace.general) trace.info("Send change Table Name (" + bus + ", " + address + ").");

        CcnCommandParser cp = new CcnCommandParser();

        cp.encodeChangeTableName(type, instance, newName);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket();
        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        // parse the result
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }
    }

    /**
     * The force level is set on the packet, as in writeVariable. The status byte is read and only
     * logged when it is not 1.
     */
    public void autoVariableByName(int bus, int address, String varName, int forceLevel) throws CommException, CcnException {
        if (trace.general) trace.info("Send auto point <" + varName + "> to (" + bus + "," + address + ") at level " + forceLevel);

        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varName);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket(forceLevel);

        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(),
                (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        // parse the result
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }

    }

    /**
     * Identical to autoVariableByName except that the command is encoded from the variable number.
     */
    public void autoVariableByNumber(int bus, int address, int varNumber, int forceLevel) throws CommException, CcnException {
        if (trace.general) trace.info("Send auto point <" + varNumber + "> to (" + bus + "," + address + ") at level " + forceLevel);

        CcnCommandParser cp = new CcnCommandParser();
        cp.encodeAutoVariable(varNumber);

        CcnBuffer buf = new CcnBuffer(cp.getData(), cp.getData().length);

        CcnPacket p = new CcnPacket(forceLevel);

        p.setDLDestinationAddress(getDestinationBridgeAddress(bus, address));
        p.setAddressing((byte)0, protocol.getMyAddress(), (byte)bus, (byte)address);
        p.setBuffer(buf);

        CcnPacket response = sendWithRetry(p, protocol.getClientRetries());

        // parse the result
        CcnBuffer result = (CcnBuffer) response.getBuffer();
        byte status = result.readByte();
        if (status != 1 && trace.on) {
            trace.info("Return status was " + status);
        }

    }

    /**
     * Send the supplied CcnPacket up to 'retries' times. Return the packet that contains the
     * resulting buffer. If no packet received, throw a CommException. If a Nack packet
     * received, throw a NackException.
     *
     * @param p       CcnPacket to send
     * @param retries number of retries
     * @return Packet received (with response buffer)
     * @throws CommException if no response is received or the response is a NACK
     */
    private CcnPacket sendWithRetry(CcnPacket p, int retries) throws CommException {
        // Stays null until some attempt gets a response. With retries of 0 or less the loop never
        // runs and the exception below is thrown without sending anything.
        CcnPacket resultPacket = null;

        // For example, with retries 3 and no replies, updateRetries is called three times and the
        // message reads "after 3 retries"; a reply on the second attempt stops the loop after one
        // updateRetries call.
        for (int i = 0; i < retries; i++) {
            // each attempt sends its own copy of the packet
            resultPacket = (CcnPacket) protocol.getAppLayer().sendConfirmed((CcnPacket) p.clone());
            if (resultPacket != null) break;
            protocol.getStatGroup().updateRetries();
        }

        // No response on any attempt is reported as CommException with code 0, even for requests
        // that are not table reads.
        if (resultPacket == null) {
            throw new CommException("Did not receive table response after " + retries + " retries.", 0);
        }

        // parse the result; 21 is a NACK
        byte ack = resultPacket.readByte();
        // On a NACK the next byte is read as the status code and carried in NackException; any
        // other first byte counts as an acknowledgement.
        if (ack == 21) {
            byte status = resultPacket.readByte();
            throw new NackException("Read request failed with NACK", status);
        }
        return resultPacket;
    }

    /**
     * The TIME_DATE checks run first, so time/date blocks 2 and 3 get their own types whatever
     * standardTableType says. For example, STATUS block 6 gives CcnStatus, POC_SET_POINT block 6
     * gives CcnPocDef, and a non-standard type at block 9 gives a plain CcnBlock.
     */
    public static CcnBlock getBlock(int block, int type) {
        if (type == CcnTableType.TIME_DATE && block == 2) return new CcnTimeBlock();
        if (type == CcnTableType.TIME_DATE && block == 3) return new CcnDateBlock();

        // Block 1 is always a CcnHeader, even for table types outside the standard list; other
        // blocks of non-standard types fall to the plain CcnBlock below.
        if (standardTableType(type) || block == 1) {
            switch (block) {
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
                case 9:
                    return new CcnVariableNumbers();
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return new CcnDescriptions();
                // Block 6 depends on the type: the four POC types get a CcnPocDef, and every other
                // standard type gets a CcnStatus.
                case 6:
                    if (type == CcnTableType.POC_USER_CONFIG ||
                            type == CcnTableType.POC_MAINTENANCE ||
                            type == CcnTableType.POC_SERVICE_CONFIG ||
                            type == CcnTableType.POC_SET_POINT) {
                        return new CcnPocDef();
                    } else {
                        return new CcnStatus();
                    }
                // Block numbers outside 1 to 15, such as 0 or 16, fall back to a plain CcnBlock.
                default:
                    return new CcnBlock();
            }
        } else {
            return new CcnBlock();
        }
    }

    /**
     * Returns true for exactly the nine listed table types, both the plain and the POC variants;
     * getBlock uses it to decide whether the block-number mapping applies.
     */
    private static boolean standardTableType(int type) {
        switch (type) {
            case CcnTableType.USER_CONFIG:
            case CcnTableType.STATUS:
            case CcnTableType.MAINTENANCE:
            case CcnTableType.SERVICE_CONFIG:
            case CcnTableType.POC_USER_CONFIG:
            case CcnTableType.POC_MAINTENANCE:
            case CcnTableType.POC_SERVICE_CONFIG:
            case CcnTableType.SET_POINT:
            case CcnTableType.POC_SET_POINT:
                return true;
            default:
                return false;
        }
    }
}
