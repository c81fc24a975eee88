/*
 * Holds one CMNET message in a CMnetBuffer and carries it both ways: building outgoing commands
 * and recognising, unframing and decoding incoming replies. Outgoing, the no-argument constructor
 * reserves header space, setStationName then setDestinationAddress derive the source name, and
 * setDestName builds the destination name from the gateway. After that, encodeOpenCommand starts a
 * running checksum, each encode method subtracts its partial sum, and encodeCloseCommand writes
 * the checksum and closing bracket before encodeHeader fills the header. Incoming, packetComplete
 * uses the packet type to decide when enough bytes have arrived. decodeHeader recovers names,
 * gateway and net id, and prepareBufferForProcessing strips framing and can expand compressed zero
 * runs, with verifyChecksum available to check the sum.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.service.CMnetUtility;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

/**
 * This class represents the commands that can be sent over a CMNET link.
 *
 */

public class CMnetPacket
        extends Packet
{

    /**
     * Its general, detail and verbose flags gate every diagnostic message in this class.
     */
    private static final CJTrace   trace              = new CJTrace(CMnetPacket.class);

        // For the Packet Type

    public static final short      PACKET_TYPE_SIMPLE_ACK = 100;
    /**
     * The packet type chooses which end marker packetComplete waits for and which framing
     * cleanBuffer strips; any type other than response, event or special is treated like a simple
     * ack in packetComplete.
     */
    public static final short      PACKET_TYPE_EVENT  = 101;
    public static final short      PACKET_TYPE_RESPONSE = 102;
    public static final short      PACKET_TYPE_SPECIAL = 103;

    private static final int       BUFFER_SIZE        = 800;
    /**
     * Both write pointers start at this offset so the body is written after a reserved header; two
     * names at width 24 plus two single bytes, as encodeHeader writes them, come to exactly 50.
     */
    private static final int       MAX_HEADER_SIZE    = 50;

    /**
     * Version and control travel in the header; decodeHeader reads them and encodeHeader writes
     * them.
     */
    private byte                   byteVersion;
    private byte                   byteControl;
    private String                 sourceName;
    private String                 destName;
    /**
     * Placeholder text until setRequest or encodeCloseCommand replaces it; it only appears in
     * trace output.
     */
    private String                 request            = "????";

    /**
     * Defaults to a response, so unless changed packetComplete waits for a '<' ... '>' reply.
     */
    private short                  cmnetPacketType    = PACKET_TYPE_RESPONSE;
    /**
     * Empty means setSourceName falls back to the computer name.
     */
    private String                 stationName        = "";

    private int                    fileSize           = 500;

    /**
     * Running checksum: set to 0xff by encodeOpenCommand, reduced by every encode call, and only
     * its low byte is written by encodeCloseCommand.
     */
    private int                    checkSum;
    /**
     * Appears in destination names as "lg<gateway>" and is parsed back out of received source
     * names.
     */
    private int                    gateway;

    /**
     * Chooses '[' and ']' framing instead of '{' and '}'.
     */
    private boolean                moduleCommand;
    private boolean                hexReturn;

    /**
     * Create a CMnetPacket
     */
    public CMnetPacket ()
    {
        // An outgoing packet gets a fresh 800-byte buffer.
        super(new CMnetBuffer(BUFFER_SIZE));

        // Moves writing past the header area before any body bytes are encoded.
        resetWritePointers();
        byteVersion = 0;
        byteControl = 0;
        moduleCommand = false;
        gateway = 0;
    }

    /**
     * Create a message from the buffer.
     *
     * @param buf Message buffer.
     */
    public CMnetPacket (byte[] buf)
    {
        // Wraps received bytes for reading; unlike the no-argument constructor it does not move
        // the write pointers past a header area.
        super(new CMnetBuffer(buf));

        gateway = 0;
        byteVersion = 0;
        byteControl = 0;
        moduleCommand = false;

    }

    public CMnetPacket (byte[] buf, int length)
    {
        // Only the first length bytes of buf form the message.
        super(new CMnetBuffer(buf, 0, length));

        gateway = 0;
        byteVersion = 0;
        byteControl = 0;
        moduleCommand = false;

    }

    /**
     * Create a printable version.
     *
     * @return String representation of data in the buffer.
     */
    public String toString ()
    {
        byte[]        bytes = getBuffer().getData();

        // Decodes the whole data array with the platform default charset, so non-ASCII bytes may
        // not round-trip.
        String        theString = new String(bytes);

        return theString;
    }

    /**
     * Builds "lg" + gateway, plus "-" + net id when one exists; gateway 3 with net id "north"
     * gives "lg3-north", the same pattern decodeHeader parses. A destination address must already
     * be set.
     */
    public void setDestName ()
    {

        String netId = getDestinationAddress().getNetId();

        // Initial capacity matches the 24-byte name field in the header.
        StringBuffer name = new StringBuffer(24);

        name.append("lg");

        name.append(gateway);

        // A null or empty netId adds no "-" suffix.
        if ((netId != null) && (netId.length() > 0)) {
            name.append("-");
            name.append(netId);
        }

        destName = name.toString();
    }

    /**
     * Must be called before setDestinationAddress, because that is when the source name is built
     * from it.
     */
    public void setStationName (String source)
    {
        stationName = source;
    }

    public void setDestinationAddress (Address address)
    {
        // Setting the destination also rebuilds the source name, since the name carries the
        // destination's net id.
        super.setDestinationAddress(address);
        setSourceName(stationName);
    }

    public CMnetAddress getDestinationAddress ()
    {
        // A destination that is not a CMnetAddress makes this cast throw ClassCastException.
        return (CMnetAddress)super.getDestinationAddress();
    }

    private void setSourceName (String source)
    {
        // A null or empty station name falls back to the computer name, and to "unknown" after
        // logging if that lookup fails.
        if ((source == null) || (source.length() == 0)) {
            try {
                source = CMnetUtility.getComputerName();
            }
            catch (CMnetException e) {
                CJProduct.logFault("Source is not set in packet. ", e);

                source = "unknown";
            }
        }

        String netId = getDestinationAddress().getNetId();

        StringBuffer name = new StringBuffer(24);

        name.append(source);

        // Station "ws1" with net id "7" gives "ws1-7"; with no net id the name is just "ws1".
        if ((netId != null) && (netId.length() > 0)) {
            name.append("-");
            name.append(netId);
        }

        sourceName = name.toString();
    }

    public String getSourceName ()
    {
        return sourceName;
    }

    public String getDestName ()
    {
        return destName;
    }

    public byte getControl ()
    {
        return byteControl;
    }

    public void setControl (byte control)
    {
        byteControl = control;
    }

    public byte getVersion ()
    {
        return byteVersion;
    }

    public void setVersion (byte version)
    {
        byteVersion = version;
    }

    public void setFileSize (int size)
    {
        fileSize = size;
    }

    public int getFileSize ()
    {
        return fileSize;
    }

    public void setModuleCommand (boolean value)
    {
        moduleCommand = value;
    }

    public boolean isModuleCommand (){
        return moduleCommand;

    }

    public int getGateway ()
    {
        return gateway;
    }

    public void setGateway (int gatewayNumber)
    {
        gateway = gatewayNumber;
    }

    public void setHexReturn (boolean hexReturnValue)
    {
        hexReturn = hexReturnValue;
    }

    public boolean isHexReturn (){
        return hexReturn;
    }

    public short getCMnetPacketType ()
    {
        return cmnetPacketType;
    }

    public void setCMnetPacketType (short type)
    {
        cmnetPacketType = type;
    }

    public void resetWritePointers ()
    {
        // Both positions are set to the header size, so writing restarts just after the reserved
        // header.
        getBuffer().resetWritePointers(
                MAX_HEADER_SIZE, MAX_HEADER_SIZE);
    }

    public void putBuffer (CMnetBuffer buffer)
            throws CommException
    {
        try {
            super.putBuffer(buffer);
        }
        catch (CommException e) {
            // Every CommException from the superclass becomes ERROR_BUFFER_INVALID, and the
            // original message is not carried over.
            throw new CMnetException(
                    CMnetException.ERROR_BUFFER_INVALID);
        }
    }

    /**
     * Consumes leading wait characters, then peeks without consuming at the first other byte:
     * "..a" gives true, "..." gives false when the buffer runs out, and a read failure also gives
     * false.
     */
    public boolean wasCommandAcknowledged(){
        byte result;

        try {
            result = peekByte();
            while (isWaitCharacter((char)result)) {
                result = readByte();
                // Checking for more data before peeking again stops the scan at the end of the
                // buffer instead of reading past it.
                if (!hasMore()) return false;

                result = peekByte();
            }

        }
        catch (CommException e) {
            return false;
        }

        if (result == 'a') return true;

        return false;

    }

    /**
     * Same scan as wasCommandAcknowledged, but succeeds only when the first byte that is not a
     * wait character is 'n'.
     */
    public boolean wasCommandNotAcknowledged (){
        byte result;

        try {
            result = peekByte();
            while (isWaitCharacter((char)result)) {
                result = readByte();
                if (!hasMore()) return false;

                result = peekByte();
            }

        }
        catch (CommException e) {
            return false;
        }

        if (result == 'n') return true;

        return false;

    }

    public boolean isWaitPacket (){
        // True when every byte is '.' or '!'; an empty buffer also returns true because the loop
        // never runs.
        byte[] data = getBuffer().getData();

        for (int i = 0; i < data.length; i++) {
            if (!isWaitCharacter((char)data[i])) {
            return false;
            }
        }

        if (trace.verbose) trace.info("Found a wait packet");
        return true;
    }

    private boolean isWaitCharacter (char result){
        if ((result == '.') || (result == '!')) {
            return true;
        }
    return false;
    }


    private String readName() throws CommException{
        // Names occupy fixed 24-byte fields; trim drops padding and spaces at both ends.
        byte[] name = getBuffer().readBytes(24);
        return new String(name).trim();
    }

    public void decodeHeader ()
            throws CommException
    {
        try {
            // Fields are read in the reverse of the order encodeHeader writes them.
            byteVersion = readByte();
            byteControl = readByte();

            sourceName = readName();
            destName = readName();
            // Lowercasing lets the "lg" prefix and net ids compare without regard to case.
            sourceName = sourceName.toLowerCase();
            destName = destName.toLowerCase();

            // The test is > 0, so a '-' at position 0 is handled by the no-dash branch instead.
            if (sourceName.indexOf("-") > 0) {
                // For "lg12-north" the text after the first '-' ("north") becomes the source
                // address's net id, and characters 2 up to the dash ("12") give gateway 12; a dash
                // at index 1 makes substring throw, which is reported as an invalid header.
                String netId = sourceName.substring(sourceName.indexOf("-") + 1,
                                                       sourceName.length());
                ((CMnetAddress)getSourceAddress()).setNetId(netId);
                String gatewayStr = sourceName.substring(2,
                                            sourceName.indexOf("-"));
                gateway = Integer.parseInt(gatewayStr);

            }
            else {
                // A name shorter than two characters makes substring throw, which is reported as
                // an invalid header.
                String gatewayStr = sourceName.substring(2,
                        sourceName.length());
                // For "lg5" the text after the two-character prefix is "5", giving gateway 5.
                gatewayStr = gatewayStr.trim();
                gateway = Integer.parseInt(gatewayStr);
            }
        }
        catch (NumberFormatException ex) {
            // Non-digits where the gateway should be, such as "lgx", end up here.
            if (trace.general) {
                trace.error("SourceName " + sourceName + " is invalid. Can't get gateway number.");
            }
            throw new CMnetException(
                     "Invalid source Name " + sourceName + " " + ex.toString(), CMnetException.ERROR_INVALID_HEADER);
        }
        catch (IndexOutOfBoundsException ex) {
            throw new CMnetException(
                     "Invalid source Name " + sourceName + " " + ex.toString(), CMnetException.ERROR_INVALID_HEADER);
        }
        catch (CommException e) {
            // Other read failures are also reported as an invalid header, without the original
            // message.
            throw new CMnetException(
                    CMnetException.ERROR_INVALID_HEADER);
        }
    }

    public void encodeHeader ()
            throws CommException
    {
        try {

            // Writes destination, source, control, version, the reverse of decodeHeader's read
            // order; destName and sourceName must be set first since getBytes is called on them.
            getCMnetBuffer().writeHeaderBytes(destName.getBytes(), 24);
            getCMnetBuffer().writeHeaderBytes(sourceName.getBytes(), 24);
            writeHeaderByte(byteControl);
            writeHeaderByte(byteVersion);
        }
        catch (CommException e) {
            if (trace.general) trace.error("Invalid header information");
            throw new CMnetException(
                    CMnetException.ERROR_INVALID_HEADER);
        }
    }

        // Encoding methods.


    public void encodeOpenCommand ()
            throws CommException{

        // encodeCloseCommand must see the same moduleCommand value so the closing bracket matches
        // this opening one.
        if (isModuleCommand()) {
            getCMnetBuffer().writeByte((byte)'[');
        } else {
            getCMnetBuffer().writeByte((byte)'{');
        }

        // Resetting here means every encode call for this command must come after
        // encodeOpenCommand, or its sum is lost.
        checkSum = 0xff;
    }

    public void setRequest (String newRequest){

        request = newRequest;
    }

    public String getRequest (){

        return request;

    }

    /**
     * Writes the low byte of checkSum, then the closing bracket; for example 0xff minus partial
     * sums totalling 0x141 is -66, and -66 & 0xff is 0xbe.
     */
    public void encodeCloseCommand ()
            throws CommException
    {

        // Encode the checksum

        getCMnetBuffer().encodeCheckSum((byte) (checkSum & 0xff));

        // Encode the Trailing Characters

        if (isModuleCommand()) {
            getCMnetBuffer().writeByte((byte)']');
        }
        else {
            getCMnetBuffer().writeByte((byte)'}');
        }
        // Keeps the finished command text for use in trace messages.
        request = new String(getBuffer().getData());

    }

    public void encodeASCII (String str)
            throws CommException
    {
            int partialCheckSum = getCMnetBuffer().encodeASCII(str);

            // Only the low byte is ever written, so checkSum going negative does no harm.
            checkSum -= partialCheckSum;

    }

    public void encodeGateway (int gateway)
            throws CommException
    {
        // The parameter hides the field, so encoding a gateway does not change the packet's own
        // gateway.
        int partialCheckSum = getCMnetBuffer().encodeGateway(gateway);

        checkSum -= partialCheckSum;
    }

    public void encodeHexDigits (byte []data)
            throws CommException
    {
        int partialCheckSum = getCMnetBuffer().encodeHexDigits(data);

        checkSum -= partialCheckSum;

    }

    public void encodeDigitsAsASCII ( int value, int count)
            throws CommException
    {
        int partialCheckSum = getCMnetBuffer().encodeDigitsAsASCII(value, count);

        checkSum -= partialCheckSum;

    }

    public void writeCMnetBytes (byte[] bytes, int offset, int length)
            throws CommException
    {
        int partialCheckSum = getCMnetBuffer().writeCMnetBytes(bytes, offset, length);

        checkSum -= partialCheckSum;
    }

    public void encodeHexDigits (int  value, int count)
            throws CommException
    {
        int partialCheckSum = getCMnetBuffer().encodeHexDigits(value, count);

        checkSum -= partialCheckSum;

    }

    public void encodeBase60 (int  value)
            throws CommException
    {
        int partialCheckSum = getCMnetBuffer().encodeBase60(value);

        checkSum -= partialCheckSum;

    }


    public void prepareBufferForProcessing (boolean isHex)
            throws CommException
    {

        // With a size of 0, uncompressData grows its target to the expanded size, so hex data is
        // still fully expanded.
        prepareBufferForProcessing(isHex, 0);

    }

    public void prepareBufferForProcessing (boolean isHex, int fileSize)
            throws CommException
    {

        // Strip the framing characters from the packet
        cleanBuffer();

        // Expand the compressed hex data.
        if (isHex) {
            // The expected size is doubled before expansion; uncompressData raises it further if
            // the expanded data needs more room.
            uncompressData(fileSize * 2);
        }
    }

    public boolean verifyChecksum ()
    {
        // Fewer than three bytes cannot hold two checksum digits and a trailer, so such buffers
        // pass.
        int length = getBuffer().getBufferSize();

        if (length < 3) {
            return true;
        }

        // The two bytes before the last one hold the checksum as hex digits.
        int checksumStart = length - 3;

        byte[] data = getBuffer().getData();

        byte one = (byte)Character.digit((char)data[checksumStart], 16);
        byte two = (byte)Character.digit((char)data[checksumStart + 1], 16);

        byte inChecksum = (byte)((one << 4) + two);

        length = length - 3;
        // Example: "<ABE>" has digits 'B','E' = 0xbe, and 255 - 'A'(65) = 190 = 0xbe, so it
        // passes.
        int    calcChecksum   = 0xff;
        boolean processCheckSum = false;
        for (int index = 0; index < length; index++) {
            char currentChar = (char)data[index];

            // Characters before the first '<' are ignored, and every '<' itself is left out of the
            // sum.
            if (currentChar == '<') processCheckSum = true;
            if (processCheckSum && currentChar != '<'){
                calcChecksum -= currentChar;
            }
        }

       if ((byte)calcChecksum == inChecksum) {
           if (trace.verbose) trace.info("Checksum Passed");
            return true;
       }
        if (trace.general) trace.error("*** Checksum Failed ***");
       return false;
    }



    private boolean isByteInvalid (byte value){

        // A negative byte is a value above 0x7F, that is, not 7-bit ASCII.
        if (value < 0){
            return true;
        }

    return false;
    }

    public boolean packetComplete()
        throws CMnetException {

        int i = 0;
        int j = 0;

        byte buffer[] = getData();

        // The scan stops at the first decision, so an invalid byte after that point is not
        // detected.
        for (i = 0; i < buffer.length; i++){

            if (isByteInvalid(buffer[i])){
                throw new CMnetException("Invalid character seen on wire.", CMnetException.ERROR_BUFFER_INVALID);
            }

            // Response Packet is complete when a command response
            // is complete (wait packets ignored by CMnetCommand).
            if (getCMnetPacketType() == PACKET_TYPE_RESPONSE) {
                  // A response needs a '<' and a later '>'; the first '<' decides, so a '<' with
                  // no '>' yet means more data must arrive.
                  if ((char)buffer[i] == '<') {
                      for (j = i; j < buffer.length; j++) {
                          if ((char)buffer[j] == '>') {
                              return true;
                          }
                      }
                      return false;
                  }

                  // Not a command response

                  if (((char)buffer[i] == 'n') || ((char)buffer[i] == '.')) {
                      return true;
                  }


            }
            else if (getCMnetPacketType() == PACKET_TYPE_EVENT) {
                // Event Packet is complete when the data received is
                // a { .. } pair.
                if ((char)buffer[i] == '{') {
                   for (j = i; j < buffer.length; j++) {
                       if ((char)buffer[j] == '}') {
                           return true;
                       }
                   }

                   return false;
                }
            }
            else if (getCMnetPacketType() == PACKET_TYPE_SPECIAL) {
                if ((char)buffer[i] == '\n'){
                    // Starting after the first newline means a second, distinct newline is
                    // required.
                    for (j = i+1; j < buffer.length; j++) {
                        if ((char)buffer[j] == '\n') {
                            return true;
                        }
                    }
                    return false;
                }

            }
            else{
                // Simple acks and any other type complete on the first 'a', 'n' or '.'.
                if ((char)buffer[i] == 'a') {
                    return true;
                }

                if ((char)buffer[i] == 'n') {
                    return true;
                }

                if ((char)buffer[i] == '.') {
                    return true;
                }
            }
        }

        // No marker was found, which includes an empty buffer.
        return false;
    }

    private CMnetBuffer getCMnetBuffer ()
    {
        return (CMnetBuffer)getBuffer();
    }

        // Returns the size of the data once each compressed
        // run of zeros ('a'..'z') is expanded.

    private int getExpandedSize (byte data[]){
        String key =
            "abcdefghijklmnopqrstuvwxyz";

        // Letters count as runs of zeros and any other byte counts as 1: "1c2" gives 1 + 3 + 1 =
        // 5.
        int count = 0;

        int result = -1;

        for (int i = 0; i < data.length; i++){
            result = key.indexOf((char)data[i]);
            if (result < 0){
                count++;
            }
            else {
                for (int index2 = 0; index2 < (result + 1); index2++){
                    count++;
                }
            }
        }

        return count;
    }

    private void uncompressData (int fileSize)
            throws CMnetException {
        String key = "abcdefghijklmnopqrstuvwxyz";

        int length = getBuffer().getBufferSize();

        int expandtoSize = getExpandedSize(getBuffer().getData());

        // The target grows to at least the expanded size, so the array below can hold the whole
        // result.
        if (fileSize < expandtoSize){
            if (trace.detail) {
                trace.info("expanded size of " + expandtoSize + " was larger than asked for size of " + fileSize + " for gateway " + gateway + " request " + request);
            }
            fileSize = expandtoSize;
        }

        byte[] data = new byte[fileSize];
        int result = -1;
        int location = 0;

        try {
            for (int index = 0; index < length; index++) {
                // Peeking first lets a letter be recognised as a run before it is consumed.
                byte readByte = peekByte();
                result = key.indexOf((char)readByte);
                if (result < 0) {
                    data[location++] = readByte();
                } else {
                    for (int index2 = 0; index2 < (result + 1); index2++) {
                        if (location >= fileSize){
                            throw new CMnetException(CMnetException.ERROR_BUFFER_TOO_SMALL);
                        }
                        // Writes the ASCII character '0', not a zero byte.
                        data[location++] = '0';
                    }
                    readByte();
                }
            }

            // The new buffer covers only the filled part, which can be shorter than the array.
            CMnetBuffer buffer = new CMnetBuffer(data, 0, location);
            setBuffer(buffer);
        } catch (CommException e){
            // Concatenating with "" turns a null message into the text "null".
            throw new CMnetException("" + e.getMessage(), CMnetException.ERROR_CANT_UNCOMPRESS_BUFFER);
        }

    }

    public boolean isEventPacket() {
        return cmnetPacketType == PACKET_TYPE_EVENT;
    }

    public boolean isCompleteEventPacket() {
        byte buffer[] = getData();
        int  len = buffer.length;
        // Needs more than two bytes with '{' first and '}' last, so "{}" alone is false.
        return (len > 2) && (buffer[0] == '{') && (buffer[len-1] == '}');
    }

    private void cleanBuffer()
            throws CommException{

        try {

            // Special Processing for simple ack packets.

            if (getCMnetPacketType() == PACKET_TYPE_SIMPLE_ACK){
                // Simple acks only lose their leading wait characters; the rest of the buffer
                // stays for reading.
                while ((peekByte() == '.') ||
                        (peekByte() == '!')){
                    readByte();
                }

                return;
            }

            // Special Processing for Event Packets

            if (getCMnetPacketType() == PACKET_TYPE_EVENT) {
                // Everything up to and including the first '{' is discarded.
                while (peekByte() != (byte)  '{'){
                    readByte();
                }

                readByte();

                // When the buffer ends in '}', that byte is removed, then two more trailer bytes,
                // the ones verifyChecksum reads as checksum digits, when the size still exceeds 2.
                if (getBuffer().peekLocation(getBuffer().getBufferSize() - 1) == '}'){

                     readTrailerByte();

                    if (getBuffer().getBufferSize() > 2) {
                    readTrailerByte();

                    readTrailerByte();
                   }
                   else {
                    if (trace.general)  trace.info("Not removing checksum");
                   }
                }
            } else {

                // Special Processing for special packets
                if (getCMnetPacketType() == PACKET_TYPE_SPECIAL) {

                    // Special packets keep their framing untouched.
                    return;
                }
                while (peekByte() != (byte) '<') {
                    readByte();
                }

                readByte();

                // Same trimming as for events, with '<' and '>' as the markers.
                if (getBuffer().peekLocation(getBuffer().getBufferSize() - 1) == '>') {

                    readTrailerByte();
                    if (getBuffer().getBufferSize() > 2) {

                        readTrailerByte();

                        readTrailerByte();
                    }
                    else {
                        if (trace.general)  trace.info("Not removing checksum");
                    }
                }

            }
        } catch (CommException e){
            // Any read failure while stripping framing becomes ERROR_DATA_INVALID.
            throw new CMnetException(CMnetException.ERROR_DATA_INVALID);
        }

    }

}
