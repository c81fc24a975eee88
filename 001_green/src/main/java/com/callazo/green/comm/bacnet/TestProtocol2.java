/*
 * Runs a background polling loop against one BACnet device through a client service. Each cycle
 * sends a Who-Is limited to that device, waits a second, reads one property synchronously and
 * traces the decoded value, then waits thirty seconds. The static start creates the instance and
 * its thread, and stop sets the done flag, which the loop checks only at the top of each cycle.
 * Property pairs a property id with a type code that selects how dumpResult decodes the returned
 * buffer.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

import java.util.ArrayList;
import java.util.List;

public class TestProtocol2 implements Runnable
{
    private final static CJTrace trace = new CJTrace(TestProtocol2.class);

    boolean done = false;
    static TestProtocol2 me = null;

    CJService          service    = null;
    TuningParameter    waitTime   = null;
    private static Thread testThread;
    private int deviceId;
    private List propertyList;
    int currentIndex = 0;

    class Property
    {
        int id   = 0;
        int type = 0;

        Property(int id, int type) {this.id = id; this.type = type; }
        public int getId() {return id;}
        /**
         * Type codes 9, 4, 8 and 5 select enumerated, unsigned, character string and real
         * decoding, and any other code prints the raw bytes. A CommException is swallowed, so the
         * trace then shows valuestr as it stood before the failing decode.
         */
        public void dumpResult(Buffer result) {
            int    nvalue = 0;
            float  fvalue = 0.0f;
            String svalue = "";
            int    evalue = 0;
            String valuestr = "";
            try {
                switch (type) {
                    case 9:
                        evalue = ((ASNBuffer)result).decodeEnumerated(-1);
                        valuestr = "Value = " + evalue;
                        break;
                    case 4:
                        nvalue = ((ASNBuffer)result).decodeUnsigned(-1);
                        valuestr = "Value = " + nvalue;
                        break;
                    case 8:
                        svalue = ((ASNBuffer)result).decodeCharacterString(-1);
                        valuestr = "Value = " + svalue;
                        break;
                    case 5:
                        fvalue = ((ASNBuffer)result).decodeReal(-1);
                        valuestr = "Value = " + fvalue;
                        break;
                    default:
                    {
                        // unknown type: dump the raw bytes in hex
                        byte[] data = result.getData();
                        for (int i = 0; i < data.length; i++)
                        {
                            // Masking with 0xFF prints each byte as unsigned, so byte -1 gives
                            // "ff"; values below 16 print as a single digit with no padding.
                            valuestr += Integer.toHexString(data[i] & 0xFF) + " ";
                        }
                        break;
                    }
                }
            } catch (CommException i) {
            }
            if (trace.detail) trace.info(valuestr);
        }
    }

    public TestProtocol2(CJService service, String device, TuningParameter waitTime)
    {
        // The device string is converted once here and reused both as the Who-Is range and for the
        // object id in each read.
        this.deviceId   = BACnet.stringToInt(device);
        this.service    = service;
        this.waitTime   = waitTime;
        this.propertyList = new ArrayList();
        // run only ever reads this first entry, and its type 8 makes dumpResult decode a character
        // string.
        propertyList.add(new Property(77, 8));
    }

    public void run()
    {
        System.out.println("Starting test");
        // Each cycle lasts at least about 31 seconds, so after stop the thread can keep going for
        // up to that long before it exits.
        while (!done) {
            whoIs();
            try {
                Thread.currentThread().sleep(1000);
            } catch (InterruptedException ee) {}
            readProperty((Property)propertyList.get(0));
            try {
                Thread.currentThread().sleep(30000);
            } catch (InterruptedException ee) {}
        }
        System.out.println("Stopping test");
    }

    private void whoIs()
    {
        // Use low and high as the same device id.
        ((BACnetClientService)service).getClientHelper().testSendWhoIs(deviceId, deviceId);
        if (trace.detail) trace.info("Sent WhoIs for " + deviceId);
    }

    private void readProperty(Property property)
    {
        Buffer result = null;

        try {
            // The same object id string fills both identifier arguments of the container.
            int    devid = BACnet.makeObjid(8, deviceId);
            String id    = BACnet.intToString(devid);
            BACnetPropertyContainer bpc = new BACnetPropertyContainer(id,id,property.getId(),-1,-1);
            BACnetServiceRequest request = new BACnetServiceRequest(101,20,bpc,null);
            // After the synchronous call returns, the result is read back from the same container
            // the request carried.
            service.doSyncServiceRequest(request,waitTime);
            result = ((BACnetPropertyContainer)request.getArgs()).getBuffer();
            property.dumpResult(result);
            if (trace.detail) trace.info("Sent readProperty");
       } catch (Exception e) {
           // Any exception from building or sending the request is only traced, so the polling
           // loop keeps running.
           if (trace.general) trace.error("ReadProperty Exception:",e);
       }
    }

    public static void start(CJService service, String device, TuningParameter waitTime)
    {
        // Each call replaces me and testThread, so stop only flags the newest instance, and
        // earlier threads keep looping.
        me = new TestProtocol2(service,device,waitTime);
        testThread = new Thread(me);
        testThread.start();
    }

    public static void stop()
    {
        if (me != null) me.done = true;
    }
}
