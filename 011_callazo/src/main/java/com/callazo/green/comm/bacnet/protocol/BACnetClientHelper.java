package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * This class forms BACNet API request packets and processes their responses.
 */
public class BACnetClientHelper
  {

    private static final CJTrace trace = new CJTrace(BACnetClientHelper.class);

    Map routerNetworkCache = null;

    /**
     * Holds a list of failed devices/objects.
     * (if a communication failure) or
     * (unsupported PICS options)
     */
    private DeviceObjectList deadList;
    private BACnetDevice myDevice;
    private String startupResult = "";
    private int myNetwork = 0;
    private int timeout;
    private long lastTimeClearedDeadList;
    public static final int MAX_SEGMENTS_ALLOWED =
            CJProduct.getIntProperty("bacnet.max_segments.size", 255);
    private BACnetProtocol myProtocol;

    /**
     * The protocol must already be running. The device and network number are taken from it once,
     * at construction.
     */
    public BACnetClientHelper(BACnetProtocol protocol)
      {
        timeout = CJProduct.getIntProperty("deadlist.timeout", 30000);
        lastTimeClearedDeadList = 0;
        deadList = null;
        myDevice = null;
        myNetwork = 0;
        // Checked before any field is taken from the protocol, so a stopped protocol gives no
        // half-built helper.
        if (!protocol.isRunning())
          {
            throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
          }

        myProtocol = protocol;
        myDevice = protocol.getDevice();
        myNetwork = protocol.getNetworkNumber();
        deadList = new DeviceObjectList();

        if (protocol.getSendIAM())
          {
            sendIAmBroadcast(myDevice.getInstance());
          }
      }

    /**
     * After close the dead list is null. Dead-list checks then pass and failures are no longer
     * recorded.
     */
    public void close()
      {
        if (deadList != null)
          {
            deadList.clear();
            deadList = null;
          }
      }

    public BACnetDevice getDevice()
      {
        return myDevice;
      }


    public String getStartupResult()
      {
        return startupResult;
      }

    public Buffer readRange(int devid, int objid, int propid, int index)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readRange: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        // The readRange methods all share this shape: the start helper writes the object, property
        // and optional index. Any range spec comes after them under its own tag: 3 by position, 4
        // by time, 5 time range, 6 by sequence, 7 by time (new). The end helper sends the request
        // and skips the echoed object and property tags.
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p = readRangeHelperEnd(p);
        // The reply echoes the array index under tag 2 only when one was sent, so it is skipped
        // only in that case.
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readRangeByPosition(int devid, int objid, int propid, int index, int referenceIndex, int Count)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readRangeByPosition: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(3);
        p.encodeUnsigned(-1, referenceIndex);
        p.encodeInteger(-1, Count);
        p.encodeClose(3);
        p = readRangeHelperEnd(p);
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readRangeByTime(int devid, int objid, int propid, int index, CJTimeStamp referenceDateTime, int count) throws CommException
      {

        if (trace.detail)
          {
            trace.info("readRangeByTime: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(4);
        p.encodeDateTime(-1, referenceDateTime);
        p.encodeInteger(-1, count);
        p.encodeClose(4);
        p = readRangeHelperEnd(p);
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readRangeTimeRange(int devid, int objid, int propid, int index, CJTimeStamp beginningDateTime, CJTimeStamp endingDateTime)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readRangeTimeRange: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }

        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(5);
        p.encodeDateTime(-1, beginningDateTime);
        p.encodeDateTime(-1, endingDateTime);
        p.encodeClose(5);
        p = readRangeHelperEnd(p);
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readRangeBySequence(int devid, int objid, int propid, int index, int refIndex, int count)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readRangeBySequence: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(6);
        p.encodeUnsigned(-1, refIndex);
        p.encodeInteger(-1, count);
        p.encodeClose(6);
        p = readRangeHelperEnd(p);
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readRangeByTimeNew(int devid, int objid, int propid, int index, CJTimeStamp refDateTime, int count)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readRangeByTimeNew: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(7);
        p.encodeDateTime(-1, refDateTime);
        p.encodeInteger(-1, count);
        p.encodeClose(7);
        p = readRangeHelperEnd(p);
        if (index != -1)
          {
            // handle the index: we can only return 1 element of an array.
            p.skipContext(2);
          }
        return p.getBuffer();
      }

    public Buffer readAtomicStreamFile(int devid, int objid, int startPosition, int requestCount)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " startPosition=[" + startPosition + "] " +
                    "requestCount=[" + requestCount + "]");
          }

        BACnetPacket p = AtomicReadFileHelper(devid, objid, 1, startPosition, requestCount);
        return p.getBuffer();

      }

    public Buffer readAtomicRecordFile(int devid, int objid, int startPosition, int requestCount)
            throws CommException
      {
        if (trace.detail)
          trace.info("readAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));

        BACnetPacket p = AtomicReadFileHelper(devid, objid, 0, startPosition, requestCount);
        return p.getBuffer();
      }

    public Buffer readProperty(int devid, int objid, int propid, int index)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("readProperty: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = readPropertyHelper(devid, objid, propid, index);
        return p.getBuffer();
      }

    public int writeAtomicStreamFile(int devid, int objid, int fileStart, Buffer buffer)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("writeAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " at " + fileStart);
          }
        // Method 1 is a stream write, and the returned value is the start position from the
        // reply's first item.
        BACnetPacket p = writeAtomicFileHelperStart(devid, objid, 1, fileStart, 0);

        // write the buffer as an octet string.
        p.encodeOctetString(-1, buffer.getData(), buffer.getBufferSize());

        p = writeAtomicFileHelperEnd(p, 1);

        // get the actual position in the file from the response.
        int fileStartPosition = p.decodeInteger(0);
        return fileStartPosition;
      }

    public int writeAtomicRecordFile(int devid, int objid, int fileStart, int recordCount, Object buffer) throws CommException
      {
        if (trace.detail)
          {
            trace.info("writeAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid));
          }
        BACnetPacket p = writeAtomicFileHelperStart(devid, objid, 0, fileStart, recordCount);

        // Assumes that the item passed in has been encoded previously
        p.putBuffer((Buffer) buffer);

        p = writeAtomicFileHelperEnd(p, 0);

        // get the actual position in the file from the response.
        int fileStartRecord = p.decodeInteger(1);
        return fileStartRecord;
      }

    public void writeProperty(int devid, int objid, int propid, int index,
                              int priority, Object value)
            throws CommException
      {
        if (trace.detail)
          {
            trace.info("writeProperty: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid) + " property: " + propid);
          }
        BACnetPacket p = writePropertyHelperStart(devid, objid, propid, index);

        // A null value writes an empty value between the open and close of tag 3.
        if (value != null)
          p.putBuffer((Buffer) value);

        writePropertyHelperEnd(p, priority);
      }

    /**
     * Sends an ACK-ALARM packet.
     */
    public void acknowledgeAlarm(int devid, int objid, int processId, int state, CJTimeStamp timeStamp, String source, CJTimeStamp timeOfAck, byte encoding) throws CommException
      {
        // AcknowledgeAlarm-Request ::= SEQUENCE {
        //      acknowledgingProcessIdentifier   [0] Unsigned32,
        //      eventObjectIdentifier            [1] BACnetObjectIdentifier,
        //      eventStateAcknowledged           [2] BACnetEventState,
        //      timeStamp                        [3] BACnetTimeStamp,
        //      acknowledgmentSource             [4] CharacterString,
        //      timeOfAcknowledgment             [5] BACnetTimeStamp
        // }
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(0);    // acknowledgeAlarm
        p.encodeUnsigned(0, processId);
        p.encodeObjectId(1, objid);
        p.encodeEnumerated(2, state);
        p.encodeOpen(3);
        p.encodeDateTime(2, timeStamp);
        p.encodeClose(3);
        p.encodeCharacterString(4, source, encoding);
        p.encodeOpen(5);
        p.encodeDateTime(2, timeOfAck);
        p.encodeClose(5);
        confirmedRequestHelper(p);
      }


    public boolean reinitializeDevice(int devid, int state, String password) throws CommException
      {
        if (trace.detail)
          {
            trace.info("reinitializeDevice: " + BACnetDebug.tsObjid(devid));
          }
        reinitializeDeviceHelper(devid, state, password);
        return true;
      }


    /**
     * Sends a PRIVATE-TRANSFER requests with the given 'buffer' as data.
     */
    public Buffer confirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf, boolean confirmed) throws CommException
      {
        if (trace.detail)
          {
            trace.info("privateTransfer: " + BACnetDebug.tsObjid(devid) + " " + "serviceNumber: " + serviceNumber);
          }

        int vendorID = myDevice.getVendorIdentifier();
        BACnetPacket p = new BACnetPacket(devid, devid);
        //if device instance NOT exists, send broadcast.
        if (BACnet.getObjidInstance(devid) == -1 && !confirmed)
          {
            p.setDestinationAddress(new BACnetAddress(0xFFFF, null));
          }
        else
          {
            setPacketAddressing(p, devid);
          }
        if (confirmed)
          {
            p.setServiceChoice(18);    // confirmedPrivateTransfer
          }
        else
          {
            p.setServiceChoice(4);     // unconfirmedPrivateTransfer
          }

        //set vendor ID for this device
        p.encodeUnsigned(0, vendorID);
        p.encodeUnsigned(1, serviceNumber);
        p.encodeOpen(2);
        p.putBuffer(buf);
        p.encodeClose(2);

        if (confirmed)
          {
            BACnetPacket returnP = null;
            // A registered consumer can opt out of the dead list, so one failing transfer does not
            // disable the whole device for it.
            IPTServiceConsumer ptsc = myDevice.findConsumer(serviceNumber);
            if (ptsc != null && !ptsc.useDeadList())
              {
                returnP = confirmedRequestHelper(p, false); // Don't use dead list on this object.
              }
            else
              {
                returnP = confirmedRequestHelper(p, true);  // Use dead list for most objects.
              }
            // The reply must echo our vendor and service number. A mismatch is reported as a
            // reject.
            int returnVendorID = returnP.decodeUnsigned(0);
            if (returnVendorID != vendorID)
              {
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                        "Vendor not recognized for Cache information");
              }

            int returnServiceNum = returnP.decodeUnsigned(1);
            if (returnServiceNum != serviceNumber)
              {
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                        "Service number not what expected");
              }

            // The returned buffer is placed just inside the reply's data block, tag 2.
            returnP.decodeOpen(2); //Open for item list

            return returnP.getBuffer();
          }
        else
          {
            myProtocol.getAppLayer().sendUnconfirmed(p);
            return null;
          }
      }

    /**
     * Sends a CREATE-OBJECT request.
     *
     * @param devid    device ID of the target device
     * @param objid    object ID of the file object
     * @param fileSize size of the file in bytes
     * @param objName  new file's name
     * @return buffer containing the packet's data
     * @throws CommException thrown in case of communication failure
     */
    public Buffer createFileObject(int devid, int objid, int fileSize, String objName, String description, CJTimeStamp fileTime) throws CommException
      {
        if (trace.general)
          {
            trace.info("createFileObject: " + BACnetDebug.tsObjid(objid) + " objName=" +
                    objName + " desc=" + description + " size=" + fileSize);
          }

        //doesn't make sense to call this helper if you don't want to specify an objid
        //with instance number -1
        if (objid == -1)
          {
            objid = BACnet.makeObjid(10, -1);    // "create me a file"
          }

        BACnetPacket p = createObjectStart(devid, objid);

        p.encodeOpen(1);

        // Properties are given as strings and encoded by datatype code: 2 for File_Size, 7 for the
        // names.
        addPropertyValue(p, 42, -1, String.valueOf(fileSize), 2, -1);    // File_Size
        addPropertyValue(p, 77, -1, objName, 7, -1);                     // Object_Name
        if (description != null)
          {
            addPropertyValue(p, 28, -1, description, 7, -1);             // Description
          }
        if (fileTime != null)
          {
            p.encodeUnsigned(0, 71);    // Modification_Date
            p.encodeOpen(2);
            p.encodeDateTime(-1, fileTime);
            p.encodeClose(2);
          }

        p.encodeClose(1);

        p = confirmedRequestHelper(p);
        return p.getBuffer();
      }

    public Buffer createObjectHelper(int devid, int objtype, int objinst, String objname) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, -1);
        setPacketAddressing(p, devid);
        p.setServiceChoice(10);    // createObject

        p.encodeOpen(0);

        // Instance -1 sends only the type (tag 0), so the device picks the instance.
        if (objinst != -1)
          {
            int objid = BACnet.makeObjid(objtype, objinst);
            p.encodeObjectId(1, objid);
          }
        else
          {
            p.encodeEnumerated(0, objtype);
          }

        p.encodeClose(0);

        if (objname != null)        // name optional
          {
            p.encodeOpen(1);

            p.encodeUnsigned(0, 77);    // Object_Name
            p.encodeOpen(2);
            p.encodeCharacterString(-1, objname, (byte) 0);
            p.encodeClose(2);

            p.encodeClose(1);
          }

        p = confirmedRequestHelper(p);
        return p.getBuffer();
      }

    public void deleteObject(int devid, int objid) throws CommException
      {
        if (trace.detail)
          {
            trace.info("deleteObject: " + BACnetDebug.tsObjid(devid) + " " +
                    BACnetDebug.tsObjid(objid));
          }
        deleteObjectHelper(devid, objid);
      }

    public void sendTimeSynchronization(int devid, CJTimeStamp timestamp) throws CommException
      {
        BACnetPacket p = new BACnetPacket();    // new address
        if (devid != -1)
          {
            setPacketAddressing(p, devid);
          }
        else
          {
            p.setDestinationAddress(new BACnetAddress(0xFFFF, null));   // whole world
          }

        sendTimeSynchronizationHelper(p, timestamp);
      }

    public void sendUTCTimeSynchronization(int devid, CJTimeStamp timestamp) throws CommException
      {
        BACnetPacket p = new BACnetPacket();    // new address
        if (devid != -1)
          {
            setPacketAddressing(p, devid);
          }
        else
          {
            p.setDestinationAddress(new BACnetAddress(0xFFFF, null));   // whole world
          }

        sendUTCTimeSynchronizationHelper(p, timestamp);
      }

    public void sendTimeSynchronization(int net, byte[] mac, CJTimeStamp timestamp) throws CommException
      {
        // The local network can be written as 0 or by number. It is folded to 0 so no router
        // lookup is done.
        if (net == myNetwork) net = 0;      // network 0 and myNetwork are considered equivalent
        BACnetPacket p = timeSynchPacketHelper(net, mac);
        sendTimeSynchronizationHelper(p, timestamp);
      }

    public void sendUTCTimeSynchronization(int net, byte[] mac, CJTimeStamp timestamp) throws CommException
      {
        if (net == myNetwork) net = 0;      // network 0 and myNetwork are considered equivalent
        BACnetPacket p = timeSynchPacketHelper(net, mac);
        sendUTCTimeSynchronizationHelper(p, timestamp);
      }

    private BACnetPacket timeSynchPacketHelper(int net, byte[] mac) throws CommException
      {
        BACnetPacket p = new BACnetPacket();    // new address
        {
          p.setDestinationAddress(new BACnetAddress(net, mac));

          // Unlike setPacketAddressing, no device binding is used here. Only a non-local net needs
          // a router.
          if ((net != 0) && (net !=
                  ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()))
            {
              p.setDLDestinationAddress(getRouterAddress(net, -1));
            }
        }

        return p;
      }

    /**
     * WHO-IS (resend)
     */
    public void sendWhoIs(int network, int devidLow, int devidHigh)
      {   // Sends a BACnet "who-is" request packet.
        if (trace.detail)
          {
            trace.info("sendWhoIs(" +
                    BACnet.getObjidInstance(devidLow) + "," +
                    BACnet.getObjidInstance(devidHigh) + ")");
          }
        BACnetPacket p = new BACnetPacket();
        if (network == -1)
          {
            p.setDestinationAddress(new BACnetAddress(0xffff, null));
          }
        else
          {
            p.setDestinationAddress(new BACnetAddress(network, null));
          }
        try
          {
            p.setServiceChoice(8);    // who-is

            // With no low instance the WHO-IS has no range and reaches every device. A missing
            // high instance is widened to 4194303, the largest instance.
            if (BACnet.getObjidInstance(devidLow) != -1)
              {
                p.encodeUnsigned(0, BACnet.getObjidInstance(devidLow));
                if (BACnet.getObjidInstance(devidHigh) == -1)
                  p.encodeUnsigned(1, 4194303);
                else
                  p.encodeUnsigned(1, BACnet.getObjidInstance(devidHigh));
              }
            myProtocol.getAppLayer().sendUnconfirmed(p);
          }
        catch (CommException e)
          {
            // silently ignore error
          }
      }

    public void sendWhoIs(int network, byte[] mac)
      {   // Sends to single device
        // Sends a BACnet "who-is" request packet.
        if (trace.detail)
          {
            trace.info("sendWhoIs(" +
                    network + ":" + mac + ")");
          }
        // Unlike the ranged form, this one needs an explicit network, and no -1 broadcast is
        // allowed.
        assert network>-1;
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(new BACnetAddress(network, mac));
        try
          {
            p.setServiceChoice(8);    // who-is
            myProtocol.getAppLayer().sendUnconfirmed(p);
          }
        catch (CommException e)
          {
            // silently ignore error
          }
      }

    public void sendWhoIsRouter(int network)
      {
        myProtocol.getNetLayer().sendWhoIsRouter(network);
      }

    public List sendGetRouterInformation(BACnetAddress toRouter)
      {
        return myProtocol.getNetLayer().sendInitializeRoutingTable(toRouter);
      }

    public void sendRequestRouterPortInfo(int net)
      {
        myProtocol.getNetLayer().sendRequestRouterPortInfo(net);
      }

    public void testSendWhoHas(int devidLow, int devidHigh, String name)
      {
        this.sendWhoHasByName(devidLow, devidHigh, name);
      }

    public void testSendWhoIs(int devidLow, int devidHigh)
      {
        this.sendWhoIs(-1, devidLow, devidHigh);
      }

    public void testSendPacket(int devid, int objid, Buffer buffer) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);

        p.putBuffer(buffer);

        confirmedRequestHelper(p);

      }

    public void deviceCommandControl(int devid, int objid, int enabled, int timeout, String password) throws CommException
      {
        // DeviceCommunicationControl-Request ::= SEQUENCE {
        //     timeDuration     [0] Unsigned OPTIONAL    --, 0 = disable indefinitely
        //     enableDisable    [1] ENUMERATED,
        //                          enable (0),
        //                          disable (1),
        //                          disable-initiation (2)
        //     password         [2] CharacterString (SIZE (1..20)) OPTIONAL
        // }
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(17);    // deviceCommunicationControl

        // Time Duration is optional.
        //
        if (timeout > 0)
          {
            p.encodeUnsigned(0, timeout);
          }

        // Enabled/Disabled is a required parameter.
        //
        p.encodeEnumerated(1, enabled);

        // An empty password is left out. The password must not be null.
        if (password.length() > 0)
          {
            p.encodeCharacterString(2, password, (byte) 0);
          }

        confirmedRequestHelper(p);
      }

    public void addListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException
      {
        BACnetPacket p = aleHelperStart(devid, objid, propid, index);
        p.putBuffer(buf);
        p.encodeClose(3);
        confirmedRequestHelper(p);
      }

    public void removeListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException
      {
        BACnetPacket p = rleHelperStart(devid, objid, propid, index);
        p.putBuffer(buf);
        p.encodeClose(3);
        confirmedRequestHelper(p);
      }

    /**
     * Helper Function used for calculating the property size
     */
    private int calculateWPMRequestSize(BACnetObjectPropertyContainer opc)
      {
        // A fixed estimate per container: 5 octets for the object id, 1 for the property, 2 for
        // the tags, plus the encoded property values.
        int encodedSize = 6;   //MAX size ObjID plus property id (5 and 1)
        encodedSize += 2;      //Open and Close Tag size
        encodedSize += opc.getPropertySize();
        return encodedSize;
      }

    /**
     * Helper Function used to break up the Lists so they are below the MAX APDU of the destination
     */
    private List<List<BACnetObjectPropertyContainer>> createSublists(int devid,
                                                                     List<BACnetObjectPropertyContainer> lopc) throws CJException
     {


        DeviceInfo devInfo = determinePathMaxAPDU(devid, false);
        List<List<BACnetObjectPropertyContainer>> listofsubs = new ArrayList<>();

        // No break up needed.
        if (devInfo.isSegmentationSupported())
          {
            listofsubs.add(lopc);
            return listofsubs;
          }

        int initialSize = 0;
        List<BACnetObjectPropertyContainer> sublist = new ArrayList<>();
        listofsubs.add(sublist);
        for (int i = 0; i < lopc.size(); i++)
          {
            BACnetObjectPropertyContainer bopc = lopc.get(i);
            int requestSize = calculateWPMRequestSize(bopc);
            if (requestSize < devInfo.getMaxAPDU())
              {
                // add the value pair to the list..
                if ((initialSize + calculateWPMRequestSize(bopc) + 5) > devInfo.getMaxAPDU())
                  {
                    // make a new list
                    sublist = new ArrayList<>();
                    listofsubs.add(sublist);
                    initialSize = 0;
                  }
                sublist.add(bopc);
                initialSize += requestSize;
              }
            else
              {
                // split up the ObjectPropertyContainer into multiple ones
                List<BACnetPropertyContainer> lbpc = bopc.getValuePairList();
                BACnetObjectPropertyContainer newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
                // The oversized object always begins a fresh sublist, so none of its pieces share
                // a request with an earlier object.
                if (sublist.size() != 0)
                  {
                    sublist = new ArrayList<>();
                    listofsubs.add(sublist);
                  }
                sublist.add(newbopc);
                int vpSize = 0;
                for (BACnetPropertyContainer pc : lbpc)
                  {

                    if ((vpSize + pc.getEncodedSize()) >= (devInfo.getMaxAPDU() - 13))
                      {
                        newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
                        sublist = new ArrayList<>();
                        sublist.add(newbopc);
                        listofsubs.add(sublist);
                        vpSize = 0;
                      }
                    newbopc.addValuePair(pc);
                    vpSize += pc.getEncodedSize();
                  }
                initialSize = calculateWPMRequestSize(newbopc);
              }
          }
        return listofsubs;
      }

    /**
     * @param devid            device to write to
     * @param objectValuePairs - List of BACnetObject Property Containers
     * @throws CommException
     */
    public void writePropertyMultiple(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException
      {
        if (objectValuePairs.size() == 0) throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER,
                "List of properties to write was too small. ");

        // The return value is discarded. The binding lookup itself is the only effect of this
        // call.
        determinePathMaxAPDU(objectValuePairs.get(0).getDevid(), false); // Our Device Info

        List<List<BACnetObjectPropertyContainer>> listofsublists = null;
        try
          {
            listofsublists = createSublists(objectValuePairs.get(0).getDevid(), objectValuePairs);
          }
        catch (CJException e)
          {
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, e.getMessage());
          }

        for (List<BACnetObjectPropertyContainer> sublist : listofsublists)
          {
            writePropertyMultiple_internal(devid, sublist);
          }
      }

    private void writePropertyMultiple_internal(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException
      {

        BACnetPacket p = wpmHelperStart(devid);

        for (BACnetObjectPropertyContainer obj : objectValuePairs)
          {
            p.encodeObjectId(0, obj.getObjid());
            List<BACnetPropertyContainer> vplist = obj.getValuePairList();
            p.encodeOpen(1);
            for (BACnetPropertyContainer vp : vplist)
              {
                propertyValueHelper(p, vp.getPropertyId(), vp.getIndex(), vp.getPriority(), vp.getBuffer());
              }

            p.encodeClose(1);
          }

        confirmedRequestHelper(p);

      }

    /**
     * Attempts to make call to RPM with whatever size the BACnetMultiplePropertyContainer list is.
     * If a network rejects with too big or too small; RPM attemps calls with half the amount, then
     * any useable results are collected and returned..
     * <p/>
     *
     * @param mpc_list    List of BACnetMultiplePropertyContainer's that place on call to RPM
     * @param useFallback use fallback mechanism
     * @throws CommException when communication fails
     */
    public Buffer readPropertyMultiple(List<BACnetMultiplePropertyContainer> mpc_list, boolean useFallback) throws CommException
      {
        if (mpc_list.size() == 0) throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER,
                "List of properties to read was too small. ");

        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
        RPM_results results;
        int initialChunkSize = calculateInitialChunkSize(mpc_list);

        // A chunk size of 0 means not even one object fits; read each object by itself.
        results = new RPM_results(0, mpc_list.size());
        if (initialChunkSize == 0)
          {
            for (BACnetMultiplePropertyContainer pc : mpc_list)
              {
                doWorkByObject(pc, useFallback);
                // Each object's buffer was filled by doWorkByObject and is collected in list
                // order.
                results.getBufferList().add((ASNBuffer) pc.getBuffer());
              }
            mpc.setBuffer(results.getResultBuffer());
          }
        else
          {
            rpm_helper(mpc_list, initialChunkSize, results, useFallback);
            mpc.setBuffer(results.getResultBuffer());
          }
        return mpc.getBuffer();
      }

    /**
     * Attempts to make call to RPM with whatever size ObjectPropertyReferences is.
     * If a network rejects with too big or too small; RPM attemps calls with half the amount, then
     * any useable results are collected and returned..
     * <p/>
     *
     * @param properties the properties of the object to read
     * @throws CommException when communication fails
     */
    public Buffer readPropertyMultiple(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties)
            throws CommException
      {

        String sdevid = BACnet.intToString(devid);
        String sobjid = BACnet.intToString(objid);
        List<BACnetMultiplePropertyContainer> ObjectPropertyReferences = new ArrayList<>(1);
        BACnetMultiplePropertyContainer mpc = new
                BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
        ObjectPropertyReferences.add(mpc);

        return readPropertyMultiple(ObjectPropertyReferences, true);
      }

    public RnetHost askHostId() throws CommException
      {
        BACnetDataLink datalink = myProtocol.getDataLink();
        if (datalink instanceof BACnetDataLinkRnet)
          {
            return ((BACnetDataLinkRnet) datalink).askHostId();
          }
        else
          throw new CommException("Not RNet datalink!", 113);
      }


    /* ----------------------------------------------------------------------- */
    /* ----------------------------------------------------------------------- */
    /* ----------------------------------------------------------------------- */

    /**
     * The confirmedRequestHelper method does the following:
     * 1. Calls the application layer to send the API request and wait for the response.
     * 2. Decodes the confirmed response, which will be an ACK, REJECT, ABORT, or ERROR.
     * 3. In the case of no response or certain ERRORs, it puts the destination
     * device/object of the request in the Dead List.
     * 4. In the case of a REJECT, ABORT, or ERROR, it throws an exception to its caller.
     * 5. Otherwise, it returns the response to its caller.
     *
     * @param p the request to send
     * @return the response to this request
     * @throws com.callazo.green.comm.CommException
     *          in the case no response received from destination device
     */
    private BACnetPacket confirmedRequestHelper(BACnetPacket p) throws CommException
      {
        return confirmedRequestHelper(p, true);
       }
    
    
    /**
     * Core confirmed-request path: sends p and maps the reply to a return or an exception. A
     * TSM-timeout abort and a stopped protocol both end up as a null answer, which is reported as
     * no response. When useDeadList is true, a no-response puts the target device, and any
     * networks cached behind it, in the dead list. Only an ACK whose service choice matches the
     * one sent is returned.
     */
    private BACnetPacket confirmedRequestHelper(BACnetPacket p, boolean useDeadList) throws CommException
      {
        // The packet's devid, objid and service choice are captured before sending, so the
        // dead-list entries and the ACK check use the request's values.
        int sentServiceChoice = p.getServiceChoice();
        int saveDevid = p.getDevid();
        int saveObjid = p.getObjid();
        BACnetPacket answer = null;

        // When the protocol is not running nothing is sent, answer stays null, and the caller gets
        // a CommNoResponseException.
        if (myProtocol.isRunning())
          {
            try
              {
                answer = myProtocol.getAppLayer().sendConfirmed(p);
              }
            catch (BACnetAbortException ab)
              {
                // A TSM timeout is reported as no response
                if (!ab.isTSMTimeout())
                  {
                    throw ab;
                  }
                if (trace.on)
                  {
                    trace.error("Abort Exception from TSM: ", ab);
                  }
                answer = null;
              }
          }

        // The invoke ID is masked with 0xff so it prints as an unsigned byte, 0 to 255, in the
        // message.
        if (answer == null)
          {
            String displayDestination = ((saveDevid == -1) ? "" : BACnet.intToDisplayString(saveDevid));
            displayDestination = "[" + displayDestination + " " + p.getDestinationAddress() + ":" + (p.getInvokeID() & 0xff) + "]";
            CommException ex = new CommNoResponseException("No response from: " + displayDestination + " in " +
                    myProtocol.getClientRetries() + " attempts at " + myProtocol.getConfirmedRequestTimeout() + " millis. ");

            // Only the device is marked here, never the single object, because there was no reply
            // to blame on one object.
            if (useDeadList)
              addDeviceToDeadList(saveDevid, ex);
            throw ex;
          }
        // The switch works on the PDU type byte: 48 is complex ACK, 32 simple ACK, 80 error, 112
        // abort and 96 reject. Every branch except the two ACKs throws.
        switch (answer.receivedPduType)
          {
            case 48:    // Complex ACK
              if (answer.receivedServiceChoice != sentServiceChoice)
                {
                  throw new BACnetClientException(
                          BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE,
                          "Complex ACK");
                }
              break;
            case 32:    // Simple ACK
              if (answer.receivedServiceChoice != sentServiceChoice)
                {            // Not the return code expected for this PDU type
                  throw new BACnetClientException(
                          BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE,
                          "Simple ACK");
                }
              break;
            case 80:    // Error
              switch (answer.receivedServiceChoice)
                {
                  case 18:    // confirmedPrivateTransfer
                  {
                    int reason = answer.decodeError(0);
                    int vendId = answer.decodeUnsigned(1);
                    int serviceNumber = answer.decodeUnsigned(2);
                    CommException ex = new BACnetErrorException(
                            reason, "Confirmed private transfer failure: " +
                            vendId + "," +
                            serviceNumber);

                    if (trace.general)
                      {
                        trace.error("Confirmed Private Transfer Error reason=" + reason);
                      }

                    if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT &&
                            deadList != null &&
                            useDeadList)
                      {
                        if (trace.detail)
                          trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                      }
                    throw ex;
                  }
                  case 0:     // acknowledgeAlarm
                  case 2:
                  case 6:     // atomicReadFile
                  case 7:     // atomicWriteFile
                  case 11:    // deleteObject
                  case 12:    // readProperty
                  case 14:    // readPropertyMultiple
                  case 15:    // writeProperty
                  case 17:    // deviceCommunicationControl
                  case 20:    // reinitializeDevice
                  case 26:    // readRange
                  {
                    // These services carry no extra fields after the error, so it is decoded
                    // untagged (-1). The services below it use context tag 0 because their error
                    // replies carry more fields.
                    int reason = answer.decodeError(-1);
                    CommException ex = new BACnetErrorException(reason);

                    BACnetErrorException.ErrorCode errorCode = BACnetErrorException.getErrorCodeEnum(reason);
                    // Unknown object errors don't tag an object dead
                    if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT &&
                            errorCode != BACnetErrorException.ERROR_UNKNOWN_PROPERTY &&
                            errorCode != BACnetErrorException.ERROR_UNKNOWN_OBJECT &&
                            deadList != null &&
                            useDeadList)
                      {
                        if (trace.detail)
                          trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                      }
                    throw ex;
                  }
                  case 8:     // addListElement
                  case 9:     // removeListElement
                  {
                    int reason = answer.decodeError(0);
                    int element = answer.decodeUnsigned(1);
                    // Add/remove-list-element errors carry the index of the first failed element,
                    // which is passed on to the exception.
                    throw new BACnetErrorException(BACnetErrorException.getErrorClassEnum(reason),
                            BACnetErrorException.getErrorCodeEnum(reason),
                            null, -1, -1, -1, -1, element);
                  }
                  case 10:    // createObject
                  {
                    int reason = answer.decodeError(0);
                    int firstFailed = answer.decodeUnsigned(1);
                    CommException ex = new BACnetErrorException(reason);
                    if (trace.detail)
                      trace.info("Failed Create Object: " + reason + " - " + firstFailed);
                    if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT &&
                            deadList != null &&
                            useDeadList)
                      {
                        if (trace.detail)
                          trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                      }
                    throw ex;
                  }
                  case 16:    // writePropertyMultiple
                  {
                    // The error for writePropertyMultiple names the first failing object, property
                    // and optional array index. These go into the exception so the caller can tell
                    // which write failed. No dead-list entry is made.
                    int reason = answer.decodeError(0); // error type
                    answer.decodeOpen(1);
                    int objid = answer.decodeObjectId(0);
                    // property id here is defined as an "enum"
                    int propid = answer.decodeEnumerated(1); // property identifier
                    // optional array index
                    int index = answer.isContext(2) ? answer.decodeUnsigned(2) : -1;
                    answer.decodeClose(1);
                    throw new WritePropertyMultipleException(reason, objid, propid, index);
                  }
                  default:
                    throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_OTHER,
                            "Error from unexpected service");
                }
            // Abort and reject carry a single reason byte after the header.
            case 112: {    // Abort
              BACnetAbortException.AbortReason abortreason = BACnetAbortException.getAbortReason((short) answer.readByte());
              BACnetAbortException ex = new BACnetAbortException(abortreason, "Abort Response");
              throw ex;
            }
            // Each case here throws, so control never falls into default.
            case 96:       // Reject

              BACnetRejectException.RejectReason rejectreason = BACnetRejectException.getRejectReason((short) answer.readByte());
              BACnetRejectException rex = new BACnetRejectException(rejectreason, "Reject Response");
              throw rex;
            default:
              throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE,
                      "Other");
          }
        return answer;
      }


    /**
     * The default form validates the binding first. The ignoreBindingState form is used while the
     * binding itself is being validated.
     */
    private BACnetPacket readPropertyHelper(int devid, int objid, int propid, int index) throws CommException
      {
        return readPropertyHelper(devid, objid, propid, index, false);
      }
    
    private BACnetPacket readPropertyHelper(int devid, int objid, int propid, int index, boolean ignoreBindingState) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid, ignoreBindingState);
        p.setServiceChoice(12);    // readProperty

        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);

        if (index != -1)
          {
            p.encodeUnsigned(2, index);
          }
        if (trace.verbose)
          {
            trace.info("readPropertyHelper for " + BACnet.intToDisplayString(devid) + ":" + BACnet.intToDisplayString(objid) +
                    " Property: " + propid);          }
        p = confirmedRequestHelper(p);

        // The reply echoes the request's object, property and optional index, which are skipped.
        // The cursor is left inside the value block, tag 3.
        p.skipContext(0);               // obj id
        p.skipContext(1);               // property id
        if (index != -1)
          {
            p.skipContext(2);    // skip property array index
          }
        p.decodeOpen(3);
        return p;
      }

    private BACnetPacket writePropertyHelperStart(int devid, int objid, int propid,
                                                  int index) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(15);    // writeProperty

        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);

        if (index != -1)
          {
            p.encodeUnsigned(2, index);
          }
        p.encodeOpen(3);

        return p;
      }

    /**
     * The value's tag 3 must be closed before the optional priority, tag 4, per the service
     * encoding.
     */
    private void writePropertyHelperEnd(BACnetPacket p, int priority) throws CommException
      {
        p.encodeClose(3);
        if (priority != -1)
          {
            p.encodeUnsigned(4, priority);
          }

        confirmedRequestHelper(p);
      }

    private BACnetPacket AtomicReadFileHelper(int devid, int objid, int method, int start, int count) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(6);    // atomicReadFile

        p.encodeObjectId(-1, objid);

        // 1 = stream, 0 = record.
        if (method == 1)
          {

            p.encodeOpen(0);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
            p.encodeClose(0);
          }
        if (method == 0)
          {

            p.encodeOpen(1);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
            p.encodeClose(1);
          }

        p = confirmedRequestHelper(p);
        return p;
      }

    /**
     * This is the start of an ATOMIC WRITE FILE.
     * As part of the API, there is a Buffer full of data that needs to
     * be written to a remote device.  All of the data doesn't need to be written
     * at once, so we need to split into pieces.  this method tells you where to write
     * to with 'start'.  It returns a Packet with the Destination address, etc, so that
     * the caller can append the buffer data to it.
     */

    private BACnetPacket writeAtomicFileHelperStart(int devid, int objid, int method, int start, int count) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);

        p.setServiceChoice(7);    // atomicWriteFile

        p.encodeObjectId(-1, objid);

        // 1 = stream, 0 = record.
        if (method == 1)
          {

            p.encodeOpen(0);
            p.encodeInteger(-1, start);
          }
        if (method == 0)
          {
            p.encodeOpen(1);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
          }
        return p;
      }

    private BACnetPacket writeAtomicFileHelperEnd(BACnetPacket p, int method) throws CommException
      {
        if (method == 1)
          {
            p.encodeClose(0);
          }
        if (method == 0)
          {
            p.encodeClose(1);
          }

        p = confirmedRequestHelper(p);

        return p;
      }

    private BACnetPacket readRangeHelperStart(int devid, int objid, int propid, int index) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(26);    // readRange

        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);
        if (index != -1)
          {
            p.encodeUnsigned(2, index);
          }

        // we have now written the first section of the packet.
        // readRangeHelperEnd() still needs to be called in a function after this.
        return p;
      }

    private BACnetPacket readRangeHelperEnd(BACnetPacket p) throws CommException
      {
        p = confirmedRequestHelper(p);

        p.skipContext(0);               // obj id
        p.skipContext(1);               // property identifier

        return p;
      }

    private BACnetPacket reinitializeDeviceHelper(int devid, int state, String password) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, -1);
        setPacketAddressing(p, devid);
        p.setServiceChoice(20);    // reinitializeDevice

        p.encodeEnumerated(0, state);
        // An empty password is left out. The password must not be null.
        if (password.length() > 0)
          {
            p.encodeCharacterString(1, password, (byte) 0);
          }

        p = confirmedRequestHelper(p);
        return p;
      }

    /**
     * Creates the beginning of a create-object request. Will be used like so:
     * BACnetPacket p = createObjectStart(devid, objid);
     * confirmedRequestHelper(p);
     */
    private BACnetPacket createObjectStart(int devid, int objid) throws CommException
     {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(10);    // createObject

        int objInstance = BACnet.getObjidInstance(objid);
        int objType = BACnet.getObjidType(objid);

        // only the object type is sent if no instance is given.
        p.encodeOpen(0);
        if (objInstance == -1)
          {
            p.encodeEnumerated(0, objType);
          }
        else
          {
            p.encodeObjectId(1, objid);
          }
        p.encodeClose(0);

        return p;
      }

    /**
     * Sends a DELETE-OBJECT service (BACnet compliant devices only)
     */
    private BACnetPacket deleteObjectHelper(int devid, int objid) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(11);    // deleteObject

        p.encodeObjectId(-1, objid);
        p = confirmedRequestHelper(p);
        return p;
      }

    /**
     * Sends a TimeSynch packet to the address set in the packet
     *
     * @param p         a new packet with a specific address
     * @param timestamp current bacnet timestamp
     */

    private void sendTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp) throws CommException
      {
        p.setServiceChoice(6);    // timeSynchronization
        p.encodeDateTime(-1, timestamp);
        myProtocol.getAppLayer().sendUnconfirmed(p);
      }

    private void sendUTCTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp) throws CommException
      {
        p.setServiceChoice(9);    // utcTimeSynchronization
        p.encodeDateTime(-1, timestamp);
        myProtocol.getAppLayer().sendUnconfirmed(p);
      }

    /**
     * Adds a single property value to the given packet.
     */
    private void addPropertyValue(BACnetPacket p, int propid, int index, String value, int datatype, int priority) throws CommException
      {
        p.encodeUnsigned(0, propid);

        if (index != -1)
          {
            p.encodeUnsigned(1, index);
          }

        p.encodeOpen(2);
        // The datatype code picks how the string is parsed. The value is wrapped in tag 2.
        p.encodeAnyFromString(-1, value, datatype);
        p.encodeClose(2);

        if (priority != -1)
          {
            p.encodeUnsigned(3, priority);
          }
      }

    /**
     * Methods to construct the body of a ReadPropertyMultiple Service.
     */

    private BACnetPacket rpmHelperStart(int devid) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, -1);
        p.destinationDevid = devid;
        setPacketAddressing(p, devid);
        p.setServiceChoice(14);    // readPropertyMultiple

        return p;
      }

    private void rpmHelperAddPropertyReference(BACnetPacket p, int propid, int index) throws CommException
      {
        p.encodeUnsigned(0, propid);
        if (index != -1)
          {
            p.encodeUnsigned(1, index);
          }
      }

    private void rpmHelperEndObject(BACnetPacket p) throws CommException
      {
        p.encodeClose(1);//end_of<propertyReference>
      }

    /* ******************************************************** */

    /**
     * Methods to construct the body of a WritePropertyMultiple Service.
     */

    private BACnetPacket wpmHelperStart(int devid) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, -1);
        p.destinationDevid = devid;
        setPacketAddressing(p, devid);
        p.setServiceChoice(16);    // writePropertyMultiple

        return p;
      }

    private void propertyValueHelper(BACnetPacket p, int propid, int index, int priority, Buffer value) throws CommException
      {
        // The property id is sent as enumerated here, while ReadProperty and WriteProperty encode
        // it as unsigned.
        p.encodeEnumerated(0, propid);//context 0
        if (index != -1)
          {
            p.encodeUnsigned(1, index);//context 1
          }

        p.encodeOpen(2);//context 2 begin
        p.putBuffer(value);
        p.encodeClose(2);//context 2 end
        if (priority != -1)
          {
            p.encodeUnsigned(3, priority);//context 3
          }
      }

    /* ******************************************************** */

    /**
     * Starts the body of an AddListElement Service.
     * The caller appends the list elements and closes context 3.
     */

    private BACnetPacket aleHelperStart(int devid, int objid, int propid, int index) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        p.destinationDevid = devid;
        setPacketAddressing(p, devid);
        p.setServiceChoice(8);    // addListElement

        p.encodeObjectId(0, objid);
        p.encodeEnumerated(1, propid);
        if (index != -1)
          {
            p.encodeUnsigned(2, index);
          }
        p.encodeOpen(3);
        return p;
      }

    /* ******************************************************** */

    /**
     * Starts the body of a RemoveListElement Service.
     * The caller appends the list elements and closes context 3.
     */

    private BACnetPacket rleHelperStart(int devid, int objid, int propid, int index) throws CommException
      {
        BACnetPacket p = new BACnetPacket(devid, objid);
        p.destinationDevid = devid;
        setPacketAddressing(p, devid);
        p.setServiceChoice(9);    // removeListElement

        p.encodeObjectId(0, objid);
        p.encodeEnumerated(1, propid);
        if (index != -1)
          {
            p.encodeUnsigned(2, index);
          }
        p.encodeOpen(3);
        return p;
      }

    // Pool for "Make Binding Valid" requests ongoing
    private Set<Integer> outstandingMakeBindingValid = new TreeSet<Integer>();

    /**
     * TreeSet.add returns false if the devid is already pending. That tells the caller another
     * thread is already validating it.
     */
    private synchronized boolean registerPendingMakeBindingValid(int devid)
      {
        return outstandingMakeBindingValid.add(devid);
      }

    private synchronized void unregisterPendingMakeBindingValid(int devid)
      {
        outstandingMakeBindingValid.remove(devid);
      }

    

    /**
     * @param devstr
     * @throws CommException
     */
    public  void updateBindingInfo(String devstr) throws CommException
      {
        int devid = BACnet.stringToInt(devstr);
        BACnetAddressBinding addrbind = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
        if (addrbind != null)
          {
            // Mark the binding as invalid.
            addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);

            // Make the binding valid.
            BACnetAddressBinding binding = makeBindingValid(addrbind);

            // Add the binding (overwrite the old one).
            myDevice.getAddressBindingTable().addAddressBinding(binding, true);
          }
      }

    /**
     * Only one thread per devid reads the binding's device properties: max APDU (62), segmentation
     * (107), and max segments (167). Other callers wait up to the confirmed-request timeout for
     * that thread. On a read failure the binding is still marked VALID, using defaults, so later
     * requests do not keep retrying.
     */
    private BACnetAddressBinding makeBindingValid(BACnetAddressBinding addrbind) throws CommException
      {
        int devid = addrbind.getDevid();

        if (registerPendingMakeBindingValid(devid))
          {
            if (trace.detail)
              {
                trace.info("Making Binding Valid for " +
                        BACnet.intToDisplayString(devid));
              }
            if (trace.verbose)
              {
                trace.info("Making Binding Valid for " +
                        BACnet.intToDisplayString(devid) +
                        "Binding: " + addrbind.toString());
              }
            try
              {
                // The NOT_VALID → PENDING → PARTIAL → VALID steps let a binding that already has
                // APDU and segmentation data skip straight to the segment-count read.
                if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID)
                  {

                    addrbind.setDataValid(BACnetAddressBinding.ValidState.PENDING);

                    BACnetPacket p;
                    ASNBuffer buf;

                    // Read the max APDU length accepted.
                    p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), 62, -1, true);
                    buf = p.getAsnBuffer();
                    int maxAPDU = buf.decodeUnsigned(-1);
                    addrbind.setMaxApdu(maxAPDU);

                    // Read the segmentation supported.
                    p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), 107, -1, true);
                    buf = p.getAsnBuffer();
                    int seg_supported = buf.decodeEnumerated(-1);
                    addrbind.setSegSupport(seg_supported);

                    addrbind.setDataValid(BACnetAddressBinding.ValidState.PARTIAL);
                  }

                // Only read the max # segments accepted if segmentation is supported
                if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.PARTIAL)
                  {
                    // A segmentation value of 3 means no segment count is needed, so the third
                    // read is skipped.
                    if (addrbind.getSegSupport() == 3)
                      {
                        addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                      }
                    else
                      {
                        BACnetPacket p;
                        ASNBuffer buf;

                        // Read the max segments accepted.
                        p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), 167, -1, true);
                        buf = p.getAsnBuffer();
                        int max_seg_accepted = buf.decodeUnsigned(-1);
                        addrbind.setMaxSegsAccepted(max_seg_accepted);
                        addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                      }
                  }

                return addrbind;
              }
            catch (CommException e)
              {
                if (trace.on)
                  {
                    trace.error("Address binding was not updated with valid 'Segmentation' or 'APDU' " +
                            "settings for some reason.  Using default values.");
                  }
                addrbind.setSegSupport(3);
                addrbind.setMaxApdu(BACnet.maxResponseTranslationArray[3]);
                addrbind.setMaxSegsAccepted(BACnet.maxSegsTranslationArray[0]);
                addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                return addrbind;
              }
            finally
              {
                // Always unregistered, even on failure, so that a later caller can retry.
                unregisterPendingMakeBindingValid(devid);
              }
          }
        else
          {
            // Another thread holds the registration. This caller only waits, and on timeout marks
            // the device dead.
            int timeout = myProtocol.getConfirmedRequestTimeout();
            addrbind.waitForValid(timeout);

            if (addrbind.isDataValid() == true)
              return addrbind;
            CommException ex = new CommNoResponseException("AddressBinding was not updated. " +
                    "--- Modify <" + myProtocol.confirmedRequestTimeout + "> tuning parameter. --- ");
            addDeviceToDeadList(devid, ex);
            throw ex;
          }
      }


    /**
     * This method checks the datalink to see if it's an Rnet datalink. If so, it's the
     * BACnetDataLinkRnet datalink.
     *
     * @return true if the datalink is RNetDataLink
     */
    private boolean isRnetDataLink()
      {
        if (myProtocol.getDataLink() instanceof BACnetDataLinkRnet)
          {
            return true;
          }
        return false;
      }

    /**
     * Returns the address binding for devid. An existing but invalid binding is validated unless
     * that is suppressed or the datalink is RNet. With no binding, the dead list is checked first,
     * so a dead device fails fast. Then a single shared WHO-IS is sent and the table is waited on
     * for up to the confirmed-request timeout, in whole seconds.
     */
    private BACnetAddressBinding getDestinationAddress(int devid, boolean ignoreBindingState) throws CommException
      {
        if (trace.verbose)
          {
            trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());
          }
        BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);

        if (binding != null)
          {
            if (!binding.isDataValid() && !ignoreBindingState && !isRnetDataLink())
              {
                binding = makeBindingValid(binding);
                return binding;
              }
            else
              {
                if (trace.detail)
                  {
                    trace.info("Binding is valid or ignoring: " +
                            BACnet.intToDisplayString(devid) +
                            " size=" + binding.getMaxApdu());
                  }
                return binding;
              }
          }
        
        // Throws CommDeadException for a device, object or network already in the dead list,
        // before any WHO-IS traffic is sent.
        checkForDeadDeviceObject(devid, devid);

        // didn't have binding; need to issue "who-is" to update binding.
        if (myDevice.registerPendingWhoIs(devid) )
          {
            sendWhoIs(-1, devid, devid);
          }
        try
          {
            int timeout = myProtocol.getConfirmedRequestTimeout();
            // The timeout is in milliseconds and the table takes seconds, so 2500 ms waits 2 s,
            // and a timeout under 1000 ms does not wait.
            binding = myDevice.getAddressBindingTable().getAddressBinding(devid, timeout / 1000);
            if (trace.verbose)
              {
                trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());
              }

            if (binding == null)
              {
                CommException ex = new CommNoResponseException("No response to WHO-IS for " + BACnet.intToDisplayString(devid) + ". ");
                addDeviceToDeadList(devid, ex);
                throw ex;
              }
            return binding;

          }
        finally
          {
            myDevice.unregisterPendingWhoIs(devid);
          }
      }

    /**
     * Send a Who-Has request as a global broadcast, using the device object instance range and value
     * for the object name to match.
     */

    public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name)
      {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(new BACnetAddress(0xffff, null));        //0xffff -> whole world
        try
          {
            if (devInstanceLow != -1)
              {
                p.encodeUnsigned(0, devInstanceLow);
                p.encodeUnsigned(1, devInstanceHigh);
              }
            p.encodeCharacterString(3, name, (byte) 0);
            p.setServiceChoice(7);    // who-has
            myProtocol.getAppLayer().sendUnconfirmed(p);
          }
        catch (CommException e)
          {
            // silently ignore error
          }
      }

    /**
     * The broadcast also reaches this device itself. A send failure is only traced.
     */
    public void sendIAmBroadcast(int devid)
      {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(new BACnetAddress(0xffff, null));   // to entire network, including this device!
        try
          {
            myDevice.sendIAmResponse(p, myProtocol.getServer());
          }
        catch (CommException e)
          {
            if (trace.general) trace.error("Sending IAM response failed");
          }
      }

    // get initialized packet with data such as APDU size, segmentation, destination address appropriate for this device and its address.
    private BACnetPacket getNewPacket(int devid, int objid) throws CommException
      {
        BACnetAddressBinding binding = getDestinationAddress(devid, false);
        // Unlike setPacketAddressing, the packet is sized by the target's max APDU.
        BACnetPacket p = BACnetPacket.createApduPacket(binding.getMaxApdu());
        p.setDestinationAddress(binding.address);
        p.setSegSupported((byte) binding.getSegSupport());

        int destinationNetwork = (((BACnetAddress) p.getDestinationAddress()).getNetwork());
        if ((destinationNetwork != 0) && (destinationNetwork !=
                ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()))
          {
            p.setDLDestinationAddress(getRouterAddress(((BACnetAddress) p.getDestinationAddress()).getNetwork(), devid));
          }

        return p;
      }

    /**
     * Holds objectBindingLock throughout. wait(1000) releases it so that incoming I-HAVE handling
     * can fill in the binding. With timeout ≤ 0 this returns right after one lookup and possible
     * WHO-HAS, without waiting.
     */
    public BACnetObjectBinding getObjectBinding(int devid, String name, int timeout)
      {
        // TIMEOUT overriding is allowed for the caller to change the timeout

        synchronized (myDevice.objectBindingLock)
          {
            BACnetObjectBinding objectBinding = null;
            CJTimer timer = null;
            if (timeout > 0)
              {
                timer = new CJTimer(timeout, TimeUnit.MILLISECONDS);
              }

            objectBinding = myDevice.getObjectBinding(devid, name);
            if (objectBinding == null)
              {
                // WHO-HAS is sent with -1 as the low instance, so only the name and devid are
                // encoded as the range.
                sendWhoHasByName(-1, devid, name);

              }

            // Without a timeout, no waiting is done.
            while (objectBinding == null &&
                    timer != null &&
                    !timer.expired())
              {

                try
                  {
                    // An interrupt is swallowed and the loop continues until the timer expires or
                    // the binding appears.
                    myDevice.objectBindingLock.wait(1000);
                  }
                catch (InterruptedException ex)
                  {
                    // Do nothing for now
                  }

                objectBinding = myDevice.getObjectBinding(devid, name);
              }

            return objectBinding;
          }
      }

    private void setPacketAddressing(BACnetPacket p, int devid) throws CommException
      {
        setPacketAddressing(p, devid, false);
      }
    /**
     * Sets the destination address plus this device's own max APDU, segmentation and segment
     * limits. These describe what we accept in replies, not what the target accepts.
     */
    private void setPacketAddressing(BACnetPacket p, int devid, boolean ignoreBindingState) throws CommException
      {
        BACnetAddressBinding binding = getDestinationAddress(devid, ignoreBindingState);
        p.setDestinationAddress(binding.address);

        p.setMaxAPDU(myDevice.getMaxApduLengthAccepted());    // we can receive APDU of this size (max. response APDU).
        p.setSegSupported((byte) myDevice.getSegmentationSupported());
        p.setMaxSegs((byte) myDevice.getMaxSegmentsAccepted());


        // If the device to be communicated with resides on another network, it should have another "router"
        // address for this. Otherwise, it can't be reached after all. For message routing, we need to use
        // this router address as the data link address.
        int destinationNetwork = (((BACnetAddress) p.getDestinationAddress()).getNetwork());
        // Network 0 is the local network. Any other network that differs from the datalink's own
        // needs the router's address as the data-link destination.
        if ((destinationNetwork != 0) && (destinationNetwork !=
                ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()))
          {
            p.setDLDestinationAddress(getRouterAddress(((BACnetAddress) p.getDestinationAddress()).getNetwork(), devid));
          }
      }

    /**
     * With RNet, its own network and MAC act as the router. Otherwise the cached router for the
     * network is used, or a single WHO-IS-ROUTER is sent and the table is polled until the
     * confirmed-request timeout. On timeout the device is marked dead, unless devid is -1.
     */
    private BACnetRouterAddress getRouterAddress(int network, int devid) throws CommException
      {
        if (myProtocol.getDataLink() instanceof BACnetDataLinkRnet)
          {
            // When we use RNET datalink, we don't have to look for router address.
            return new BACnetRouterAddress (((BACnetDataLinkRnet)myProtocol.getDataLink()).myNetwork,
                myProtocol.getDataLink().getAddress().getMacAddress(), 0, 0);
          }
        BACnetRouterAddress routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 0);

        if (routerAddress != null)
          {
            return routerAddress;
          }

        // didn't have binding; need to issue WHO-IS-ROUTER to them.
        if (myDevice.registerPendingWhoIsRouter(network))
          {
            myProtocol.getNetLayer().sendWhoIsRouter(network);
          }

        try
          {
            CommTimer t = new CommTimer();
            int timeout = myProtocol.getConfirmedRequestTimeout();
            do
              {
                if (t.elapsed() >= timeout)
                  {
                    // Timeout. No response!
                    CommException ex = new CommNoResponseException("No response to WHO-IS-ROUTER. " +
                            "--- Modify <" + myProtocol.confirmedRequestTimeout + "> tuning parameter. --- ");
                    if (devid != -1)
                      {
                        addDeviceToDeadList(devid, ex);
                      }
                    throw ex;
                  }
                else
                  {
                    // Each poll passes 10 to the table lookup, so the loop checks again between
                    // short waits until elapsed reaches the timeout.
                    routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 10);
                  }
              }
            while (routerAddress == null);  // break if addressBinding != null
          }
        finally
          {
            myDevice.unregisterPendingWhoIsRouter(network);
          }
        return routerAddress;
      }


    /**
     * Bindings are decoded twice. The first pass only counts up to the closing tag so the array
     * can be sized. The cursor is then restored and they are decoded again into the array.
     */
    public BACnetAddressBinding [] readAddressBindingListProperty(int devid, int objid, int propid, int index) throws CommException
      {
        BACnetPacket p;
        p = readPropertyHelper(devid,objid, propid, index);
        int count = 0;
        int cursor = p.getReadCursor();
        // count the bindings up to the closing tag, then decode them
        while (!p.isTagType((byte) 101))
          {
            p.decodeAddressBinding(-1);
            count ++;
          }
        p.setReadCursor(cursor);
        BACnetAddressBinding aBinding[] = new BACnetAddressBinding[count];
        for (int i=0;i<count;i++)
          {
            aBinding[i] = p.decodeAddressBinding(-1);
          }
        return aBinding;
      }

    /**
     * Checks in order: object, then device, then the network of the device's binding. The first
     * match throws. Network 0 and -1 are never checked. Without a dead list nothing is thrown.
     */
    public void checkForDeadDeviceObject(int devid, int objid) throws CommDeadException
     {

    	DeviceObjectList deadlist = getDeadList();
    	if (deadlist != null)
          {
            DeviceObjectList.Data deadData;

            deadData = deadlist.findDeviceObject(devid, objid);

            // If the object has failed, that will take
            // priority over a device failing.
            //
            if (deadData != null)
              {
                throw new CommDeadException("Object is temporarily disabled.", deadData.getException());
              }
            deadData = deadlist.findDevice(devid);
            if (deadData != null)
              {
                throw new CommDeadException("Device is temporarily disabled. Check communications", deadData.getException());
              }

            int network = -1;
            BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
            if (binding != null)
              {
                network = binding.getAddress().getNetwork();
              }

            if (network != -1 && network != 0)
              {
                deadData = deadlist.findNetwork(network);
              }
            if (deadData != null)
              {
                throw new CommDeadException("Network is temporarily disabled. Check communications", deadData.getException());
              }
    	}
    }

    public void clearExpired()
      {
        if (deadList == null) return;
        // The dead list is swept at most once per timeout period. For example, with a 30000 ms
        // timeout, calls within 30 s of the last sweep do nothing.
        if ((lastTimeClearedDeadList + timeout) < CJIO.currentTimeMillis())
          {
            deadList.clearExpired();
            lastTimeClearedDeadList = CJIO.currentTimeMillis();
          }
      }

    public DeviceObjectList getDeadList()
      {
        return deadList;
      }

    public void clearAllDead()
      {
        if (deadList != null)
          deadList.clear();
      }

    public List enumAllDead()
      {
        if (deadList != null)
          return deadList.getDeviceObjectList();

        return null;
      }

    static public void main(String[] args)
      {
      }

    /**
     * Utility method to be able to add devices to the dead list, and all
     * network connected to that device.
     *
     * @param devId device to mark dead
     * @param ex    the failure that caused it
     */
    private void addDeviceToDeadList(int devId, CommException ex)
      {
        if (deadList != null)
          {
            deadList.putDevice(devId, timeout, ex);
            String deviceId = BACnet.intToString(devId);
            // Check for any networks that needs to also be marked dead!
            if (routerNetworkCache != null &&
                    routerNetworkCache.containsKey(deviceId))
              {
                List networks = (List) routerNetworkCache.get(deviceId);
                Iterator iter = networks.iterator();
                while (iter.hasNext())
                  {
                    int networkNumber =
                            ((Integer) iter.next()).intValue();
                    deadList.putNetwork(networkNumber, timeout, ex);
                  }
              }
          }
      }

    public void setRouterCache(Map routerNetworkCache)
      {
        this.routerNetworkCache = routerNetworkCache;
      }

    public Buffer getEventInformation(int devid, int objid) throws CommException
      {

        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(29);    // getEventInformation
        // Objid 0 or less requests event information from the start of the device's list.
        if (objid > 0)
          p.encodeObjectId(0, objid);
        p = confirmedRequestHelper(p);

        return p.getBuffer();

      }

    public Buffer getAlarmSummary(int devid) throws CommException
      {

        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(3);    // getAlarmSummary
        p = confirmedRequestHelper(p);

        return p.getBuffer();

      }

    public Buffer getEnrollmentSummary(int devid, Buffer buf) throws CommException
      {

        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(4);    // getEnrollmentSummary
        p.putBuffer(buf);
        p = confirmedRequestHelper(p);

        return p.getBuffer();

      }

    /**
     * Sends a request whose service choice is taken from the first byte of the given buffer;
     * the rest of the buffer is the service data.
     */
    public Buffer bxmlRequest(int devid, Buffer buffer, boolean confirmed) throws CommException
      {

        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        int serviceChoice = buffer.readByte();

        p.setServiceChoice(serviceChoice);
        p.putBuffer(buffer);


        if (confirmed)
          {
            BACnetPacket response;
            response = confirmedRequestHelper(p);
            return response.getBuffer();
          }
        else
          {
            myProtocol.getAppLayer().sendUnconfirmed(p);
            return null;
          }
      }



    /**
     * Only values 0 and 2 count as able to receive segments.
     */
    private boolean canReceiveSegments(int seg_supported)
      {
        return ((seg_supported == 0) || (seg_supported == 2));
      }

    /**
     * Path limits come from the smaller of this device's and the target's max APDU and max
     * segments, further reduced by the router's APDU when the target is on another network.
     * Segmentation counts only if both sides can receive segments. Any CommException, including a
     * missing binding, yields a default DeviceInfo rather than an error.
     */
    public DeviceInfo determinePathMaxAPDU(int devid, boolean searchFor)
      {
        try
          {
            BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
            if (searchFor)
              {
                binding = getDestinationAddress(devid, false);
              }
            if (binding == null)
              // Not available right now
              throw new CommException(4005, "Binding is not available at this time. Cannot determine path APDU.");

            int toDeviceMaxAPDU = binding.getMaxApdu();
            // This device stores encoded APDU and segment values, which are turned into sizes
            // through the translation arrays. The target binding already holds sizes.
            int myDeviceMaxAPDU = BACnet.maxResponseTranslationArray[myDevice.getMaxApduLengthAccepted()];
            int pathDeviceMaxAPDU = Math.min(toDeviceMaxAPDU, myDeviceMaxAPDU);

            // A BACnet Device is able to receive segmented messages if its Segmentation_Supported property
            // indicates segmented-receive or segmented-both.
            boolean allSupportSegmentation =
                    (canReceiveSegments(binding.segSupport) && canReceiveSegments(myDevice.getSegmentationSupported()));

            int toDeviceMaxSegsAccepted = (binding.getMaxSegsAccepted());
            int myDeviceMaxSegsAccepted = (BACnet.maxSegsTranslationArray[myDevice.getMaxSegmentsAccepted()]);
            int pathDeviceMaxSegs = Math.min(toDeviceMaxSegsAccepted, myDeviceMaxSegsAccepted);


            // If the device to be communicated with resides on another network, the router's
            // max APDU also limits the path.
            int destinationNetwork = binding.getAddress().getNetwork();
            if ((destinationNetwork != 0) && (destinationNetwork !=
                    ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()))
              {
                BACnetRouterAddress rAddress = getRouterAddress(destinationNetwork, devid);
                BACnetAddressBinding rbinding = myDevice.getAddressBindingTable().getAddressBinding(rAddress);
                // A router with no binding of its own leaves the path limit unchanged.
                if (rbinding != null)
                  {
                    int routerDeviceMaxAPDU = rbinding.getMaxApdu();
                    pathDeviceMaxAPDU = Math.min(pathDeviceMaxAPDU, routerDeviceMaxAPDU);
                  }
              }

            return new DeviceInfo(pathDeviceMaxAPDU, allSupportSegmentation, pathDeviceMaxSegs);
          }
        catch (CommException e)
          {
            if (trace.on)
              trace.info("Default MAX APDU of 480 is being used due to error. " + e.getMessage());
            return new DeviceInfo();
          }
      }

    /**
     * Utility class used for assisting in partial results for RPM
     */
    private static class RPM_results
      {

        int remaining;
        int lastscan;
        List<ASNBuffer> resultBuffers;

        public RPM_results(int start, int size)
          {
            this.lastscan = start;
            this.remaining = size;
            resultBuffers = new ArrayList<>(1);
          }

        public int getLastScan()
          {
            return lastscan;
          }

        public int getRemaining()
          {
            return remaining;
          }

        public List<ASNBuffer> getBufferList()
          {
            return resultBuffers;
          }

        /**
         * Appends every later buffer onto the first one and returns it. The first buffer is
         * changed in place, and the list must not be empty.
         */
        public ASNBuffer getResultBuffer() throws CommException
          {
            ASNBuffer buf = resultBuffers.get(0);
            for (int i = 1; i < resultBuffers.size(); i++)
              {
                ASNBuffer nextBuf = resultBuffers.get(i);
                byte[] data = nextBuf.getData();
                buf.writeBytes_fast(data, 0, data.length);
              }

            return buf;
          }

        public void update(int start, int size)
          {
            this.lastscan = start;
            this.remaining = size;
          }
      }


    /**
     * Same chunked scheme as rpm_helper, but over the property references of one object. Here a
     * chunk below 2 properties is a hard failure that asks the caller to use ReadProperty instead.
     */
    private void rpm_helper_byObject(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> props,
                                     int chunk_size,
                                     RPM_results results, boolean useFallback) throws CommException
      {
        int remaining = results.getRemaining();
        int start = results.getLastScan();
        while (results.getRemaining() > 0)
          {
            // Start and end of the property window. chunk_size must not pass remaining, and the
            // Math.min after each success keeps it within bounds.
            List<BACnetMultiplePropertyContainer.PropertyData> sublist = props.subList(start, start + chunk_size);
            try
              {
                Buffer buffer = readPropertyMultipleInternal(devid, objid, sublist);
                results.getBufferList().add((ASNBuffer) buffer);
                // When the read is successful then we start further along
                start = start + chunk_size;
                remaining = remaining - chunk_size;
                // setup next chunk size in case the remaining properties are fewer than chunk size
                chunk_size = Math.min(chunk_size, remaining);
                results.update(start, remaining);
              }
            catch (BACnetException e)
              {
                // Without fallback, every BACnet error is passed straight up.
                if (!useFallback)
                  {
                    throw e;
                  }
                if ((e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()) ||
                        (e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue()) ||
                        (e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())
                        )
                  {

                    if (trace.detail)
                      trace.info("RPM fallback by object occurred: chunk_size = " + chunk_size);
                    chunk_size = chunk_size/2;

                    if ( chunk_size < 2)

                      {
                        // give up completely on this.
                        e.addInfo("This request cannot be made using RPM.  Try using ReadProperty Service");
                        throw e;
                      }
                    else
                      {
                        // failed RPM for this chunk so cut chunk_size in half and recurse
                        rpm_helper_byObject(devid, objid, props, chunk_size, results, useFallback);
                      }
                  }
                else

                  {
                    // Must be an uncommon error so pass this along on up the call stack.
                    throw e;
                  }
              }
          }
      }

    /**
     * Reads mpc_list in chunks, starting at results.lastscan. On segmentation-not-supported or
     * buffer-overflow, and only when useFallback is set, the chunk is halved and the method
     * recurses. The shared results object carries progress across recursion levels, which is why
     * the outer loop re-reads getRemaining().
     */
    private void rpm_helper(List<BACnetMultiplePropertyContainer> mpc_list,
                            int chunk_size,
                            RPM_results results, boolean useFallback) throws CommException
      {
        int remaining = results.getRemaining();
        int start = results.getLastScan();
        while (results.getRemaining() > 0)
          {
            // subList(start, start + chunk_size) relies on chunk_size never going past remaining.
            // The Math.min below keeps that true after each success.
            List<BACnetMultiplePropertyContainer> sublist = mpc_list.subList(start, start + chunk_size);
            try
              {
                BACnetMultiplePropertyContainer mpc = sublist.get(0);
                // The request is addressed to the devid of the chunk's first container.
                // readPropertyMultipleInternal drops containers of any other device.
                Buffer buffer = readPropertyMultipleInternal(mpc.getDevid(), sublist);
                results.getBufferList().add((ASNBuffer) buffer);
                // When the read is successful then we start further along
                start = start + chunk_size;
                remaining = remaining - chunk_size;
                // setup next chunk size in case of remaining BACnetMultiplePropertyContainer's are smaller than chunk size
                chunk_size = Math.min(chunk_size, remaining);
                results.update(start, remaining);
              }
            catch (BACnetException e)
              {
              if ((useFallback) &&
              ( (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()) ||
                          (e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue()) ||
                          (e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())
                          )
                      )
                  {

                    if (trace.detail)
                      trace.info("RPM fallback occurred: chunk_size = " + chunk_size);
                    // Halving: for example 12 becomes 6, then 3, then 1. At 1 the chunk is read
                    // one object at a time instead.
                    chunk_size = chunk_size/2;

                    // When the chunk would fall below 2 objects, each object in the failed sublist
                    // is read on its own through doWorkByObject. Reading then continues with the
                    // objects after this sublist.
                    if ( chunk_size < 2)

                      {
                        // Attempt each call separately by object.
                        try
                          {
                            for (BACnetMultiplePropertyContainer pc : sublist)
                              {
                                doWorkByObject(pc, useFallback);
                                results.getBufferList().add((ASNBuffer) pc.getBuffer());
                              }
                            // Progress is recorded so that this loop and the callers' loops
                            // move past the sublist.
                            int done = sublist.size();
                            start = start + done;
                            remaining = remaining - done;
                            chunk_size = Math.min(done, remaining);
                            results.update(start, remaining);
                          }
                        catch (CommException ex)
                          {
                            ex.addInfo("Attempt to RPM by object failed. Retry using RP service.");
                            throw ex;
                          }
                      }
                    else
                      {
                        // failed RPM for this chunk so cut chunk_size in half and recurse
                        rpm_helper(mpc_list, chunk_size, results, useFallback);
                      }
                  }
                else

                  {
                    // Must be an uncommon error so pass this along on up the call stack.
                    throw e;
                  }
              }
          }
      }

    // Reads all properties of a single object, splitting them into RPM chunks as needed.
    private void doWorkByObject( BACnetMultiplePropertyContainer pc,  boolean useFallback)  throws CommException
      {
        try
          {
            // An object whose estimate exceeds the APDU even for one property fails with a
            // segmentation abort instead of being sent.
            RPM_results results = new RPM_results(0, pc.getPropertyReferences().size());
            // figure out what the needed chunk size
            int chunk_size = calculateInitialChunkSize(pc);
            if (chunk_size==0)
              {
                throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "Too Big for Object write");
              }

            rpm_helper_byObject(pc.getDevid(), pc.getObjid(),
                    pc.getPropertyReferences(), chunk_size, results, useFallback);

            pc.setBuffer(results.getResultBuffer());
          }
        catch (CommException e)
          {
            // Adds the object's identity to any failure before passing it on.
            String msg = "RPM error (" + pc.whoIs() +") ";
            e.addInfo(msg);
            throw e;
          }
      }

    // Estimates how many properties of one object can be read per RPM request
    private int calculateInitialChunkSize(BACnetMultiplePropertyContainer mpc)
      {

        DeviceInfo devInfo = determinePathMaxAPDU(mpc.getDevid(), false); // Our Device Info

        int expectedResponseSize = calculateObjectResponseSize(mpc);

        // Average response size per property
        int averageResponseSize = (expectedResponseSize / mpc.getPropertyReferences().size());

        int chunk_size = (devInfo.getMaxAPDU() - 10) / averageResponseSize;


        
        // Make sure we haven't exceeded the amount of requests we can get.
        chunk_size = Math.min(mpc.getPropertyReferences().size(), chunk_size);

        if (devInfo.isSegmentationSupported())
          {
            // Segments needed is a truncated estimate: 1000 octets over 480 gives 2.
            int segmentsRequired = (expectedResponseSize / devInfo.getMaxAPDU());
            // The configured product limit and the path's accepted segment count both cap this.
            // The smaller one wins.
            int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
            if (segmentsRequired > maxSegmentsAllowed)
              {
                int seg_chunk_size = chunk_size * maxSegmentsAllowed;
                return Math.min(mpc.getPropertyReferences().size(), seg_chunk_size);
              }
            // Everything fits in the allowed segments
            return mpc.getPropertyReferences().size();
          }

        return chunk_size;
      }

    private int getPropertyType(short  propid)
      {
        return BACnetPropertyIdentifier.getEnum(propid).getDataType();
      }

    // Estimates the size of the RPM response for all properties of one object
    private int calculateObjectResponseSize(BACnetMultiplePropertyContainer mpc)
      {

        int prop_size = 0;

        for (BACnetMultiplePropertyContainer.PropertyData pd : mpc.getPropertyReferences())
          {
            int type = getPropertyType((short) pd.propid);

            prop_size += 3; // 3 octet overhead per property
            if (pd.index != -1)
              prop_size += 4;
            prop_size += 2; // opening and closing tag

            // estimated value size per data type
            switch (type)
              {
                case 1:
                  prop_size += 2;
                  break;
                case 2:
                  prop_size += 4;
                  break;
                case 3:
                  prop_size += 4;
                  break;
                case 4:
                  prop_size += 5;
                  break;
                case 7:
                  prop_size += 30;
                  break;
                case 8:
                  prop_size += 3;
                  break;
                case 9:
                  prop_size += 2;
                  break;
                case 10:
                  prop_size += 5;
                  break;
                case 11:
                  prop_size += 5;
                  break;
                case 12:
                  prop_size += 5;
                  break;
                default:
                  prop_size += 50;
              }
          }

        return prop_size;
      }

    private int getExpectedResponseSize(List<BACnetMultiplePropertyContainer> mpc_list)
      {
        // this is a total guess
        int expectedResponseSize = 0;
        for (BACnetMultiplePropertyContainer mpc : mpc_list)
            expectedResponseSize += calculateObjectResponseSize(mpc);
        return expectedResponseSize;
      }

    private int calculateInitialChunkSize(List<BACnetMultiplePropertyContainer> mpc_list)
      {

        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
        // searchFor is true, so a missing binding is resolved with WHO-IS here. That can block for
        // up to the confirmed-request timeout.
        DeviceInfo devInfo = determinePathMaxAPDU(mpc.getDevid(), true); // Our Device Info

        int expectedResponseSize = getExpectedResponseSize(mpc_list);

        // Average response size per object
        int averageResponseSize = (expectedResponseSize / mpc_list.size());

        // Allow 10 octets of overhead per object and 10 for the APDU header
        int chunk_size= (devInfo.getMaxAPDU() - 10) / (10 + averageResponseSize);

        // Limit the number of BACnetMultiplePropertyContainer objects to the
        // number in the list
        chunk_size = Math.min(mpc_list.size(), chunk_size);

        if (devInfo.isSegmentationSupported())
          {
            int segmentsRequired = (expectedResponseSize / devInfo.getMaxAPDU());
            int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
            if (segmentsRequired > maxSegmentsAllowed)
              {
                int seg_chunk_size = chunk_size * maxSegmentsAllowed;
                return Math.min( mpc_list.size(), seg_chunk_size);
              }
            // Devices can receive this with segmentation
            return mpc_list.size();
          }

        return chunk_size;
      }

    /**
     * Helper function to assist in building RPM requests for a single object
     */
    private Buffer readPropertyMultipleInternal(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties)
            throws CommException
      {

        String sdevid = BACnet.intToString(devid);
        String sobjid = BACnet.intToString(objid);
        List<BACnetMultiplePropertyContainer> ObjectPropertyReferences = new ArrayList<>(1);
        BACnetMultiplePropertyContainer mpc = new
                BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
        ObjectPropertyReferences.add(mpc);
        return readPropertyMultipleInternal(devid, ObjectPropertyReferences);
      }

    /**
     * Helper function to assist in building RPM requests
     */

    private Buffer readPropertyMultipleInternal(int devid, List<BACnetMultiplePropertyContainer> ObjectPropertyReferences)
            throws CommException
      {
        BACnetPacket p = rpmHelperStart(devid);

        // Only objects of the given device are added to the request
        for (BACnetMultiplePropertyContainer obj : ObjectPropertyReferences)
          {
            if (devid == obj.getDevid())
              {
                List<BACnetMultiplePropertyContainer.PropertyData> properties = obj.getPropertyReferences();
                if (trace.verbose)
                  {
                    trace.info("RPM Object: " +
                            BACnet.intToDisplayString(obj.getObjid()));
                  }
                p.encodeObjectId(0, obj.getObjid());
                p.encodeOpen(1);
                for (BACnetMultiplePropertyContainer.PropertyData pd : properties)
                  {
                    rpmHelperAddPropertyReference(p, pd.propid, pd.index);
                  }
                p.encodeClose(1);    // end_of<propertyReference> list
              }
          }

            BACnetPacket response = confirmedRequestHelper(p);

            return response.getBuffer();


      }
  }
