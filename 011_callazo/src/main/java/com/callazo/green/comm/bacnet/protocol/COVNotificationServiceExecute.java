/*
 * Handles incoming COV notification requests for the service registered under serverName. When
 * that service is found, the packet is cloned, checked against the previous notification, and
 * decoded into one text line for a date-stamped log; a confirmed notification is then answered
 * with a simple ACK. The only state kept between calls is lastPacket, which repeatEvent reads and
 * replaces, plus the logger created once in the constructor. Decoding follows the COV-Notification
 * sequence by context tags 0 to 4, and each listed property value has its own tag layout.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class COVNotificationServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(COVNotificationServiceExecute.class);
    boolean confirmed = false;
    /**
     * Last notification seen by repeatEvent; replaced by each packet it does not treat as a
     * repeat.
     */
    private BACnetPacket lastPacket = null;
    private String serverName = null;
    private FileLogger mylogs = null;

    public COVNotificationServiceExecute(boolean confirmed, String serverName)
    {
        this.confirmed = confirmed;
        this.serverName = serverName;
        try
        {
            // If the logger cannot be created, mylogs stays null, and execute then skips decoding
            // and logging but still acknowledges.
            mylogs = FileLogger.createDateStampLogger("COVNotifications");
        }
        catch (IOException e)
        {
            e.printStackTrace();  
        }
    }

    /**
     This method processes Confirmed and Unconfirmed COV Notification service
     @param server
     @param p
     @throws CommException
     */
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("processCOVNotification");

        Service service = ServiceManager.lookup(serverName);

        // When no service is registered under serverName, the notification is dropped with no
        // reply, even if it was confirmed.
        if (service != null)
        {
            final BACnetPacket rp = (BACnetPacket) p.clone();
            // A repeat only suppresses the log line; a confirmed repeat is still acknowledged
            // below.
            if (repeatEvent(rp))
            {
                if (trace.on)
                    trace.info("Ignoring this event as we just received this one. ");
            }
            else
            {
                if (mylogs != null)
                {
                    COVNotification covEvent = null;
                    try
                    {
                        covEvent = decode(rp.getAsnBuffer());
                        mylogs.println(covEvent.toString());
                    }
                    catch (CommException e)
                    {
                        e.printStackTrace();  
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();  
                    }

                }
                if (trace.verbose)
                    trace.info("processCOVNotification -- sending COV Notification");
            }

            if (confirmed)
            {
                final BACnetPacket response = rp.createResponsePacket();
                // The reply carries no service data: a fresh 100-byte buffer with reset write
                // pointers, tagged only with the service choice of the original packet.
                response.setBuffer(new ASNBuffer(100));
                response.resetWritePointers();
                response.setServiceChoice(p.receivedServiceChoice);

                if (trace.verbose)
                    trace.info("processCOVNotification -- response being sent.");

                server.confirmed_response(response, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
            }
        }
    }

    /**
     * Compares only against the last stored packet, so a duplicate is caught only when no other
     * notification arrived in between. For example, invoke id 5 from A, then 5 from B, then 5 from
     * A again is logged three times.
     */
    private boolean repeatEvent(BACnetPacket p)
    {
        // Simply look at the received invoke id and the source address.  Make sure they are different then
        // the last packet.

        if (lastPacket == null)
        {
            lastPacket = p;
            return false;
        }

        // Packets with service choice 2 are never treated as repeats, but they still become the
        // new reference.
        if (p.receivedServiceChoice == 2)
        {
            lastPacket = p;
            return false;
        }

        if ((p.receivedInvokeID == lastPacket.receivedInvokeID) && (p.getSourceAddress().equals(lastPacket.getSourceAddress())))
            return true;

        lastPacket = p;
        return false;

    }

    /**
     * index and priority stay -1 when their optional tags are absent; value holds the decoded
     * value as display text.
     */
    private static class BACnetPropertyValue
    {
        int propertyIdentifier;
        int index = -1;
        String value;
        int priority = -1;

        public String toString()
        {
            return '(' + BACnetDebug.tsPropid(propertyIdentifier) + ", " + index + ", " + value + ", " + priority + ") ";
        }

    }

    /**
     COV-Notification ::= SEQUENCE {
     subscriberProcessIdentifier [0] Unsigned32,
     initiatingDeviceIdentifier [1] BACnetObjectIdentifier,
     monitoredObjectIdentifier [2] BACnetObjectIdentifier,
     timeRemaining [3] Unsigned,
     listOfValues [4] SEQUENCE OF BACnetPropertyValue
     }
     */
    private static class COVNotification
    {
        int subscriberProcessIdentifier = 0;
        int initiatingDeviceIdentifier = 0;
        int monitoredObjectIdentifier = 0;
        int timeRemaining = 0;
        List<BACnetPropertyValue> listOfValues = new ArrayList<BACnetPropertyValue>();

        public String toString()
        {
            return subscriberProcessIdentifier + ", " + BACnet.intToDisplayString(initiatingDeviceIdentifier) + ", " + BACnet.intToDisplayString(monitoredObjectIdentifier) + ", " + timeRemaining + ", " + listOfValues.toString();
        }

    }

    /**
     Assumes the packet is in decode mode and the buffer points to COVNotification
     */
    private COVNotification decode(ASNBuffer buffer) throws CommException
    {
        COVNotification cov = new COVNotification();
        cov.subscriberProcessIdentifier = buffer.decodeUnsigned(0);
        cov.initiatingDeviceIdentifier = buffer.decodeObjectId(1);
        cov.monitoredObjectIdentifier = buffer.decodeObjectId(2);
        cov.timeRemaining = buffer.decodeUnsigned(3);

        buffer.decodeOpen(4);//[]
        // Loops until closing tag 4, or stops earlier if the buffer runs out, and then consumes
        // the closing tag.
        while (buffer.hasMore() && !buffer.isClose(4))
        {
            BACnetPropertyValue pv = new BACnetPropertyValue();
            pv.propertyIdentifier = buffer.decodeEnumerated(0);
            if (buffer.isContext(1))
            {
                pv.index = buffer.decodeUnsigned(1); // optional
            }
            // TODO need to decode the 'value' according to the propertyIdentifier
            // could do some generic stuff but wouldn't want to for certain ones.

            // The Value for this property identifier follows
            switch (pv.propertyIdentifier)
            {
                // A restart time is a timestamp choice wrapped in context tag 2, so the tag is
                // opened and closed explicitly around decodeTimeStamp; other values are read
                // generically from tag 2 into a string.
                case BACnet.PropertyId.TIME_OF_DEVICE_RESTART:
                    buffer.decodeOpen(2);
                    pv.value = decodeTimeStamp(buffer);
                    buffer.decodeClose(2);
                    break;
                default:
                    pv.value = buffer.decodeAnyIntoString(2);
                    break;
            }

            if (buffer.isContext(3))
                pv.priority = buffer.decodeUnsigned(3);

            cov.listOfValues.add(pv);
        }
        buffer.decodeClose(4);//[]
        return cov;
    }

    /**
     Decode a BACnetTimeStamp choice into a display string
     */
    private String decodeTimeStamp(ASNBuffer buffer) throws CommException
    {
        // Context 0 gives a time of four bytes joined without padding, e.g. bytes 9, 5, 30, 0 give
        // "9:5:30.0"; context 1 gives the unsigned number as text; anything else is read as a
        // date-time under tag 2.
        if (buffer.isContext(0))
        {
            byte[] time = buffer.decodeTime(0);
            return "" + time[0] + ":" + time[1] + ":" + time[2] + "." + time[3];
        }
        else if (buffer.isContext(1))
        {
            return "" + buffer.decodeUnsigned(1);
        }
        else
        {
            return buffer.decodeDateTime(2).toString();
        }
    }


}
