/*
 * Models one BACnet packet on top of the shared Packet buffer, keeping the APDU header settings
 * used when sending and the header fields parsed on receipt. Outgoing packets come from the
 * constructors or the create* factories, which leave a block of free bytes before the write
 * cursor. The encode* calls then append ASN.1 data through the ASNBuffer, and constructAPCI fills
 * the APCI header into that block back to front. Incoming bytes are read by parseIncomingAPCI into
 * the received* fields, which isIncomingRequest, toString, dump, createResponsePacket and
 * determineDevIdFromConfirmedIncomingPacket then consult. getSegment and createResponsePacket work
 * on clones, so the source packet's buffer cursors and fields stay as they were. PacketKey pairs
 * an address with an invoke id so that packets can be matched by those two values.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

/**
 * A BACnetPacket corresponds to a BACnet datalink layer packet.
 */

public class BACnetPacket extends Packet {

    /**
     * Shared tracer; its general, detail and verbose flags decide which log lines and which parts
     * of dump are produced.
     */
    private static final CJTrace trace = new CJTrace(BACnetPacket.class);

    /**
     * Only createResponsePacket sets this, on the clone it returns; isResponsePacket reads it
     * back.
     */
    private boolean responsePacket = false;

    // Raw received parameters from packet.
    byte receivedPduType;
    /**
     * Like receivedPduType, these fields are filled only by parseIncomingAPCI. The constructors
     * set the PDU type, invoke id, max response and service choice to -1, so -1 means no header
     * has been parsed yet. A field that the parsed PDU type does not carry keeps its earlier
     * value.
     */
    byte receivedInvokeID;
    byte receivedMaxResp;
    /**
     * Holds the segment count taken from BACnet.maxSegsTranslationArray, not the raw 3-bit field,
     * or -1 when that field was judged out of range.
     */
    private byte receivedMaxSeg;
    byte receivedServiceChoice;
    byte receivedSequenceNo;
    byte receivedWindowSize;
    boolean receivedSEG;
    boolean receivedMOR;
    boolean receivedSA;
    boolean receivedSRV;
    boolean receivedNAK;
    int destinationDevid;

    // the device id and object id for this packet.
    private int devid = -1;
    /**
     * The value -1 means unset; determineDevIdFromConfirmedIncomingPacket tests for it before
     * decoding a device id from the payload.
     */
    private int objid = -1;

    /**
     * Set by the caller after the BVLC header is read; isReceivedMulticast compares it against the
     * broadcast BVLC types.
     */
    private byte BVLCPacketType = 0;

    // Header sizes reserved in the buffer.
    private static final int MAX_MPCI = 14;
    /**
     * MAX_LPCI + MAX_MPCI (3 + 14 = 17) is the cursor start used by the datalink and network-layer
     * factories. MAX_PCI (70) is where resetWritePointers puts both cursors for APDU packets.
     * MAX_OVERHEAD (67) is added to the APDU byte count when a buffer is sized.
     */
    private static final int MAX_LPCI = 3;
    private static final int MAX_NPCI = 48;
    private static final int MAX_APCI = 5;
    private static final int MAX_PCI = 70;
    private static final int MAX_TRAILER = 2;
    private static final int MAX_OVERHEAD = 67;

    // ApDU fields
    boolean segmented_message = false;      // matches "SEG" bit
    /**
     * These three are written into the header only when segmented_message is true;
     * setSegmentationData, setNotSegmented and getSegment set them.
     */
    boolean more_follows = false;           // matches "MOR" bit.
    byte sequence_number = 0;               // only in segmented messages
    byte proposed_window_size = 1;          // only in segmented messages

    /**
     * Invoke id used for outgoing requests, ComplexACKs and SegmentACKs; createResponsePacket
     * copies the received id into it.
     */
    private byte invokeID = 0;         // matches "OID"

    /**
     * Stays -1 until setPDUType is called; constructAPCI writes no header for a type it has no
     * case for.
     */
    private byte pdu_type = -1;        // from PDU-TYPE (4 MSB)
    /**
     * The constructors leave this at NO_SEGMENTATION, so the first APCI byte carries no SA, MOR or
     * SEG bits until setSegSupported or parseIncomingAPCI sets another value.
     */
    private int seg_supported = BACnet.NO_SEGMENTATION;      // from SA bit
    /**
     * Derived, never set directly; it is true only when seg_supported is SEGMENTED_BOTH or
     * SEGMENTED_RECEIVE.
     */
    private boolean seg_accepted = false; // computed
    /**
     * An index into BACnet.maxResponseTranslationArray, not a byte count; setMaxAPDU maps byte
     * counts to indexes, and buffer sizing and dump look the byte count back up.
     */
    private int max_apdu = BACnet.APCI_MAX_APDU_LENGTH_ACCEPTED_480;           // from AR, (4 LSB)
    /**
     * Shifted into the upper nibble of the max-control byte of a Confirmed-Request header.
     */
    private byte max_segs = 0;         // from AR (4 MSB)

    /**
     * Cast to byte when written into a header, so only its low 8 bits reach the wire.
     */
    private int sentServiceChoice = -1;

    /**
     * Chooses which set of fields toString and dump display, and makes isIncomingRequest return
     * false for a request this side sent.
     */
    private boolean outgoing_pkt = false;

    // Other default flags:
    private boolean nak = false;
    /**
     * Holds either APCI_SRV_BIT or 0, so it can be ORed straight into the first header byte of an
     * Abort or SegmentACK.
     */
    private byte srv_bit = 0;

    /**
     * Returns the InvokeID for this Packet.
     *
     * @return The invoke id from this packet.
     */

    public byte getInvokeID() {
        return invokeID;
    }

    /**
     * Returns the type set for sending; the parsed type is read through getReceivedPduType.
     */
    public byte getPduType() {
        return pdu_type;
    }

    public void setServiceChoice(int choice) {
        sentServiceChoice = choice;
    }

    public int getServiceChoice() {
        return sentServiceChoice;
    }

    public boolean isSegmentedMessage() {
        return segmented_message;
    }

    public void setMaxSegs(byte segs) {
        max_segs = segs;
    }

    public int getReceivedMaxSegs() {
        // Masking with 0xff reads the byte as unsigned, so counts above 127 come out positive; the
        // -1 stored for a rejected field reads as 255.
        return (receivedMaxSeg & 0xff);
    }

    public void setNak(boolean nak) {
        this.nak = nak;
    }

    public void setPDUType(byte pdu_type) {
        this.pdu_type = pdu_type;
    }

    public void setOutgoing_pkt(boolean val) {
        outgoing_pkt = val;
    }

    public void setServerBit(boolean fromServer) {
        // Stored as the bit itself rather than a flag, so constructAPCI can OR it in without a
        // test.
        if (fromServer) {
            srv_bit = (byte) BACnet.APCI_SRV_BIT;
        } else {
            srv_bit = (byte) 0x0;
        }

    }

    public boolean isFromServer() {
        // True only if setServerBit(true) was called; parsed packets report this through
        // receivedSRV.
        return srv_bit == BACnet.APCI_SRV_BIT;
    }

    public void setInvokeID(byte id) {
        invokeID = id;
    }

    public void setSegSupported(byte segmentSupported) {
        // The cast widens the byte, so negative byte arguments give negative ints, which match
        // none of the segmentation constants.
        seg_supported = (int) segmentSupported;
        // Any value other than SEGMENTED_BOTH or SEGMENTED_RECEIVE, NO_SEGMENTATION included,
        // leaves seg_accepted false, and constructAPCI then omits the SA bit.
        seg_accepted = seg_supported == BACnet.SEGMENTED_BOTH || seg_supported == BACnet.SEGMENTED_RECEIVE;
    }

    /**
     * Call before constructAPCI so the header leaves out the sequence and window bytes and the SEG
     * and MOR bits.
     */
    protected void setNotSegmented() {
        segmented_message = false;
        more_follows = false;
    }

    /**
     * Call before constructAPCI; in Confirmed-Request and ComplexACK headers the values show up
     * only if seg_supported is not NO_SEGMENTATION.
     */
    protected void setSegmentationData(boolean more, byte seq_num, byte window_size) {
        segmented_message = true;
        more_follows = more;
        sequence_number = seq_num;
        proposed_window_size = window_size;
    }


    /**
     * Writes the APCI header for the current PDU type.  Header bytes are written from the
     * last field to the first one.
     */
    protected void constructAPCI() {

        // Each case writes the last field first, so the bytes end up in wire order ahead of the
        // data. For an unsegmented Confirmed-Request the write order is service choice, invoke id,
        // max control, type, which reads on the wire as type, max control, invoke id, service
        // choice.
        switch (pdu_type) {

            case BACnet.APCI_TYPE_CONF_REQ: { // Confirmed-Request-PDU
                writeHeaderByte((byte) sentServiceChoice);
                if (segmented_message) {
                    writeHeaderByte(proposed_window_size);
                    writeHeaderByte(sequence_number);
                }
                writeHeaderByte(invokeID);
                // Segments in the high nibble and APDU index in the low nibble; for example
                // max_segs 2 and max_apdu 5 give (2 << 4) | 5 = 0x25.
                byte maxcntrl = (byte) ((max_segs << 4) | max_apdu);
                writeHeaderByte(maxcntrl);

                // With NO_SEGMENTATION the first byte is the bare type, so SA, MOR and SEG are
                // never set, even if setSegmentationData was called.
                if (seg_supported == BACnet.NO_SEGMENTATION) {
                    writeHeaderByte(pdu_type);
                } else {
                    byte req_cntrl = 0x00;
                    if (seg_accepted) {
                        req_cntrl |= BACnet.APCI_SA_BIT;
                    }
                    if (more_follows) {
                        req_cntrl |= BACnet.APCI_MOR_BIT;
                    }
                    if (segmented_message) {
                        req_cntrl |= BACnet.APCI_SEG_BIT;
                    }
                    writeHeaderByte((byte) (pdu_type | req_cntrl));
                }
                break;
            }
            case BACnet.APCI_TYPE_UNCONF_REQ: // Unconfirmed-Request-PDU
                writeHeaderByte((byte) sentServiceChoice);
                writeHeaderByte(pdu_type);
                break;
            case BACnet.APCI_TYPE_SIMPLE_ACK: // SimpleACK-PDU
                writeHeaderByte((byte) sentServiceChoice);
                // SimpleACK, Error, Reject and Abort echo receivedInvokeID, so the request must
                // have been parsed into this packet, or into the packet it was cloned from, first.
                writeHeaderByte(receivedInvokeID);
                writeHeaderByte(pdu_type);
                break;
            case BACnet.APCI_TYPE_COMPLEX_ACK: { // ComplexACK-PDU
                writeHeaderByte((byte) sentServiceChoice);
                if (segmented_message) {
                    writeHeaderByte(proposed_window_size);
                    writeHeaderByte(sequence_number);
                }
                writeHeaderByte(invokeID);
                // A ComplexACK header has no max-control byte; otherwise it has the same layout as
                // the Confirmed-Request case, minus the SA bit.
                if (seg_supported == BACnet.NO_SEGMENTATION) {
                    writeHeaderByte(pdu_type);
                } else {
                    byte req_cntrl = 0x00;
                    if (more_follows) {
                        req_cntrl |= BACnet.APCI_MOR_BIT;
                    }
                    if (segmented_message) {
                        req_cntrl |= BACnet.APCI_SEG_BIT;
                    }
                    writeHeaderByte((byte) (pdu_type | req_cntrl));
                }
                break;
            }
            case BACnet.APCI_TYPE_SEGMENT_ACK: { // SegmentACK-PDU
                // A SegmentACK always carries window size and sequence number, whether or not
                // segmented_message is set.
                writeHeaderByte(proposed_window_size);
                writeHeaderByte(sequence_number);
                writeHeaderByte(invokeID);
                byte req_cntrl = 0x00;
                // The server bit and, when nak is set, the NAK bit share the low nibble with
                // nothing else in this PDU.
                req_cntrl |= srv_bit;
                if (nak) {
                    req_cntrl |= BACnet.APCI_NAK_BIT;
                }
                writeHeaderByte((byte) (pdu_type | req_cntrl));
                break;
            }
            case BACnet.APCI_TYPE_ERROR: // Error-PDU
                writeHeaderByte((byte) sentServiceChoice);
                writeHeaderByte(receivedInvokeID);
                writeHeaderByte(pdu_type);
                break;

            case BACnet.APCI_TYPE_REJECT: // Reject-PDU
                writeHeaderByte(receivedInvokeID);
                writeHeaderByte(pdu_type);
                break;

            case BACnet.APCI_TYPE_ABORT: // Abort-PDU
                writeHeaderByte(receivedInvokeID);
                // Abort carries only the invoke id; the server bit tells which side aborted.
                writeHeaderByte((byte) (pdu_type | srv_bit));
                break;

            // Unknown or unset types, including the initial -1, write no header bytes.
            default:
                break;
        }
    }

    /**
     * Reads the APCI from the current read cursor in wire order, the reverse of constructAPCI.
     * Afterwards the cursor sits on the first byte of service data. Only the bytes present for the
     * parsed type are consumed.
     */
    protected void parseIncomingAPCI() throws CommException {
        byte b = readByte();
        // The upper nibble is the PDU type; the lower nibble holds the flag bits tested next.
        receivedPduType = (byte) (b & 0xf0);
        receivedSEG = (b & BACnet.APCI_SEG_BIT) != 0;
        receivedMOR = (b & BACnet.APCI_MOR_BIT) != 0;
        receivedSA = (b & BACnet.APCI_SA_BIT) != 0;
        receivedSRV = (b & BACnet.APCI_SRV_BIT) != 0;
        // In a SegmentACK the NAK flag sits at the bit position tested for SA, so the SA result is
        // reused.
        receivedNAK = receivedSA;

        switch (receivedPduType) {
            case BACnet.APCI_TYPE_CONF_REQ: { // Confirmed-Request-PDU
                byte cntrl = readByte();
                // The low nibble is the max-response index; the next line reads bits 4 to 6 as the
                // max-segments code. For example cntrl 0x35 gives receivedMaxResp 5 and enumMaxSeg
                // 3.
                receivedMaxResp = (byte) (cntrl & 0x0F);
                // Overwrites the outgoing seg_supported and seg_accepted as well, so a parsed
                // packet that is cloned for a reply starts with the requester's segmentation
                // setting.
                seg_supported = receivedSA ? BACnet.SEGMENTED_BOTH : BACnet.NO_SEGMENTATION;
                seg_accepted = seg_supported == BACnet.SEGMENTED_BOTH || seg_supported == BACnet.SEGMENTED_RECEIVE;
                // since maxSegsTranslationArray has 8 elements, make sure enumMaxSeg doesn't exceed it
                byte enumMaxSeg = (byte) ((cntrl & 0x70) >> 4);
                if (enumMaxSeg > 7) {
                    System.out.println("Max Seg is incorrect!");
                    receivedMaxSeg = -1;
                } else {
                    receivedMaxSeg = (byte) (BACnet.maxSegsTranslationArray[enumMaxSeg]);
                }
                receivedInvokeID = readByte();
                // The sequence number and window size bytes exist only in segmented messages, so
                // the SEG bit decides whether two extra bytes are read before the service choice.
                if (receivedSEG) {
                    receivedSequenceNo = readByte();
                    receivedWindowSize = readByte();
                }
                receivedServiceChoice = readByte();
                break;
            }
            case BACnet.APCI_TYPE_UNCONF_REQ: { // Unconfirmed-Request-PDU
                receivedServiceChoice = readByte();
                break;
            }
            // SimpleACK and Error share the layout of invoke id then service choice.
            case BACnet.APCI_TYPE_SIMPLE_ACK: // SimpleACK-PDU
            case BACnet.APCI_TYPE_ERROR: { // Error-PDU
                receivedInvokeID = readByte();
                receivedServiceChoice = readByte();
                break;
            }
            case BACnet.APCI_TYPE_COMPLEX_ACK: { // ComplexACK-PDU
                receivedInvokeID = readByte();
                if (receivedSEG) {
                    receivedSequenceNo = readByte();
                    receivedWindowSize = readByte();
                }
                receivedServiceChoice = readByte();
                break;
            }

            case BACnet.APCI_TYPE_SEGMENT_ACK: { // SegmentACK-PDU
                receivedInvokeID = readByte();
                receivedSequenceNo = readByte();
                receivedWindowSize = readByte();
                break;
            }

            // Only the invoke id is read here; any reason byte is left at the read cursor for the
            // caller.
            case BACnet.APCI_TYPE_REJECT: // Reject-PDU
            case BACnet.APCI_TYPE_ABORT: // Abort-PDU
                receivedInvokeID = readByte();
                break;

            // For an unknown type only the first byte is consumed.
            default:
                break;
        }
    }

    /**
     * Confirmed and unconfirmed requests count as incoming unless this packet is marked outgoing.
     * Aborts and SegmentACKs count only when the server bit is clear, meaning the client side sent
     * them. Everything else, including a packet never parsed (type -1), returns false.
     */
    public boolean isIncomingRequest() {
        if ((receivedPduType == BACnet.APCI_TYPE_CONF_REQ) ||
                (receivedPduType == BACnet.APCI_TYPE_UNCONF_REQ)) {
            // If we're listening, we might have sent confirmed or unconfirmed, 
            // however, they are requests, not responses, so return true.
            if (outgoing_pkt) {
                return false;
            }
            return true;
        } else if (receivedPduType == BACnet.APCI_TYPE_ABORT && !receivedSRV) {
            // An abort sent by the client side.
            return true;
        } else if (receivedPduType == BACnet.APCI_TYPE_SEGMENT_ACK && !receivedSRV) {
            // A segment ack sent by the client side.
            return true;
        }
        return false;
    }

    public byte getReceivedInvokeID() {
        return receivedInvokeID;
    }

    public byte getReceivedServiceChoice() {
        return receivedServiceChoice;
    }

    public byte getReceivedPduType() {
        return receivedPduType;
    }

    /**
     * Builds the segment from a clone, so this packet's cursors and flags are unchanged. Segment n
     * starts at n * (maxAPDUAccepted - 6) bytes into the data. For example, maxAPDUAccepted 480
     * gives 474-byte slices, and sequence 2 starts at offset 948, which is buffer position 1018
     * once MAX_PCI is added. more_follows is set when more than 474 bytes lie beyond that offset.
     */
    public BACnetPacket getSegment(int sequenceNumIn, byte window_size,
                                   int maxAPDUAccepted) throws CommException {
        // This method needs to return a packet with only this particular segment in it.

        BACnetPacket segment = (BACnetPacket) clone();
        segment.segmented_message = true;
        segment.sequence_number = (byte) sequenceNumIn;
        segment.proposed_window_size = window_size;

        // Masking recovers the unsigned value, so a caller passing a byte that was sign-extended,
        // such as -1, gets sequence 255.
        int sequenceNum = sequenceNumIn & 0x000000FF;

        int maxAPDU = maxAPDUAccepted - 6;
        ASNBuffer buf = segment.getAsnBuffer();

        int startOffset = (sequenceNum * (maxAPDU));
        segment.more_follows = maxAPDU < (buf.getBufferSize() - startOffset);

        // Payload bytes begin after the MAX_PCI header block, so that offset is added to reach the
        // slice.
        buf.setReadCursor(startOffset + MAX_PCI);

        int size;
        byte segBuf[] = null;

        size = Math.min(maxAPDU, buf.getBufferSize());
        if (trace.detail) {
            trace.info("getSegment: reading " + size + " bytes.");
        }
        segBuf = buf.readBytes(size);

        // The cursors go back to the MAX_PCI offset before the slice is added. This leaves room
        // ahead of it for constructAPCI to write the segment header.
        segment.resetWritePointers();
        segment.putBuffer(new ASNBuffer(segBuf));

        return segment;
    }

    /**
     * Values no larger than the array length are kept as they are, since they are treated as an
     * index already. Larger values are treated as byte counts. Such a value becomes the index just
     * before the first entry that exceeds it, or the index of an entry it equals.
     */
    public void setMaxAPDU(int value) {
        if (value > BACnet.maxResponseTranslationArray.length) {
            for (int i = 1; i < BACnet.maxResponseTranslationArray.length; i++) {
                if (value < BACnet.maxResponseTranslationArray[i]) {
                    if (trace.detail) {
                        trace.info("setMaxAPDU: reset from " + value + " to " + i);
                    }
                    value = i - 1;
                    break;
                } else if (value == BACnet.maxResponseTranslationArray[i]) {
                    value = i;
                }
            }
        }
        // A value still beyond the array length found no entry in the loop and falls back to the
        // 480-byte index.
        if (value > BACnet.maxResponseTranslationArray.length) {
            value = BACnet.APCI_MAX_APDU_LENGTH_ACCEPTED_480;
        }
        max_apdu = value;
    }

    public int getMaxAPDU() {
        return max_apdu;
    }

    /**
     * Gets whether this Packet was received as a multicast packet, judged by the BVLC
     * packet types that carry broadcast traffic.
     *
     * @return True if the packet received is of a multicast type.
     */

    public boolean isReceivedMulticast() {
        // Only the original-broadcast and forwarded BVLC types count; unicast types and the
        // initial 0 give false.
        boolean wasBroadcast;
        int type = getBVLCType();

        wasBroadcast = (type == BACnet.BVLC_ORIGINAL_BROADCAST_NPDU) ||
                (type == BACnet.BVLC_FORWARDED_NPDU);

        return wasBroadcast;
    }

    /**
     * Decides from the network-layer destination, not the BVLC type. A missing destination is not
     * a broadcast. A zero-length address is a local broadcast, and network 0xFFFF is the BACnet
     * global broadcast.
     */
    public boolean isReceivedBroadcast() {
        if (getDestinationAddress() == null) {
            return false;
        }
        if (getDestinationAddress().getLen() == 0) {
            return true;
        } else if (((BACnetAddress) getDestinationAddress()).getNetwork() == 0xFFFF) {
            return true;
        }
        return false;
    }


    /**
     * setMaxAPDU runs first so that max_apdu is an index, and the new buffer holds MAX_OVERHEAD
     * plus that index's byte count. It replaces the default-sized buffer made by the constructor.
     */
    public static BACnetPacket createApduPacket(int apdu_size) {
        BACnetPacket p = new BACnetPacket();
        p.setMaxAPDU(apdu_size);
        p.setBuffer(new ASNBuffer(MAX_OVERHEAD +
                BACnet.maxResponseTranslationArray[p.max_apdu]));
        p.resetWritePointers();
        return p;
    }

    /**
     * Cursors start at 17 (MAX_LPCI + MAX_MPCI), so only link and MAC headers fit in front of the
     * data. For example, size 10 gives a 27-byte buffer with 10 bytes after the cursor.
     */
    public static BACnetPacket createDLPacket(int size) {
        BACnetPacket p = new BACnetPacket();
        p.setBuffer(new ASNBuffer(MAX_LPCI + MAX_MPCI + size));
        p.getBuffer().resetWritePointers(MAX_LPCI + MAX_MPCI, MAX_LPCI + MAX_MPCI);
        return p;
    }

    public static BACnetPacket createDLPacket() {
        return createDLPacket(10);
    }

    /**
     * A 67-byte buffer with cursors at 17 leaves 50 bytes for network-layer content; no APCI block
     * is reserved.
     */
    public static BACnetPacket createNLPacket() {
        BACnetPacket p = new BACnetPacket();
        p.setBuffer(new ASNBuffer(MAX_OVERHEAD));
        p.getBuffer().resetWritePointers(MAX_LPCI + MAX_MPCI, MAX_LPCI + MAX_MPCI);
        return p;
    }

    /**
     * Create a BACnetPacket with a devid and objid of -1 and a data array sized for the
     * default max APDU plus the header overhead.
     */
    public BACnetPacket() {
        // Sized from the default max_apdu index, 480 bytes plus overhead, with cursors at MAX_PCI.
        setBuffer(new ASNBuffer(MAX_OVERHEAD + BACnet.maxResponseTranslationArray[max_apdu]));
        resetWritePointers();

        // These -1 markers are what isIncomingRequest and
        // determineDevIdFromConfirmedIncomingPacket see before any header is parsed.
        receivedPduType = -1;
        receivedInvokeID = -1;
        receivedMaxResp = -1;
        receivedServiceChoice = -1;
    }

    /**
     * Create a BACnetPacket with a specified devid and objid.
     *
     * @param devid - the current devid
     * @param objid - the current objid to register.
     */
    public BACnetPacket(int devid, int objid) {
        this();
        this.devid = devid;
        this.objid = objid;
    }

    /**
     * Create a BAcnetPacket with an initialized array of bytes.
     *
     * @param existingBuffer - the raw array of bytes.
     * @param length         - int specifying the length of the data we're dealing with
     *                       in the new BACnetPacket.
     */
    public BACnetPacket(byte[] existingBuffer, int length) {

        // Wraps the received bytes directly and does not call resetWritePointers, so no header
        // block is reserved; parseIncomingAPCI reads the bytes where they lie.
        super(new ASNBuffer(existingBuffer, 0, length));
        receivedPduType = -1;
        receivedInvokeID = -1;
        receivedMaxResp = -1;
        receivedServiceChoice = -1;

    }

    /**
     * Sets the device instance id for this new BACnet packet.
     *
     * @param devid - the new device instance id.
     */
    public synchronized void setDevid(int devid) {
        this.devid = devid;
    }

    /**
     * Sets the object instance id for this new BACnet packet.
     *
     * @param objid - the new object instance id.
     */
    public synchronized void setObjid(int objid) {
        this.objid = objid;
    }

    /**
     * Returns the device instance id from this BACnet packet.
     *
     * @return The current device instance id from this BACnet packet.
     */
    public int getDevid() {
        return devid;
    }

    /**
     * Returns the object instance id from this BACnet packet.
     *
     * @return The object instance id from this BACnet packet.
     */
    public int getObjid() {
        return objid;
    }

    public synchronized void setBVLCType(byte type) {
        BVLCPacketType = type;
    }

    public byte getBVLCType() {
        return BVLCPacketType;
    }

    /**
     * Returns devid when it is set. Otherwise, for confirmed event and COV notifications, it
     * decodes the payload to find the initiating device. Any other service choice returns -1.
     */
    public int determineDevIdFromConfirmedIncomingPacket() {
        int devid = getDevid();

        if (devid == -1) {
            // check type of incoming message (event or COV notification)
            if (receivedServiceChoice == BACnet.CONFIRMED_EVENT_NOTIFICATION ||
                    receivedServiceChoice == BACnet.CONFIRMED_COV_NOTIFICATION) {
                // The decode runs on a clone so that this packet's read cursor stays on the
                // service data for later processing.
                BACnetPacket cp = (BACnetPacket) clone();
                try {
                    // The context-0 unsigned value is read only to step past it, so that the
                    // context-1 object id can be decoded next.
                    cp.decodeUnsigned(0);
                    devid = cp.decodeObjectId(1);
                } catch (CommException ex) {
                    // On a decode failure devid stays -1; the failure is only logged when detail
                    // tracing is on.
                    if (trace.detail) {
                        trace.info("Could not decode incoming CEN message to get the initiating device.  " +
                                "The actual error will be logged in our event processing code.", ex);
                    }
                }
            }
        }
        if (trace.general)
            trace.info("Device Id identified from the incoming Confirmed packet is: " + BACnet.intToDisplayString(devid));
        return devid;
    }

    public ASNBuffer getAsnBuffer() {
        return (ASNBuffer) getBuffer();
    }

    @Override
    public void resetWritePointers() {
        // Both cursors go to MAX_PCI (70), keeping the full header block free in front of the
        // payload for constructAPCI.
        getBuffer().resetWritePointers(MAX_PCI, MAX_PCI);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //  B A C n e t   A P D U   D a t a   M e t h o d s
    //
    //////////////////////////////////////////////////////////////////////////

    public boolean isContext(int context) throws CommException {
        // The methods in this section pass straight through to the ASNBuffer and share its read
        // and write cursors. An encode followed by a decode on the same packet therefore reads
        // from wherever the read cursor already is, not from the value just written.
        return getAsnBuffer().isContext(context);
    }

    public boolean isClose(int context) throws CommException {
        return getAsnBuffer().isClose(context);
    }

    public boolean isTagType(byte type) throws CommException {
        return getAsnBuffer().isTagType(type);
    }

    public void encodeOpen(int context) throws CommException {
        getAsnBuffer().encodeOpen(context);
    }

    public void decodeOpen(int context) throws CommException {
        getAsnBuffer().decodeOpen(context);
    }

    public void encodeClose(int context) throws CommException {
        getAsnBuffer().encodeClose(context);
    }

    public void decodeClose(int context) throws CommException {
        getAsnBuffer().decodeClose(context);
    }

    public void skipContext(int context) throws CommException {
        getAsnBuffer().skipContext(context);
    }


    public void encodeAddress(int context, BACnetAddress addr) throws CommException {
        getAsnBuffer().encodeAddress(context, addr);
    }

    public BACnetAddress decodeAddress(int context) throws CommException {
        return getAsnBuffer().decodeAddress(context);
    }

    public void encodeAddressBinding(int context, BACnetAddressBinding binding) throws CommException {
        getAsnBuffer().encodeAddressBinding(context, binding);
    }

    public BACnetAddressBinding decodeAddressBinding(int context) throws CommException {
        return getAsnBuffer().decodeAddressBinding(context);
    }

    public void encodeBitString(int context, byte[] bytes, int numberOfBits) throws CommException {
        getAsnBuffer().encodeBitString(context, bytes, numberOfBits);
    }

    public void encodeBitStringFromString(int context, String s) throws CommException {
        getAsnBuffer().encodeBitStringFromString(context, s);
    }

    public byte[] decodeBitString(int context) throws CommException {
        return getAsnBuffer().decodeBitString(context);
    }

    public String decodeBitStringIntoString(int context) throws CommException {
        return getAsnBuffer().decodeBitStringIntoString(context);
    }

    public void encodeCharacterString(int context, String s, byte benum) throws CommException {
        getAsnBuffer().encodeCharacterString(context, s, benum);
    }

    public String decodeCharacterString(int context) throws CommException {
        return getAsnBuffer().decodeCharacterString(context);
    }

    public void encodeBoolean(int context, boolean value) throws CommException {
        getAsnBuffer().encodeBoolean(context, value);
    }

    public boolean decodeBoolean(int context) throws CommException {
        return getAsnBuffer().decodeBoolean(context);
    }

    public void encodeInteger(int context, int value) throws CommException {
        getAsnBuffer().encodeInteger(context, value);
    }

    public int decodeInteger(int context) throws CommException {
        return getAsnBuffer().decodeInteger(context);
    }

    public void encodeUnsigned(int context, int value) throws CommException {
        getAsnBuffer().encodeUnsigned(context, value);
    }

    public int decodeUnsigned(int context) throws CommException {
        return getAsnBuffer().decodeUnsigned(context);
    }

    public void encodeEnumerated(int context, int value) throws CommException {
        getAsnBuffer().encodeEnumerated(context, value);
    }

    public int decodeEnumerated(int context) throws CommException {
        return getAsnBuffer().decodeEnumerated(context);
    }

    public void encodeEnumeratedArrayFromByteArray(int context, byte[] array, int index) throws CommException {
        getAsnBuffer().encodeEnumeratedArrayFromByteArray(context, array, index);
    }

    public void encodeReal(int context, float value) throws CommException {
        getAsnBuffer().encodeReal(context, value);
    }

    public void encodeRealArray(int context, float[] array, int index) throws CommException {
        getAsnBuffer().encodeRealArray(context, array, index);
    }

    public float decodeReal(int context) throws CommException {
        return getAsnBuffer().decodeReal(context);
    }

    public void encodeOctetString(int context, byte[] value, int length) throws CommException {
        getAsnBuffer().encodeOctetString(context, value, length);
    }

    public void encodeOctetStringFromString(int context, String value) throws CommException {
        getAsnBuffer().encodeOctetStringFromString(context, value);
    }

    public byte[] decodeOctetString(int context) throws CommException {
        return getAsnBuffer().decodeOctetString(context);
    }

    public String decodeOctetStringIntoString(int context) throws CommException {
        return getAsnBuffer().decodeOctetStringIntoString(context);
    }

    public void encodeObjectId(int context, int value) throws CommException {
        getAsnBuffer().encodeObjectId(context, value);
    }

    public int decodeObjectId(int context) throws CommException {
        return getAsnBuffer().decodeObjectId(context);
    }

    public void encodeDate(int context, byte[] value, int length) throws CommException {
        getAsnBuffer().encodeDate(context, value, length);
    }

    public byte[] decodeDate(int context) throws CommException {
        return getAsnBuffer().decodeDate(context);
    }

    public void encodeTime(int context, byte[] value, int length) throws CommException {
        getAsnBuffer().encodeTime(context, value, length);
    }

    public byte[] decodeTime(int context) throws CommException {
        return getAsnBuffer().decodeTime(context);
    }

    public void encodeDateTime(int context, CJTimeStamp date) throws CommException {
        getAsnBuffer().encodeDateTime(context, date);
    }

    public void encodeNull(int context) throws CommException {
        getAsnBuffer().encodeNull(context);
    }

    public void decodeNull(int context) throws CommException {
        getAsnBuffer().decodeNull(context);
    }

    public void encodeError(int context, int reason) throws CommException {
        getAsnBuffer().encodeError(context, reason);
    }

    public int decodeError(int context) throws CommException {
        return getAsnBuffer().decodeError(context);
    }

    public void encodeAnyFromString(int context, String value, int tagType) throws CommException {
        getAsnBuffer().encodeAnyFromString(context, value, tagType);
    }

    public String decodeAnyIntoString(int context) throws CommException {
        return getAsnBuffer().decodeAnyIntoString(context);
    }

    public String decodeAnySequenceIntoString(int context) throws CommException {
        return getAsnBuffer().decodeAnySequenceIntoString(context);
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //  D e b u g   M e t h o d s
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Outgoing packets show destination and their own invoke id; received packets show source
        // and the parsed invoke id. The sequence number is added only for segmented messages.
        if (outgoing_pkt) {
            if (segmented_message) {
                return getDestinationAddress() + ":" + invokeID + ":" + sequence_number;
            }
            return getDestinationAddress() + ":" + invokeID;
        }
        if (receivedSEG) {
            return getSourceAddress() + ":" + receivedInvokeID + ":" + receivedSequenceNo;
        }
        return getSourceAddress() + ":" + receivedInvokeID;
    }

    /**
     * Adds to the base dump by level: detail appends the packet-type tag, and verbose appends the
     * APCI fields and the data bytes.
     */
    @Override
    public String dump(CJTrace level) {
        StringBuffer sb = new StringBuffer();
        sb.append(super.dump(level));
        if (level.general) {
        }
        if (level.detail) {
            switch (getPacketType()) {
                case Packet.PACKET_TYPE_APDU:
                    sb.append(" APDU");
                    break;
                case Packet.PACKET_TYPE_NPDU:
                    sb.append(" NPDU");
                    break;
                case Packet.PACKET_TYPE_CONNECT_INDICATION:
                    sb.append(" CIND");
                    break;
                case Packet.PACKET_TYPE_DISCONNECT_INDICATION:
                    sb.append(" DIND");
                    break;
                case Packet.PACKET_TYPE_CONNECT_CONFIRM:
                    sb.append(" CCNF");
                    break;
                case Packet.PACKET_TYPE_DISCONNECT_CONFIRM:
                    sb.append(" DCNF");
                    break;
                case Packet.PACKET_TYPE_NETWORK_CONTROL:
                    sb.append(" NCTL");
                    break;
                default:
                    sb.append(" ????");
                    break;
            }
        }
        if (level.verbose) {
            if (outgoing_pkt) {
                // SegmentACK has no label in either switch and prints ???.
                switch (pdu_type) {
                    case BACnet.APCI_TYPE_CONF_REQ:
                        sb.append(" CNF");
                        break;
                    case BACnet.APCI_TYPE_UNCONF_REQ:
                        sb.append(" UNC");
                        break;
                    case BACnet.APCI_TYPE_SIMPLE_ACK:
                        sb.append(" SMP");
                        break;
                    case BACnet.APCI_TYPE_COMPLEX_ACK:
                        sb.append(" CPX");
                        break;
                    case BACnet.APCI_TYPE_ERROR:
                        sb.append(" ERR");
                        break;
                    case BACnet.APCI_TYPE_REJECT:
                        sb.append(" REJ");
                        break;
                    case BACnet.APCI_TYPE_ABORT:
                        sb.append(" ABT");
                        break;
                    default:
                        sb.append(" ???");
                        break;
                }
                sb.append(" Inv=" + invokeID);
                // max_apdu is an index, so it is translated to bytes here; the received side at
                // 915 prints the raw index instead.
                sb.append(" Max=" + BACnet.maxResponseTranslationArray[max_apdu]);
                sb.append(" SEG_SUP=" + seg_supported);
                if (pdu_type == BACnet.APCI_TYPE_CONF_REQ) {
                    sb.append(" " + BACnetDebug.tsConfServiceChoice(sentServiceChoice) + " ");
                }
                if (pdu_type == BACnet.APCI_TYPE_UNCONF_REQ) {
                    sb.append(" " + BACnetDebug.tsUnconfServiceChoice(sentServiceChoice) + " ");
                }
                if (segmented_message) {
                    sb.append("SEG ");
                    if (more_follows) {
                        sb.append("MOR ");
                    }
                    sb.append("SN ");
                    sb.append(sequence_number);
                    sb.append("WS ");
                    sb.append(proposed_window_size);
                }
            } else {
                switch (receivedPduType) {
                    case BACnet.APCI_TYPE_CONF_REQ:
                        sb.append(" CNF");
                        break;
                    case BACnet.APCI_TYPE_UNCONF_REQ:
                        sb.append(" UNC");
                        break;
                    case BACnet.APCI_TYPE_SIMPLE_ACK:
                        sb.append(" SMP");
                        break;
                    case BACnet.APCI_TYPE_COMPLEX_ACK:
                        sb.append(" CPX");
                        break;
                    case BACnet.APCI_TYPE_ERROR:
                        sb.append(" ERR");
                        break;
                    case BACnet.APCI_TYPE_REJECT:
                        sb.append(" REJ");
                        break;
                    case BACnet.APCI_TYPE_ABORT:
                        sb.append(" ABT");
                        break;
                    default:
                        sb.append(" ???");
                        break;
                }
                sb.append(" Inv=" + receivedInvokeID);
                sb.append(" Max=" + receivedMaxResp);
                if (receivedPduType == BACnet.APCI_TYPE_CONF_REQ) {
                    sb.append(" " + BACnetDebug.tsConfServiceChoice(receivedServiceChoice) + " ");
                }
                if (receivedPduType == BACnet.APCI_TYPE_UNCONF_REQ) {
                    sb.append(" " + BACnetDebug.tsUnconfServiceChoice(receivedServiceChoice) + " ");
                }
                if (receivedSEG) {
                    sb.append("SEG ");
                }
                if (receivedMOR) {
                    sb.append("MOR ");
                }
                if (receivedSA) {
                    sb.append("SA ");
                }
                // One label covers both flags because the server and NAK bits share a position.
                if (receivedSRV) {
                    sb.append("SRV/NAK ");
                }
            }
            // R marks packets flagged as expecting a reply.
            if (getDataExpectingReply()) {
                sb.append("R ");
            } else {
                sb.append(" ");
            }
            sb.append(CJIO.byteArrayToString(getData()));
        }
        return sb.toString();
    }

    /**
     * Key for looking up packets by address and invoke id. compareTo orders keys by the sign of
     * their hashCode difference, so two keys with equal hashes compare as 0. Any object that is
     * not a PacketKey compares as -1.
     */
    static class PacketKey implements Comparable {
        Address address;
        byte invokeID;

        public PacketKey(Address address, byte invokeID) {
            this.address = address;
            this.invokeID = invokeID;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof PacketKey) {
                PacketKey that = (PacketKey) o;
                int test = hashCode() - that.hashCode();
                if (test == 0) {
                    return 0;
                }
                return test > 0 ? 1 : -1;
            }
            return -1;
        }

        @Override
        public boolean equals(Object that1) {
            if (that1 instanceof PacketKey) {
                PacketKey that = (PacketKey) that1;
                // Keys match only with the same invoke id and two non-null addresses that are
                // equal or pass isIPComponentEqual.
                if (that.invokeID != invokeID) {
                    return false;
                }
                if ((that.address == null) || (address == null)) {
                    return false;
                }
                return that.address.equals(address) || that.address.isIPComponentEqual(address);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Starts at 17 and folds in each part with multiplier 37; invokeID is masked to
            // 0..255. A null address returns 17 whatever the invoke id is. For example, address
            // hash h and invoke id 0x85 give 37 * (629 + h) + 133.
            int result = 17;
            if (address == null)
                return result;
            result = 37 * result + address.hashCode();
            result = 37 * result + (invokeID & 0xFF);
            return result;
        }

        @Override
        public String toString() {
            // Prints the invoke id unsigned, so a byte of -1 shows as 255.
            return "" + address + ":" + (invokeID & 0xFF);
        }
    }

    /**
     * Swaps source and destination and moves the received invoke id into the outgoing one. The
     * received type is reset to -1, so isIncomingRequest reports false for the reply. All other
     * fields come from the clone, including the parsed segmentation setting.
     */
    public BACnetPacket createResponsePacket() {
        BACnetPacket response = (BACnetPacket) clone();

        response.setDestinationAddress(getSourceAddress());
        response.setSourceAddress(getDestinationAddress());

        // Fix Invoke ID
        response.setInvokeID(getReceivedInvokeID());
        response.receivedPduType = -1;
        response.responsePacket = true;

        if (trace.detail) {
            trace.info("Response: Source: " + response.getSourceAddress() +
                    " Destination: " + response.getDestinationAddress() +
                    " DL: " + response.getDLDestinationAddress());
        }
        return response;
    }


    /**
     * True only for packets returned by createResponsePacket.
     */
    public boolean isResponsePacket() {
        return responsePacket;
    }


    /**
     * Round-trips three error codes: each is encoded with context -1, printed as bytes, then
     * decoded from the shared read cursor and printed.
     */
    public static void main(String[] args) {
        int val;
        BACnetPacket pac = new BACnetPacket();
        try {
            pac.encodeError(-1, 0x00010002);
            System.out.println(BACnetDebug.tsByteArray(pac.getData(), -1));
            val = pac.decodeError(-1);
            System.out.println("Error: " + val);
            pac.encodeError(-1, 0x00000012);
            System.out.println(BACnetDebug.tsByteArray(pac.getData(), -1));
            val = pac.decodeError(-1);
            System.out.println("Error: " + val);
            pac.encodeError(-1, 0x00120112);
            System.out.println(BACnetDebug.tsByteArray(pac.getData(), -1));
            val = pac.decodeError(-1);
            System.out.println("Error: " + val);
        } catch (CommException e) {
            e.printStackTrace();
        }

    }

}
