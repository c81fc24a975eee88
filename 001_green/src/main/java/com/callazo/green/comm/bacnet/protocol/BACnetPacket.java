/*
 * Wraps a BACnet packet around an ASNBuffer held by the generic Packet base, and forwards every
 * encode and decode call to that buffer at its current pointers. Static factories and constructors
 * size the buffer for a given layer and put the write pointers past a reserved header area.
 * Package-visible fields hold header values of a received packet; they start at -1 until other
 * package code sets them. dump turns those values into a trace line, and PacketKey pairs an
 * address with an invoke ID so entries can be matched by both.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

public class BACnetPacket extends Packet {
    private static final CJTrace trace = new CJTrace(BACnetPacket.class);

    /**
     * Header values of a received packet; every constructor sets these four to -1, and dump prints
     * that as "???" and "Inv=-1 Max=-1" until they are filled in.
     */
    byte receivedPduType;
    byte receivedInvokeID;
    byte receivedMaxResp;
    byte receivedServiceChoice;

    /**
     * Segmentation flags of a received packet; dump prints SEG, MOR, SA and SRV/NAK for whichever
     * of them are true.
     */
    byte receivedSequenceNo;
    byte receivedWindowSize;
    boolean receivedSEG;
    boolean receivedMOR;
    boolean receivedSA;
    boolean receivedSRV;

    boolean receivedNAK;    // Set if this packet is a negative acknowledgement
    int destinationDevid;   // Target devid


    /**
     * Both ids stay -1 unless passed to the two-argument constructor or set later, so -1 marks an
     * id that was never given.
     */
    private int devid = -1;
    private int objid = -1;
    private byte BVLCPacketType = 0;

    /**
     * Reserved header sizes per layer; MAX_PCI adds up to 14 + 3 + 48 + 5 = 70 bytes, the offset
     * that resetWritePointers uses.
     */
    private static final int MAX_MPCI = 14;
    private static final int MAX_LPCI = 3;
    private static final int MAX_NPCI = 48;
    private static final int MAX_APCI = 5;
    private static final int MAX_PCI = MAX_MPCI + MAX_LPCI + MAX_NPCI + MAX_APCI;
    private static final int MAX_TRAILER = 2;
    /**
     * Allocation overhead used by the default constructors and by createNLPacket; with the default
     * max_apdu of 480 a new packet gets a 547-byte buffer.
     */
    private static final int MAX_OVERHEAD = 67;


    /**
     * Settings for outgoing segmentation, starting as not segmented, no more segments, sequence 0
     * and a window of 1.
     */
    boolean segmented_message = false;
    boolean more_follows = false;
    int sequence_number = 0;
    int proposed_window_size = 1;

    byte invokeID = 0;

    public byte getReceivedInvokeID() {
        return receivedInvokeID;
    }

    /**
     * Returns this same object, not a copy or a separate segment.
     */
    public BACnetPacket getSegment()
    {
        return this;
    }

    public void setSegSupported(int supported)
    {
        seg_supported = supported;
    }

    /**
     * Defaults to 3 until setSegSupported changes it.
     */
    int seg_supported = 3;

    public void setMaxAPDU(int value)
    {
        max_apdu = value;
    }

    /**
     * Field initializers run before any constructor body, so the constructors already see 480 here
     * when they size the buffer.
     */
    int max_apdu = 480;

    /**
     * Builds a default packet and then replaces its 547-byte buffer with one of MAX_PCI +
     * apdu_size bytes; for apdu_size 1476 that is 1546 bytes, with both pointers at offset 70.
     */
    public static BACnetPacket createApduPacket( int apdu_size)
    {
        BACnetPacket p = new BACnetPacket();

        // max_apdu is set here only after the constructor has already used the default 480 for its
        // own buffer.
        p.setMaxAPDU(apdu_size);
        p.setBuffer(new ASNBuffer( MAX_PCI + apdu_size));
        // The new buffer starts with its own pointers, so they have to be moved to MAX_PCI again.
        p.resetWritePointers();

        return(p);

    }


    /**
     * Allocates 17 + size bytes and puts both pointers at offset 17, after the MAX_MPCI and
     * MAX_LPCI reserves only.
     */
    public static BACnetPacket createDLPacket( int size)
    {
        BACnetPacket apdu = new BACnetPacket();
        apdu.setBuffer( new ASNBuffer( MAX_MPCI + MAX_LPCI + size));
        apdu.getBuffer().resetWritePointers( MAX_MPCI + MAX_LPCI, MAX_MPCI + MAX_LPCI);
        return (apdu);
    }


    /**
     * Uses a payload of 10, giving a 27-byte buffer with pointers at 17.
     */
    public static BACnetPacket createDLPacket()
    {
        return( createDLPacket( 10));
    }

    /*
     * Create an empty NLPacket
     */
    public static BACnetPacket createNLPacket()
    {
        BACnetPacket npdu = new BACnetPacket();
        // The buffer is MAX_OVERHEAD (67) bytes, and the pointers are set to 17 as in
        // createDLPacket.
        npdu.setBuffer( new ASNBuffer( MAX_OVERHEAD));
        npdu.getBuffer().resetWritePointers( MAX_MPCI + MAX_LPCI, MAX_MPCI + MAX_LPCI);
        return (npdu);
    }


    public BACnetPacket()
    {
        // Sized from the default max_apdu (480) plus MAX_OVERHEAD, giving 547 bytes.
        setBuffer( new ASNBuffer(MAX_OVERHEAD + max_apdu));
        resetWritePointers();

        receivedPduType = -1;
        receivedInvokeID = -1;
        receivedMaxResp = -1;
        receivedServiceChoice = -1;
    }


    public BACnetPacket( int devid, int objid)
    {
        setBuffer( new ASNBuffer( MAX_OVERHEAD + max_apdu));
        resetWritePointers();

        receivedPduType = -1;
        receivedInvokeID = -1;
        receivedMaxResp = -1;
        receivedServiceChoice = -1;

        this.devid = devid;
        this.objid = objid;
    }

    /**
     * Wraps bytes 0 to length of a received array; the write pointers are not reset, and devid and
     * objid stay -1.
     */
    public BACnetPacket( byte[] existingBuffer, int length)
    {
        super( new ASNBuffer( existingBuffer, 0, length));
        receivedPduType = -1;
        receivedInvokeID = -1;
        receivedMaxResp = -1;
        receivedServiceChoice = -1;
    }

    /**
     * The setters are synchronized while the getters are not, so a reader may not see a change at
     * once.
     */
    public synchronized void setDevid( int devid)
    {
        this.devid = devid;
    }

    public synchronized void setObjid( int objid)
    {
        this.objid = objid;
    }


    public int getDevid()
    {
        return ( devid);
    }

    public int getObjid()
    {
        return ( objid);
    }

    public synchronized void setBVLCType( byte type)
    {
        BVLCPacketType = type;
    }

    public byte getBVLCType()
    {
        return ( BVLCPacketType );
    }


    //
    // Encode/decode methods
    //
    public ASNBuffer getAsnBuffer() {
        // The cast holds only while the buffer is an ASNBuffer; every constructor and factory here
        // installs one.
        return (ASNBuffer) getBuffer();
    }

    public void resetWritePointers() {
        // Moves both pointers to offset 70 (MAX_PCI), so the first 70 bytes of the buffer stay
        // ahead of them.
        getBuffer().resetWritePointers(MAX_PCI, MAX_PCI);
    }


    /**
     * Each method from here on forwards its context number and values unchanged to the ASNBuffer
     * and works at that buffer's current position, so calls must come in the order the fields
     * appear on the wire, and any CommException passes through.
     */
    public boolean isContext(int context) throws CommException {
        return getAsnBuffer().isContext(context);
    }

    public boolean isClose(int context) throws CommException {
        return getAsnBuffer().isClose(context);
    }

    public boolean isTagType(byte type) throws CommException {
        return getAsnBuffer().isTagType(type);
    }

    /**
     * Open and close calls for a context must be paired, and decoding must repeat the encoding
     * order, because both move the same buffer pointer.
     */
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

    public void encodeReal( int context, float value) throws CommException {
        getAsnBuffer().encodeReal(context, value);
    }

    public void encodeRealArray( int context, float[] array, int index) throws CommException {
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

    public void encodeTime( int context, byte[] value, int length) throws CommException {
        getAsnBuffer().encodeTime(context, value, length);
    }

    public byte[] decodeTime(int context) throws CommException {
        return getAsnBuffer().decodeTime(context);
    }

    public void encodeDateTime( int context, CJTimeStamp date) throws CommException {
        getAsnBuffer().encodeDateTime(context, date);
    }

    public void encodeNull(int context) throws CommException {
        getAsnBuffer().encodeNull(context);
    }

    public void decodeNull(int context) throws CommException {
        getAsnBuffer().decodeNull(context);
    }

    public void encodeError(int context, short reason) throws CommException {
        getAsnBuffer().encodeError(context, reason);
    }

    public short decodeError(int context) throws CommException {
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


    /**
     * Starts with the base class dump, then adds the layer name at detail level and the received
     * header fields and data bytes at verbose level.
     */
    public String dump(CJTrace level) {
        StringBuffer sb = new StringBuffer(  );

        sb.append(super.dump(level));
        if (level.general){
        }
        if (level.detail) {
            // Maps the base packet type to a short label; any value not listed, such as 3, prints
            // as "????".
            switch (getPacketType()) {
                case 1:
                    sb.append(" APDU");
                    break;
                case 2:
                    sb.append(" NPDU");
                    break;
                case 4:
                    sb.append(" CIND");
                    break;
                case 5:
                    sb.append(" DIND");
                    break;
                case 6:
                    sb.append(" CCNF");
                    break;
                case 7:
                    sb.append(" DCNF");
                    break;
                case 8:
                    sb.append(" NCTL");
                    break;
                default:
                    sb.append(" ????");
                    break;
            }
        }
        if (level.verbose) {
            // Maps receivedPduType to a label; for example 48 prints " CPX", and -1 from the
            // constructors prints " ???".
            switch (receivedPduType) {
                case 0:
                    sb.append(" CNF");
                    break;
                case 16:
                    sb.append(" UNC");
                    break;
                case 32:
                    sb.append(" SMP");
                    break;
                case 48:
                    sb.append(" CPX");
                    break;
                case 80:
                    sb.append(" ERR");
                    break;
                case 96:
                    sb.append(" REJ");
                    break;
                case 112:
                    sb.append(" ABT");
                    break;
                default:
                    sb.append(" ???");
                    break;
            }

            sb.append(" Inv=" + receivedInvokeID);
            sb.append(" Max=" + receivedMaxResp);

            // A service choice is only printed for types 0 and 16, each through its own lookup
            // table, because the other types are not given one.
            if (receivedPduType == 0)
                sb.append(" " + BACnetDebug.tsConfServiceChoice(receivedServiceChoice) + " ");
            if (receivedPduType == 16)
                sb.append(" " + BACnetDebug.tsUnconfServiceChoice(receivedServiceChoice) + " ");

            if (receivedSEG)
                sb.append("SEG ");
            if (receivedMOR)
                sb.append("MOR ");
            if (receivedSA)
                sb.append("SA ");
            if (receivedSRV)
                sb.append("SRV/NAK ");

            // "R " marks data that expects a reply; otherwise only a space is added before the
            // data bytes.
            if (getDataExpectingReply()) {
                sb.append("R ");
            } else {
                sb.append(" ");
            }

            sb.append(CJIO.byteArrayToString(getData()));
        }

        return (sb.toString());
    }


    /**
     * Key for matching a packet by address and invoke ID.
     */
    static class PacketKey implements Comparable{
        Address address;
        byte invokeID;

        public PacketKey(Address address, byte invokeID) {
            this.address = address;
            this.invokeID = invokeID;
        }

        /**
         * Orders keys by invoke ID alone and ignores the address; any object that is not a
         * PacketKey compares as -1.
         */
        public int compareTo( Object o){
            if( o instanceof BACnetPacket.PacketKey){
                // Both bytes are widened to int before subtracting, so invoke IDs 5 and -3 give 8
                // without overflow.
                return ((this.invokeID - ((BACnetPacket.PacketKey) o).invokeID));
            }
            else return(-1);
        }


        /**
         * Two keys are equal only if the invoke IDs match and both addresses are non-null and
         * either equal or equal in their IP part; a key with a null address is never equal to any
         * key.
         */
        public boolean equals(Object that1) {
            if (that1 instanceof PacketKey) {
                PacketKey that = (PacketKey) that1;

                if (that.invokeID != this.invokeID) return(false);

                if (that.address == null || this.address == null) return(false);
                if(that.address.equals(this.address) || that.address.isIPComponentEqual( this.address)) return true;
            }
            return false;
        }

        /**
         * A null address always gives 17 and ignores the invoke ID; otherwise invoke ID -1 with an
         * address hash of 0 gives 37 * 629 - 1 = 23272.
         */
        public int hashCode() {
            int result = 17;
            if( address == null)  return( result);
            result = 37*result + address.hashCode();
            result = 37*result + invokeID;
            return result;
        }

        public String toString() {
            return address+":"+invokeID; 
        }
    }

}
