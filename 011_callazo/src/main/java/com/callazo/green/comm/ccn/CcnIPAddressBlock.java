/*
 * Decodes a block into a list of IPv4 address and port entries, each taking six bytes: four
 * address bytes, then a two-byte big-endian port. decodeBlock throws CommException with
 * BUFFER_NO_MORE_DATA for a missing buffer or one under six bytes, and after a full pass it sets
 * decoded and isValid. Later calls return at once because of decoded, so entries are added once.
 * Each entry's device type starts as Unknown and setDeviceType changes it by code.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * IP address block for CCN devices
 */
public class CcnIPAddressBlock extends CcnBlock {

    private static final CJTrace trace = new CJTrace(CcnIPAddressBlock.class);

    boolean decoded = false;
    boolean isValid = false;

    public static class CcnIPAddress {
        byte[] address;
        int port;
        DeviceType type;

        /**
         * The values mirror the codes that setDeviceType maps: 0 Unknown, 1 Bridge, 2
         * UserInterface, 3 Gateway.
         */
        enum DeviceType {
            Unknown("Unknown", 0),
            Bridge("Bridge", 1),
            UserInterface("UserInterface", 2),
            Gateway("Gateway", 3);

            String name;
            int value;

            DeviceType(String n, int v) {
                this.name = n;
                this.value = v;
            }
        }

        CcnIPAddress(byte[] addr, int port) {
            this.address = addr;
            this.port = port;
            // Stays Unknown until setDeviceType is called.
            type = DeviceType.Unknown;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so the mask turns for example -64 into 192.
                buf.append(CJIO.numToString(address[i] & 0xFF));
                if (i != 3) {
                    buf.append(".");
                }
            }
            buf.append(":" + port);
            buf.append(" -- " + type);
            return buf.toString();
        }

        public void setDeviceType(int value) {
            switch (value) {
                case 1:
                    type = DeviceType.Bridge;
                    break;
                case 2:
                    type = DeviceType.UserInterface;
                    break;
                case 3:
                    type = DeviceType.Gateway;
                    break;
                // Code 0 and any unlisted code both give Unknown.
                default:
                    type = DeviceType.Unknown;
                    break;
            }
        }
    }

    List<CcnIPAddress> addresses = new ArrayList<CcnIPAddress>();

    public List<CcnIPAddress> getAddresses() {
        return addresses;
    }

    public void decodeBlock() throws CommException {

        if (decoded) return;

        // Six bytes is the size of a single entry.
        if (buffer == null || buffer.getBufferSize() < 6) {
            isValid = false;
            String msg = "Buffer is not large enough to contain a valid addresses. "
                    + (buffer != null ? CJIO.byteArrayToString(buffer.getData()) : "null");
            // Only traced when a buffer exists, but a null buffer still throws.
            if (buffer != null) trace.info(msg);
            throw new CommException(msg, CommException.BUFFER_NO_MORE_DATA);
        }

        // Each pass reads six bytes; a 12-byte buffer yields two entries, and port bytes 0x1F 0x90
        // give 8080.
        while (buffer.hasMore()) {
            byte[] address = buffer.readBytes(4);
            int port = (int) buffer.readUnsBytesIntoLong(2, Buffer.Endian.Big);
            CcnIPAddress addr = new CcnIPAddress(address, port);
            addresses.add(addr);
        }
        // Both flags are set only after the loop completes, so a read that throws leaves isValid
        // false.
        decoded = true;
        isValid = true;
    }

    public boolean isValid() {
        return isValid;
    }

    public String showBlockDetail() throws CommException {
        if (!decoded) {
            decodeBlock();
        }
        return addresses.toString();
    }
}
