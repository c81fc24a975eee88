/*
 * Builds CMnet command packets and sends them through the protocol's application layer. Module
 * commands cover status, parameter, schedule, trend and memory uploads and downloads; gateway
 * commands cover alarms, trends, colour and prime queries and time sync. Every request goes
 * through sendCommandHelper or sendDownloadCommandHelper, which fill in the addresses, wrap module
 * commands in a grabnet and releasenet pair, and retry through sendWithRetryToApplayer. Commands
 * that fail record the device in a dead list that expires after a timeout. The accessPort flag,
 * set by usingDirectNetwork, moves grab and release onto the serial data link and blocks gateway
 * commands. uploadParameters keeps an oversized reply in savedData so that later sub-range reads
 * can be served without another round trip.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * This implements a set of helper methods for the CMnet client software.
 */

public class CMnetClientHelper {
    /**
     * Shared tracer: verbose gates packet dumps, detail gates retry, grab and cache messages, and
     * general gates timing and grabnet-failure messages.
     */
    private static final CJTrace trace = new CJTrace(CMnetClientHelper.class);

    /**
     * Set once in the constructor; it supplies the data link, application layer, retry count,
     * timeouts and statistics used by every send.
     */
    private CMnetProtocol myProtocol;

    /**
     * Devices whose commands threw a CommException, keyed by makeDevId; once close sets this to
     * null, failures are no longer recorded and the lookup methods return null.
     */
    private DeviceObjectList deadList = null;
    /**
     * Milliseconds, from the deadlist.timeout property (default 30000); used both as the lifetime
     * given to each dead-list entry and as the minimum gap between expiry sweeps in
     * findInTheDeadList.
     */
    private int deadTimeout = CJProduct.getIntProperty("deadlist.timeout", 30000);
    /**
     * Starts at 0, so the first findInTheDeadList call always finds the sweep overdue and clears
     * expired entries.
     */
    private long lastTimeClearedDeadList = 0L;

    // used to save data read by uploadParameters
    private CMnetData savedData = null;

    /**
     * Read from the protocol's device in the constructor and placed into the "ws" station name of
     * the alarm commands.
     */
    private int station = 0;
    /**
     * Written only by usingDirectNetwork; while true, sendCommandHelper rejects gateway commands
     * and grab or release go through the serial data link instead of gateway packets.
     */
    private boolean accessPort = false;

    /**
     * Reports the mode chosen by the last usingDirectNetwork call; it is false before the first
     * call.
     */
    public boolean getAccessPort() {
        return accessPort;
    }

    /**
     * The protocol must already be running, because the station number and later every send read
     * from it; otherwise a CJRuntimeException is thrown and nothing is kept.
     */
    public CMnetClientHelper(CMnetProtocol protocol)
    {
        if (!protocol.isRunning())
            throw new CJRuntimeException("Protocol stack must be running before " +
                    "starting the helper.");

        myProtocol = protocol;
        station = myProtocol.getDevice().getStation();

        // create the device object list
        deadList = new DeviceObjectList();
    }

    /**
     * Dropping the cache forces the next uploadParameters call to go to the device.
     */
    public void clearSavedData() {
        savedData = null;
    }

    /**
     * After this the helper can still send commands, but failures are no longer recorded,
     * findInTheDeadList and enumAllDead return null, and clearAllDead does nothing.
     */
    public synchronized void close()
    {
        if (deadList != null)
            deadList = null;
    }

    /**
     * Sent as a special-type packet through sendCommandHelper, so the net is grabbed before and
     * released after; the reply buffer is returned without the hex decoding that the status
     * uploads apply.
     */
    public Buffer dumpMemory(CMnetAddressBinding address, int module, int offset, int lines)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SPECIAL);

        // Field order: module with width 2, the literal "0D", offset with width 4, line count with
        // width 1.
        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeASCII("0D");
        packet.encodeHexDigits(offset, 4);
        packet.encodeHexDigits(lines, 1);
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        CMnetPacket resultpacket = sendCommandHelper(address, module, packet);
        return (CMnetBuffer)resultpacket.getBuffer();
    }

    /**
     * A fixed command text follows the module; it goes through the download path with an initial
     * grab, so a NAK becomes a CMnetException.NAK with FB -1, and the grab is not released here.
     */
    public void haltAndClear(CMnetAddressBinding address, int module)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        // The literal after the module is sent exactly as written; the packet carries no other
        // argument.
        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeASCII("0M080004321");
        packet.encodeCloseCommand();;

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        sendDownloadCommandHelper(address, packet, module, true);
    }

    /**
     * Unlike downloadParameters, the payload bytes are written raw with writeCMnetBytes instead of
     * being hex-encoded. The grab taken for the download is released only by
     * sendDownloadEndHelper, so a sequence of calls should end with writeEnd true. With
     * doGrabForDownload false, no grab is made up front and one is made before each retry instead.
     */
    public void downloadMemory(CMnetAddressBinding address, int module, byte[] data, boolean writeEnd,
                               boolean checkStatus, boolean doGrabForDownload)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        // The module field, a width-1 zero and the "M" letter with a second zero precede the data.
        packet.encodeOpenCommand();                 // CA 1
        packet.encodeHexDigits(module, 2);          // CA 2-3
        packet.encodeHexDigits(0, 1);               // CA 4

        packet.encodeASCII("M");
        packet.encodeHexDigits(0, 1);

        packet.writeCMnetBytes(data, 0, data.length);

        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        // Any NAK throws here, before the end-of-download step can run.
        sendDownloadCommandHelper(address, packet, module, doGrabForDownload);

        // The end step sends the end-of-download packet, optionally reads back the report status,
        // and then releases the net.
        if (writeEnd)
            sendDownloadEndHelper(address, module, checkStatus);
    }

    /**
     * This is a gateway command, so sendCommandHelper neither grabs nor releases, and it is
     * refused in access-port mode. The deadTimeout parameter hides the field of the same name;
     * only the packet is affected. The module argument 1 passed below shows up only in the failure
     * log text, because gateway failures are recorded under module 0. A NAK yields false instead
     * of an exception.
     */
    public boolean downloadGCM(CMnetAddressBinding address, String sysName, int deadTimeout, int maxnet)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);
        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("7");
        packet.encodeHexDigits(address.getSite(), 2);
        // Takes the first three characters upper-cased; a name shorter than three characters makes
        // substring throw StringIndexOutOfBoundsException before anything is sent.
        packet.encodeASCII(sysName.substring(0, 3).toUpperCase());
        packet.encodeHexDigits(deadTimeout, 2);
        packet.encodeHexDigits(maxnet, 2);
        packet.encodeCloseCommand();
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        CMnetPacket resultpacket = sendCommandHelper(address, 1, packet);
        return !(resultpacket.wasCommandNotAcknowledged());
    }

    /**
     * The public form always grabs and releases the net around the request.
     */
    public Buffer uploadReportStatus(CMnetAddressBinding address, int module)
            throws CommException {
        return uploadReportStatus(address, module, true);
    }
    /**
     * doGrab false is used by sendDownloadEndHelper, where the download's grab is still held; with
     * doGrab false sendCommandHelper also skips the release, which the caller then does.
     */
    private Buffer uploadReportStatus(CMnetAddressBinding address, int module, boolean doGrab)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);          // CA 2-3
        // The FB field is fixed at 0, which is also the FB reported in the NAK exception below.
        packet.encodeBase60(0);
        packet.encodeASCII("R");
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        CMnetPacket resultPacket = sendCommandHelper(address, module, packet, doGrab, false);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.NAK,
                            address.getSite(), address.getGateway(),
                            0, module);
        }

        // The buffer is returned as prepared by sendWithRetryToApplayer, without the
        // decodeHexDigits step that uploadStatus applies.
        return (CMnetBuffer)resultPacket.getBuffer();
    }

    /**
     * The partial form sends offset and size to the device, so the device chooses the slice.
     */
    public Buffer uploadPartialStatus(CMnetAddressBinding address, int module,
                                      int fbNumber, int offset, int size)
            throws CommException
    {
        return uploadStatus(address, module, fbNumber, offset, size, true, true);
    }

    /**
     * The whole-block form; size only limits how many decoded bytes are kept.
     */
    public Buffer uploadStatus(CMnetAddressBinding address, int module,
                               int fbNumber, int offset, int size)
            throws CommException
    {
        return uploadStatus(address, module, fbNumber, offset, size, true, false);
    }

    /**
     * The size goes into the packet's file size, which sendWithRetryToApplayer hands to
     * prepareBufferForProcessing along with the hex-return flag. The reply is then hex-decoded
     * here; with a positive size, exactly size bytes are decoded from the start of the reply, and
     * the offset is never applied locally.
     */
    private Buffer uploadStatus(CMnetAddressBinding address, int module,
                                int fbNumber, int offset, int size,
                                boolean doGrab, boolean partial)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        packet.setFileSize(size);

        if (partial)
        {
            // Partial layout: module, FB in base 60, "RP", then offset and size with width 4 each.
            packet.encodeOpenCommand();
            packet.encodeHexDigits(module, 2);
            packet.encodeBase60(fbNumber);
            packet.encodeASCII("RP");
            packet.encodeHexDigits(offset, 4);
            packet.encodeHexDigits(size, 4);
            packet.encodeCloseCommand();
        }
        else
        {
            // Full layout: module, FB in base 60 and "R", without offset or size.
            packet.encodeOpenCommand();
            packet.encodeHexDigits(module, 2);          // CA 2-3
            packet.encodeBase60(fbNumber);
            packet.encodeASCII("R");
            packet.encodeCloseCommand();
        }

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        // The net is grabbed and released around the request; the false flag means a reply is
        // awaited and retried.
        CMnetPacket resultPacket = sendCommandHelper(address, module, packet, doGrab, false);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.NAK,
                            address.getSite(), address.getGateway(),
                            fbNumber, module);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();

        // size may be -1, then use everything returned
        if (size < 0)
            size = buffer.getBufferSize() / 2;

        byte[] buf = buffer.decodeHexDigits(size);
        return new CMnetBuffer(buf);
    }

    /**
     * The destination is written as the literal "FF" where other commands put a module number.
     * Because the packet is a module command and doGrab is true, the net is grabbed and released
     * around a single unconfirmed send, so no reply, NAK check or retry applies.
     */
    public void sendTimeSync(CMnetAddressBinding address, int date, int time, int sec)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeASCII("FF");
        packet.encodeHexDigits(0, 1);
        packet.encodeASCII("Q");
        // Date and time are written with width 4 each and seconds with width 2, after the "Q"
        // letter.
        packet.encodeHexDigits(date, 4);
        packet.encodeHexDigits(time, 4);
        packet.encodeHexDigits(sec, 2);
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        // have to do the grab net, but no return packet
        sendCommandHelper(address, 1, packet, true, true);
    }

    /**
     * The letters come before the FB here, unlike uploadStatus. The file size is fixed at 5000
     * whatever the schedule holds, and the whole reply is decoded, so the result length follows
     * the reply, not that number.
     */
    public Buffer uploadSchedules(CMnetAddressBinding address, int module,
                                  int fbNumber)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        // fixed file size for the schedule section
        packet.setFileSize(5000);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeHexDigits(0, 1);
        packet.encodeASCII("US");
        packet.encodeBase60(fbNumber);
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        CMnetPacket resultPacket = sendCommandHelper(address, module, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.NAK,
                            address.getSite(), address.getGateway(),
                            fbNumber, module);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        // The halving turns reply characters into bytes; an 80-character reply gives 40 bytes.
        int size = buffer.getBufferSize() / 2;
        byte[] buf = buffer.decodeHexDigits(size);

        return new CMnetBuffer(buf);
    }

    /**
     * Serves from savedData when a cached copy for the same address, module and FB covers
     * offset..offset+size. For example, a first call with offset 0 and size 10 whose reply decodes
     * to 32 bytes caches all 32 and returns bytes 0 to 9. A following call with offset 10 and size
     * 6 is then copied from the cache without sending. A request for a different block, or any
     * request at offset 8, discards the cache and goes to the device.
     */
    public Buffer uploadParameters(CMnetAddressBinding address, int module,
                                   int fbNumber,
                                   int offset, int size)
            throws CommException
    {
        if (savedData != null)
        {
            // special case: offset 8 always fetches fresh data
            if (offset == 8) {
                clearSavedData();
            }
            else if (savedData.isSame(address, module, fbNumber, offset, size))
            {
                // I can return data from the saved buffer
                byte[] saved = savedData.getData();
                // The cache always holds the reply from offset 0, so the requested offset indexes
                // it directly.
                byte[] actual = new byte[size];
                if (trace.detail)
                    trace.info("Using saved data: (," + module + "," + fbNumber + ":" + offset + "," + size + ")");
                System.arraycopy(saved, offset, actual, 0, size);
                return new CMnetBuffer(actual);
            }
            else
            {
                if (trace.detail)
                    trace.info("clearing saved data: (," + module + "," + fbNumber + ":" + offset  + "," + size + ")");
                clearSavedData();
            }
        }

        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        // do I need the entire file?
        packet.setFileSize(size);

        // A negative size asks for the whole parameter block, without the "P", offset and size
        // fields.
        if (size < 0)
        {
            packet.encodeOpenCommand();
            packet.encodeHexDigits(module, 2);
            packet.encodeHexDigits(0, 1);
            packet.encodeASCII("UP");
            packet.encodeBase60(fbNumber);
            packet.encodeCloseCommand();
        }
        else
        {
            // Ranged layout: module, a width-1 zero, "UP", FB in base 60, then "P", offset and
            // size with width 4 each.
            packet.encodeOpenCommand();
            packet.encodeHexDigits(module, 2);
            packet.encodeHexDigits(0, 1);
            packet.encodeASCII("UP");
            packet.encodeBase60(fbNumber);
            packet.encodeASCII("P");
            packet.encodeHexDigits(offset, 4);
            packet.encodeHexDigits(size, 4);
            packet.encodeCloseCommand();
        }

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        CMnetPacket resultPacket = sendCommandHelper(address, module, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.NAK,
                            address.getSite(), address.getGateway(),
                            fbNumber, module);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        // A positive size is kept only when the reply is no longer than requested; otherwise the
        // whole reply is decoded so that the surplus can be cached.
        int actualSize = size;

        // the size can be -1, if all the parameters are to be uploaded
        if (size < 0 || size < buffer.getBufferSize() / 2) {
            actualSize = buffer.getBufferSize() / 2;
        }

        // Example: size 10 with a 64-character reply gives actualSize 32, and all 32 bytes are
        // decoded.
        byte[] buf = buffer.decodeHexDigits(actualSize);

        // offset can be -1; use 0 for the extraction
        if (offset < 0)
            offset = 0;

        // actualSize can only equal size or exceed it here, so this branch means the reply was
        // longer than requested; a size of 0 skips it and returns the whole reply uncached.
        if (size > 0 && actualSize != size)
        {
            // more was returned than asked for: keep it and return only the requested part
            savedData = new CMnetData(address, module, fbNumber, buf);
            if (trace.detail)
                trace.info(new StringBuilder().append("Saving data: (,").append(module).append(",").append(fbNumber).append(":").append("0,").append(buf.length).append(")").toString());
            byte[] newBuf = new byte[size];
            // The slice is taken at the requested offset within the full reply, for example bytes
            // 0 to 9 for offset 0 and size 10.
            System.arraycopy(buf, offset, newBuf, 0, size);
            return new CMnetBuffer(newBuf);
        }
        else
            return new CMnetBuffer(buf);
    }

    /**
     * The payload is hex-encoded after the FB and offset fields. An initial grab is always taken,
     * and like the other downloads it is released only by the end step when writeEnd is true.
     */
    public void downloadSchedules(CMnetAddressBinding address, int module,
                                  int fbNumber, int offset, Buffer buffer,
                                  boolean writeEnd, boolean checkStatus)
            throws CommException
    {
        byte[] data = buffer.getData();
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeHexDigits(0, 1);
        packet.encodeASCII("S");
        packet.encodeBase60(fbNumber);
        packet.encodeHexDigits(offset, 4);
        packet.encodeHexDigits(data);
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        sendDownloadCommandHelper(address, packet, module, true);

        if (writeEnd)
            sendDownloadEndHelper(address, module, checkStatus);
    }

    /**
     * The grab decision comes from the cmnet.download.grabnet property. With its default of false,
     * the first attempt goes out without a grab, and a grab is made before each retry. Otherwise
     * the layout matches downloadSchedules with the "P" letter.
     */
    public void downloadParameters(CMnetAddressBinding address, int module,
                                   int fbNumber, int offset, Buffer buffer,
                                   boolean writeEnd, boolean checkStatus)
            throws CommException
    {

        byte[] data = buffer.getData();
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeHexDigits(0, 1);
        packet.encodeASCII("P");
        packet.encodeBase60(fbNumber);
        packet.encodeHexDigits(offset, 4);
        packet.encodeHexDigits(data);
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        boolean doGrabForDownload  = CJProduct.getBooleanProperty("cmnet.download.grabnet", false);
        sendDownloadCommandHelper(address, packet, module, doGrabForDownload);

        if (writeEnd)
            sendDownloadEndHelper(address, module, checkStatus);
    }

    /**
     * The net is grabbed and released around the request. A NAK is not checked, so the returned
     * buffer may be the unprocessed NAK reply.
     */
    public Buffer getModuleStatus(CMnetAddressBinding address, int module)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeHexDigits(0, 1);
        packet.encodeASCII("HD");
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        return sendCommandHelper(address, module, packet).getBuffer();
    }

    /**
     * A gateway command, so it is refused in access-port mode; old selects the "5" form instead of
     * the "0" form.
     */
    public Buffer whoAreYou(CMnetAddressBinding address, boolean old)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        if (old) {
            packet.encodeASCII("5");
        } else {
            packet.encodeASCII("0");
        }
        packet.encodeCloseCommand();

        if (trace.verbose)
            trace.info("Packet to send: " + packet.toString());

        // a gateway that does not know the form answers with a NAK, a failure like no answer
        CMnetPacket resultPacket = sendCommandHelper(address, 1, packet);
        if (resultPacket.wasCommandNotAcknowledged())
            throw new CMnetException(CMnetException.ERROR_NO_MORE_DATA, address.getSite(), address.getGateway(), 15, 1);
        return resultPacket.getBuffer();
    }

    /**
     * The station name is taken from this helper's station number. This is a gateway command with
     * no NAK check, so the raw reply buffer is returned either way.
     */
    public Buffer clearAlarmBuffer(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws" + station);
        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("B");
        packet.encodeCloseCommand();

        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * Same framing as clearAlarmBuffer with the "6" letter; the caller has to read the answer from
     * the returned buffer.
     */
    public Buffer doYouHaveAlarms(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws" + station);
        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("6");
        packet.encodeCloseCommand();

        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * Unlike the two alarm commands above, the reply is hex-prepared and no simple-ack type is
     * set.
     */
    public Buffer getAlarms(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws" + station);
        packet.setModuleCommand(false);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("3");
        packet.encodeCloseCommand();

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * The trend commands use the fixed station name "ws99" instead of this helper's station
     * number.
     */
    public Buffer clearTrendBuffer(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws99");
        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("TB");
        packet.encodeCloseCommand();

        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * Same framing as clearTrendBuffer with "T6"; no NAK check is made.
     */
    public Buffer doYouHaveTrends(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws99");
        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("T6");
        packet.encodeCloseCommand();

        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * A hex-prepared reply for "T3", returned without decodeHexDigits and without a NAK check.
     */
    public Buffer getTrends(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws99");
        packet.setModuleCommand(false);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("T3");
        packet.encodeCloseCommand();

        return sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * Builds either a short or a long trend request. For FB 14 with exp -1, the fields are module,
     * "E", "WRT" and channel. For any other pair, the fields are module, "F", "WRT", channel, exp
     * and FB, each with width 2. The whole reply is hex-decoded; no verbose packet trace is
     * written here.
     */
    public Buffer getModuleTrend(CMnetAddressBinding address, int module, int fb, int exp, int channel)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        // "E" for FB 14 without an expander, "F" otherwise
        if (fb == 14 && exp == -1)
            packet.encodeASCII("E");
        else
            packet.encodeASCII("F");
        packet.encodeASCII("WRT");
        packet.encodeHexDigits(channel,2);
        // This condition is the exact complement of the one that chose "E", so the extra fields
        // appear only with "F".
        if(fb != 14 || exp != -1)
        {
            // the "F" form also carries the expander and FB number
            packet.encodeHexDigits(exp, 2);
            packet.encodeHexDigits(fb, 2);
        }

        packet.encodeCloseCommand();

        // A NAK reply is reported before anything is decoded.
        CMnetPacket resultPacket = sendCommandHelper(address, module, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            fb, module);
        }
        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        // The reply is decoded in full, two characters per byte.
        byte[] buf = buffer.decodeHexDigits(buffer.getBufferSize() / 2);
        return new CMnetBuffer(buf);
    }

    /**
     * The layout is module, FB in base 60 and "N"; the whole reply is decoded, and a NAK is
     * reported with the no-more-data code, not NAK.
     */
    public Buffer getOldModuleTrend(CMnetAddressBinding address, int module, int fb)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeBase60(fb);
        packet.encodeASCII("N");
        packet.encodeCloseCommand();

        CMnetPacket resultPacket = sendCommandHelper(address, module, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            fb, module);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        byte[] buf = buffer.decodeHexDigits(buffer.getBufferSize() / 2);
        return new CMnetBuffer(buf);
    }

    /**
     * Like sendTimeSync, this is a module command sent unconfirmed between a grab and a release,
     * so success means only that the grab and release were acknowledged.
     */
    public void zapModule(CMnetAddressBinding address, int module)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(true);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeASCII("0Z");
        packet.encodeCloseCommand();;

        // have to do the grabnet, but no return packet
        sendCommandHelper(address, module, packet, true, true);
    }

    /**
     * accessPort is cleared first so that echoOff, a gateway command, is not rejected by
     * sendCommandHelper. The data link's direct-network mode is also switched off while probing.
     * If the link test fails, echo off is tried; if it throws, a direct network is assumed, while
     * a NAK from it leaves the result false. A positive result clears the dead list and turns on
     * access-port and direct-network mode. Any other data-link type throws CJRuntimeException,
     * with accessPort already left false.
     */
    public boolean usingDirectNetwork(CMnetAddressBinding address)
            throws CommException
    {
        accessPort = false;

        CMnetDataLink dl = myProtocol.getDataLink();
        if (dl instanceof CMnetDataLinkSerial) {
            CMnetDataLinkSerial dls = (CMnetDataLinkSerial) dl;
            dls.setDNMode(false);

            boolean result = dls.testForDirectNetwork();
            if (!result) {
                // do an echo off
                try {
                    echoOff(address);
                } catch (CommException e) {
                    result = true;
                }
            }

            if (result) {
                // Entries recorded before the switch, such as the echo-off failure just caught,
                // would otherwise block devices for up to deadTimeout.
                clearAllDead();

                accessPort = true;

                dls.setDNMode(true);
            } else {
                accessPort = false;

                dls.setDNMode(false);
            }

            return result;
        } else {
            throw new CJRuntimeException("Invalid use of method.  " +
                    "Datalink must be CMnetDataLinkSerial");
        }
    }

    /**
     * Gateway 0 is encoded directly instead of the address's gateway. The result is true only on
     * an ACK and false on a NAK. A CommException is rethrown after sendCommandHelper has recorded
     * the gateway, with module 0, in the dead list.
     */
    public boolean echoOff(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);
        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

        packet.encodeOpenCommand();
        packet.encodeGateway(0);
        packet.encodeASCII("9");
        packet.encodeCloseCommand();

        try
        {
            boolean result = false;
            CMnetPacket response = sendCommandHelper(address, 1, packet, false, false);
            if(response.wasCommandAcknowledged())
                result = true;

            return (result);
        }
        catch (CommException e)
        {
            throw e;
        }
    }

    /**
     * This reply and the two FB variants below are neither hex-prepared nor NAK-checked; the
     * buffer is cast to CMnetBuffer and returned.
     */
    public Buffer getColorAndPrime(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("4");
        packet.encodeCloseCommand();

        return (CMnetBuffer)sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * The layout is gateway, "E", module with width 2 and FB in base 60.
     */
    public Buffer getColorForFb(CMnetAddressBinding address, int module, int fb)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("E");
        packet.encodeHexDigits(module, 2);
        packet.encodeBase60(fb);
        packet.encodeCloseCommand();

        return (CMnetBuffer)sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * The same as getColorForFb with the "F" letter.
     */
    public Buffer getPrimeForFb(CMnetAddressBinding address, int module, int fb)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setModuleCommand(false);
        packet.setHexReturn(false);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("F");
        packet.encodeHexDigits(module, 2);
        packet.encodeBase60(fb);
        packet.encodeCloseCommand();

        return (CMnetBuffer)sendCommandHelper(address, 1, packet).getBuffer();
    }

    /**
     * Hex-prepared and fully decoded. The reported duration uses whole seconds by integer
     * division, so a 1999 ms round trip logs as 1 second, and sTime stays 0 unless general tracing
     * is on.
     */
    public Buffer getQueryAlarms(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws" + station);
        packet.setModuleCommand(false);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("Q");
        packet.encodeCloseCommand();

        long sTime = 0L;
        if (trace.general) {
            sTime = System.currentTimeMillis();
            trace.info("Sending DoYouHaveAlarms query: " + packet.toString());
        }
        CMnetPacket resultPacket = sendCommandHelper(address, 1, packet);

        if (trace.general) {
            long eTime = System.currentTimeMillis();
            trace.info("Received response for DoYouHaveAlarms query: " + resultPacket + " after " + ((eTime -sTime) / 1000L) + " seconds");
        }

        if (resultPacket.wasCommandNotAcknowledged()) {
            // report the failure as FB 15
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            15, 1);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        byte[] buf = buffer.decodeHexDigits(buffer.getBufferSize() / 2);
        return new CMnetBuffer(buf);
    }

    /**
     * The trend counterpart of getQueryAlarms, using the fixed "ws99" station name and "TQ",
     * without the timing trace.
     */
    public Buffer getQueryTrends(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();

        packet.setStationName("ws99");
        packet.setModuleCommand(false);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeGateway(address.getGateway());
        packet.encodeASCII("TQ");
        packet.encodeCloseCommand();

        CMnetPacket resultPacket = sendCommandHelper(address, 1, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            // report the failure as FB 15
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            15, 1);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        byte[] buf = buffer.decodeHexDigits(buffer.getBufferSize() / 2);
        return new CMnetBuffer(buf);
    }

    /**
     * The timeout is written into the command with width 2; it does not change how long this side
     * waits. The offset is not sent at all: when the reply is longer than size, the slice
     * offset..offset+size is cut from it here. For example, with size 10, offset 20 and a 32-byte
     * reply, bytes 20 to 29 are returned. With offset 30 instead, 32 < 40, and the request is
     * rejected.
     */
    public Buffer getOSpace(CMnetAddressBinding address, int module, int fb,
                            int offset, int size, int timeout)
            throws CommException
    {
        CMnetPacket packet = new CMnetPacket();
        packet.setFileSize(size);

        packet.setModuleCommand(true);
        packet.setHexReturn(true);

        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeBase60(fb);
        packet.encodeASCII("O");
        packet.encodeHexDigits(timeout, 2);
        packet.encodeCloseCommand();

        CMnetPacket resultPacket = sendCommandHelper(address, module, packet);
        if (resultPacket.wasCommandNotAcknowledged()) {
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            fb, module);
        }

        CMnetBuffer buffer = (CMnetBuffer)resultPacket.getBuffer();
        int actualSize = size;

        // the size can be -1, if everything is to be uploaded
        if (size < 0 || size < buffer.getBufferSize() / 2) {
            actualSize = buffer.getBufferSize() / 2;
        }

        byte[] buf = buffer.decodeHexDigits(actualSize);

        // a single FF byte signals an error
        if (buf.length == 1 && buf[0] == (byte)0xFF) {
            throw new CMnetException(
                    CMnetException.ERROR_NO_MORE_DATA,
                            address.getSite(), address.getGateway(),
                            fb, module);
        }
        else if (size > 0 && actualSize != size)
        {
            if(trace.general)
                trace.info("Returning a portion of OSpace: received " + actualSize
                    + " bytes. "
                    + "Requested " + size + " bytes from offset " + offset
                    + ", for module=" + module + " FB=" + fb);
            // Make sure the size, offset check is correct
            if (actualSize < size + offset) {
                if (trace.on)
                    trace.error("Buffer returned does not contain data requested. "
                        + "Returned buffer has " + buf.length + " bytes.  "
                        + "Requested offset=" + offset + " size=" + size);
                throw new CMnetException(
                        CMnetException.ERROR_NO_MORE_DATA,
                                address.getSite(), address.getGateway(),
                                fb, module);
            }

            byte[] newBuf = new byte[size];
            System.arraycopy(buf, offset, newBuf, 0, size);

            return new CMnetBuffer(newBuf);
        }

        // Reached when size is not positive or the reply holds exactly size bytes.
        return new CMnetBuffer(buf);
    }

    // ----------------
    // Private methods
    // ----------------

    private CMnetPacket createEndOfDownload(CMnetAddressBinding address, int module)
            throws CommException
    {
        // Sent straight to sendWithRetryToApplayer, not through sendCommandHelper, so it fills in
        // the addresses and gateway itself and gets no grab, release or dead-list handling.
        CMnetPacket packet = new CMnetPacket();

        packet.setSourceAddress(myProtocol.getDataLink().getAddress());
        packet.setDestinationAddress(address.getAddress());
        packet.setDLDestinationAddress(address.getAddress());

        packet.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);
        packet.setGateway(address.getGateway());
        packet.setModuleCommand(true);
        packet.setHexReturn(false);


        packet.encodeOpenCommand();             // CA 1
        packet.encodeHexDigits(module, 2);      // CA 2-3
        packet.encodeHexDigits(0, 1);           // CA 4
        packet.encodeASCII("E");
        packet.encodeCloseCommand();

        return packet;
    }

    /**
     * Used by grab, release and the end-of-download packet, none of which may grab again on retry.
     */
    private CMnetPacket sendWithRetryToApplayer(CMnetPacket p)
            throws CommException
    {
        return sendWithRetryToApplayer(p, false);
    }

    /**
     * Sends up to the protocol's retry count, moving on only when the application layer returns
     * null. With doGrabOnRetry and 3 retries, the order is send, grab then send, grab then send.
     * If the retry count is 0 or less, nothing is sent and CommNoResponseException is thrown at
     * once. A NAK is returned untouched; only an acknowledged answer gets the request copied in
     * and its buffer prepared.
     */
    private CMnetPacket sendWithRetryToApplayer(CMnetPacket p, boolean doGrabOnRetry)
            throws CommException
    {
        CMnetPacket answer = null;
        int retries = myProtocol.getRetries().getValue();

        for (int i = 0; i < retries; i++) {
            if (doGrabOnRetry && i > 0) {
                if (trace.detail)
                    trace.info("Doing GrabNet before retry(" + i + ")");

                // The grab targets the packet's own destination and gateway, which the callers set
                // before calling.
                doGrabNet(p.getDestinationAddress(), p.getGateway());
            }

            if (trace.detail)
                trace.info("Sending Command(" + i + "): " + p.toString());

            // send a fresh clone on every attempt
            answer = (CMnetPacket) myProtocol.getAppLayer().
                    sendConfirmed((CMnetPacket) p.clone());

            if (answer != null)
                break;

            // Only attempts that get no answer are counted as retries in the statistics.
            myProtocol.getStatGroup().updateRetries();
        }

        if (answer == null) {
            throw new CommNoResponseException("No response in " + retries +
                    " attempts at " + myProtocol.getTimeout().getValue() + " millis. --- Adjust <" +
                    myProtocol.getTimeout() + "> tuning parameter to " +
                    "wait longer. --- ");
        }

        // The early return skips prepareBufferForProcessing, so callers that test for a NAK see
        // the raw reply.
        if (answer.wasCommandNotAcknowledged())
            return answer;

        if (trace.verbose)
        {
            trace.info("Request=" + p.getRequest());
            trace.info("Answer=" + new String(answer.getBuffer().getData()));
        }

        answer.setRequest(p.getRequest());
        // Both values come from the original request, not the clone that was sent; for example, a
        // hex request with file size 5000 prepares the answer accordingly.
        answer.prepareBufferForProcessing(p.isHexReturn(), p.getFileSize());
        return answer;
    }

    /**
     * Unlike sendCommandHelper, this neither releases the net nor records failures in the dead
     * list. The grab stays held for sendDownloadEndHelper to release. When no initial grab is
     * taken, sendWithRetryToApplayer grabs before each retry.
     */
    private void sendDownloadCommandHelper(CMnetAddressBinding address,
                                           CMnetPacket packet,
                                           int module,
                                           boolean doGrab)
            throws CommException
    {
        packet.setSourceAddress(myProtocol.getDataLink().getAddress());
        packet.setDestinationAddress(address.getAddress());
        packet.setDLDestinationAddress(address.getAddress());
        packet.setGateway(address.getGateway());

        if (doGrab)
            doGrabNet(address);

        // without an initial grabnet, grab before each retry
        packet = sendWithRetryToApplayer(packet, !doGrab);

        // if the command was not acknowledged, then throw an exception
        if (packet.wasCommandNotAcknowledged()) {
            // FB -1 is used because download commands report no single FB.
            throw new CMnetException(
                    CMnetException.NAK,
                            address.getSite(), address.getGateway(),
                            -1, module);
        }
    }

    /**
     * Completes a download. The end-of-download packet goes out without a grab, since the
     * download's grab is still held, and its reply is not inspected, so a NAK to it does not
     * throw. Status is then read back without a grab if checkStatus is set, and the net is
     * released last. The method returns null when checkStatus is false, and if an earlier step
     * throws, the release is skipped.
     */
    public Buffer sendDownloadEndHelper(CMnetAddressBinding address,
                                        int module,
                                        boolean checkStatus)
            throws CommException
    {
        Buffer buffer = null;
        CMnetPacket newPacket = createEndOfDownload(address, module);

        //do send... no grabnet
        sendWithRetryToApplayer(newPacket);

        if (checkStatus)
            buffer = uploadReportStatus(address, module, false);

        doReleaseNet(address);
        return buffer;
    }

    /**
     * The common form: grab and release around the command, and wait for an answer.
     */
    private CMnetPacket sendCommandHelper(CMnetAddressBinding address,
                                          int module,
                                          CMnetPacket packet)
            throws CommException
    {
        return sendCommandHelper(address, module, packet, true, false);
    }

    /**
     * Central send path. Module commands with doGrab are bracketed by grab and release; gateway
     * commands are never bracketed. With noResponseExpected the packet is sent once unconfirmed
     * and null is returned. Any CommException from the grab, the send or the final release records
     * the device in the dead list and is rethrown. A release failure after a successful send
     * therefore also discards the answer.
     */
    private CMnetPacket sendCommandHelper(CMnetAddressBinding address,
                                          int module,
                                          CMnetPacket packet,
                                          boolean doGrab,
                                          boolean noResponseExpected)
            throws CommException
    {
        boolean moduleCommand = packet.isModuleCommand();

        packet.setSourceAddress(myProtocol.getDataLink().getAddress());
        packet.setDestinationAddress(address.getAddress());
        packet.setDLDestinationAddress(address.getAddress());
        packet.setGateway(address.getGateway());

        CMnetPacket newPacket = null;

        // This check runs before the try block, so the rejection is never recorded in the dead
        // list.
        if (accessPort && !moduleCommand)
            throw new CMnetException("Can not use gateway commands if connected via access port.",
                    CMnetException.ERROR_CMNET);

        try
        {
            if ((moduleCommand) && (doGrab))
                doGrabNet(address);

            try {
                // send the packet
                if (noResponseExpected)
                    myProtocol.getAppLayer().sendUnconfirmed(packet);
                else
                    newPacket = sendWithRetryToApplayer(packet);
            }
            catch (CommException e)
            {
                // doesn't matter if a release net fails, just let the original
                // exception fly
                if ((moduleCommand) && (doGrab))
                {
                    try
                    {
                        doReleaseNet(address);
                    }
                    catch (Exception e1)
                    {
                        // do nothing
                    }
                }

                // The send's own exception goes on to the outer catch, which records the device.
                throw e;
            }

            if ((moduleCommand) && (doGrab))
                doReleaseNet(address);

            // The value is null when noResponseExpected was set.
            return newPacket;
        }
        catch (CommException e)
        {
            // only add this to the dead list if there is a list
            if (deadList != null)
            {
                // mark the module as dead
                if (moduleCommand)
                    deadList.putDevice(makeDevId(address.getSite(), address.getGateway(),
                            module), deadTimeout, e);
                else
                    deadList.putDevice(makeDevId(address.getSite(), address.getGateway(),
                            0), deadTimeout, e);
            }

            CommEnvironment.writeCMnetDebugError("Command failed: " + address + " module: " + module + " ", e);
            throw e;
        }
    }

    /**
     * Public entry that unpacks the binding's address and gateway.
     */
    public void doGrabNet(CMnetAddressBinding address)
            throws CommException
    {
        doGrabNet(address.getAddress(), address.getGateway());
    }

    /**
     * Outside access-port mode, sends gateway command "1" and repeats it after half-second pauses
     * until it is acknowledged or the NACK timeout has elapsed. Each try retries internally, and a
     * missing answer ends the loop with CommNoResponseException. With a 2000 ms NACK timeout,
     * about four NAKed tries are made before GRABNET_FAILED. In access-port mode, the packet
     * carries only addresses and is handed to the serial data link; other link types do nothing.
     */
    public void doGrabNet(CMnetAddress address, int gateway)
            throws CommException
    {
        CMnetPacket sendPacket = new CMnetPacket();

        sendPacket.setSourceAddress(myProtocol.getDataLink().getAddress());
        sendPacket.setDestinationAddress(address);
        sendPacket.setDLDestinationAddress(address);
        sendPacket.setGateway(gateway);

        if (!accessPort)
        {
            sendPacket.setModuleCommand(false);
            sendPacket.encodeOpenCommand();
            sendPacket.encodeGateway(gateway);
            sendPacket.encodeASCII("1");
            sendPacket.encodeCloseCommand();
            sendPacket.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);

            // go into a waiting loop
            int timeout = myProtocol.getNackTimeout().getValue();

            CMnetPacket receivePacket = null;
            CommTimer t = new CommTimer();
            while (t.elapsed() < timeout) {
                receivePacket = sendWithRetryToApplayer(sendPacket);

                if (receivePacket.wasCommandAcknowledged())
                {
                    // we got the grab net
                    break;
                }

                // sleep 1/2 a second
                if (trace.verbose)
                    trace.info("Grabnet returned with a nack. " +
                            "Will try again after waiting 1/2 second.");

                try {
                    // An interrupt is swallowed and the loop keeps going until the timeout.
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {}
            }

            if (!receivePacket.wasCommandAcknowledged())
            {
                // could not get ahold of the gateway
                if (trace.general)
                    trace.info("Grabnet failed after waiting " + timeout + " try adjusting <" + myProtocol.getNackTimeout() + ">");
                throw new CMnetException(CMnetException.GRABNET_FAILED);
            }
        }
        else
        {
            CMnetDataLink dl = myProtocol.getDataLink();
            if (dl instanceof CMnetDataLinkSerial) {
                CMnetDataLinkSerial dls = (CMnetDataLinkSerial) dl;
                dls.sendNDGrabNet(
                        sendPacket, myProtocol.getRetries().getValue());
            }
        }
    }


    /**
     * The mirror of doGrabNet. In access-port mode the serial data link performs the release;
     * otherwise command "2" is sent once through the retry loop, without waiting on NAKs. A NAK
     * throws RELEASENET_FAILED.
     */
    private void doReleaseNet(CMnetAddressBinding address)
            throws CommException
    {
        CMnetPacket sendPacket = new CMnetPacket();

        sendPacket.setSourceAddress(myProtocol.getDataLink().getAddress());
        sendPacket.setDestinationAddress(address.getAddress());
        sendPacket.setDLDestinationAddress(address.getAddress());
        sendPacket.setGateway(address.getGateway());
        sendPacket.setModuleCommand(false);

        if (accessPort)
        {
            CMnetDataLink dl = myProtocol.getDataLink();
            if (dl instanceof CMnetDataLinkSerial) {
                CMnetDataLinkSerial dls = (CMnetDataLinkSerial) dl;
                dls.sendNDReleaseNet(
                        sendPacket, myProtocol.getRetries().getValue());
            }
        }
        else
        {
            sendPacket.encodeOpenCommand();
            sendPacket.encodeGateway(address.getGateway());
            sendPacket.encodeASCII("2");
            sendPacket.encodeCloseCommand();

            sendPacket.setCMnetPacketType(CMnetPacket.PACKET_TYPE_SIMPLE_ACK);
            CMnetPacket receivePacket = null;
            receivePacket = sendWithRetryToApplayer(sendPacket);

            if (!receivePacket.wasCommandAcknowledged())
                throw new CMnetException(CMnetException.RELEASENET_FAILED);
        }
    }

    //----------------
    // Static methods
    //----------------

    // device ids used with the DeviceObjectList
    public static int makeDevId(int site, int gateway, int module)
    {
        // Addition binds tighter than the bitwise OR, so the decimal-packed sum is computed first
        // and then OR'ed with the constant. For site 1, gateway 2 and module 3 the sum is 10203.
        // Gateway and module each take two decimal digits, so values of 100 or more spill into the
        // next field.
        return 0x10400000 | (site * 10000) + (gateway * 100) + module;
    }

    /**
     * Sweeps expired entries at most once per deadTimeout before looking up. With deadTimeout
     * 30000 and a sweep at 100000 ms, a lookup at 125000 does not sweep, while one at 130001 does.
     * The method returns null after close.
     */
    public DeviceObjectList.Data findInTheDeadList(int deviceId)
    {
        if (deadList != null)
        {
            // check to see if I should clear the dead list before this search
            if (lastTimeClearedDeadList + deadTimeout < CJIO.currentTimeMillis())
            {
                deadList.clearExpired();
                lastTimeClearedDeadList = CJIO.currentTimeMillis();
            }

            return deadList.findDevice(deviceId);
        }

        return null;
    }

    /**
     * Called by usingDirectNetwork when the direct network is detected; after close it does
     * nothing.
     */
    public void clearAllDead()
    {
        if (deadList != null)
            deadList.clear();
    }

    /**
     * Exposes the list object that the DeviceObjectList returns, or null after close.
     */
    public List enumAllDead()
    {
        if (deadList != null)
            return deadList.getDeviceObjectList();

        return null;
    }

    /**
     * The cached full reply from uploadParameters for one address, module and FB. The array is
     * cloned on construction, so later changes to the caller's buffer do not change the cache.
     */
    private class CMnetData {
        private byte[] data;
        private int module;
        private int fb;
        private CMnetAddressBinding addr;

        CMnetData(CMnetAddressBinding addr, int module, int fb, byte[] data) {
            this.addr = addr;
            this.module = module;
            this.fb = fb;
            this.data = data.clone();
        }

        /**
         * Matches only a non-negative range that lies fully inside the cached bytes, so requests
         * with offset or size -1 always go to the device. With 32 cached bytes, offset 30 and size
         * 2 match, while offset 30 and size 3 do not. Offset 32 never matches, even with size 0.
         */
        public boolean isSame(CMnetAddressBinding addr,
                              int module, int fb, int offset, int size)
        {
            // do I have sufficient information to decide?
            if (this.addr.equals(addr) &&
                    this.module == module &&
                    this.fb == fb &&
                    offset >= 0 && size >= 0 &&
                    offset < data.length &&
                    offset + size <= data.length) {
                // I have what is being asked for
                return true;
            }

            return false;
        }

        /**
         * Returns the internal array itself; uploadParameters copies the requested range out of
         * it.
         */
        public byte[] getData() {
            return data;
        }
    }
}
