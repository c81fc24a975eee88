/*
 * Drives a repeating BACnet check against one device on a background thread: start() builds the
 * single static instance and its thread, and run() loops sending a WhoIs for the device, pausing
 * one second, reading one property of its device object through the service and logging the
 * decoded value, then pausing thirty seconds. stop() only sets the done flag, so the loop ends
 * when it next tests that flag, after the current cycle finishes.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;

public class TestProtocol2
        implements Runnable
{
    private static final CJTrace trace = new CJTrace(TestProtocol2.class);
    
    /**
     * Read only at the top of each loop pass; stop() sets it from another thread.
     */
    boolean done = false;
    static TestProtocol2 me = null;
    Service service = null;
    TuningParameter waitTime = null;
    private static Thread testThread;
    private int deviceId;
    private List propertyList;
    int currentIndex = 0;

    /**
     * One property to read: id is the property identifier sent in the request, and type picks how
     * dumpResult decodes the reply.
     */
    class Property {
        int id = 0;
        int type = 0;

        Property(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        /**
         * Decodes the reply with the ASN decoder chosen by type (4 unsigned, 5 real, 8 character
         * string, 9 enumerated) and otherwise lists the raw bytes in hex; a CommException leaves
         * valuestr as built so far, and the text is logged only when detail tracing is on.
         */
        public void dumpResult( Buffer result ) {
            String valuestr = "";
            try {
                switch( type ) {
                    case 4:
                        int nvalue = ((ASNBuffer) result).decodeUnsigned(-1);
                        valuestr = "Value = " + nvalue;
                        break;
                    case 5:
                        float fvalue = ((ASNBuffer) result).decodeReal(-1);
                        valuestr = "Value = " + fvalue;
                        break;
                    case 8:
                        String svalue = ((ASNBuffer) result).decodeCharacterString(-1);
                        valuestr = "Value = " + svalue;
                        break;
                    case 9:
                        int evalue = ((ASNBuffer) result).decodeEnumerated(-1);
                        valuestr = "Value = " + evalue;
                        break;
                    default:
                        // unknown type: dump the raw bytes in hex
                        byte data[] = result.getData();
                        for (int i = 0; i < data.length; i++) {
                            // Masking with 0xff keeps negative bytes positive, so the bytes 0x0A
                            // and 0xFF print as "a ff ".
                            valuestr = valuestr + Integer.toHexString(data[i] & 0xff) + " ";
                        }
                        break;
                }
            }
            catch (CommException e) {
            }
                if (trace.detail) trace.info(valuestr);
        }

    }

    public TestProtocol2(Service service, String device, TuningParameter waitTime) {
        this.deviceId = BACnet.stringToInt(device);
        this.service = service;
        this.waitTime = waitTime;
        propertyList = new ArrayList();
        // This is the only entry, so run() always reads index 0; type 8 makes its reply decode as
        // a character string.
        propertyList.add( new Property( 77, 8 ));
    }


    public void run() {
        System.out.println("Starting test");
        while (!done) {
            whoIs();
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
            }
            // The one-second pause after the WhoIs comes first, and an interrupt only ends the
            // current sleep early.
            readProperty( (Property)propertyList.get( 0 ));
            try {
                Thread.sleep(30000L);
            }
            catch (InterruptedException e) {
            }
        }
        System.out.println("Stopping test");

    }


    private void whoIs() {
        ( (BACnetClientRequestProcessor) service.getRequestProcessor() ).getClientHelper().testSendWhoIs(deviceId, deviceId);
        if (trace.detail) trace.info( "Sent WhoIs for " + deviceId );
    }

    private void readProperty( Property property ) {
        Buffer result = null;
        try {
            // object type 8 is the device object
            int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, deviceId);
            String id = BACnet.intToString(devid);
            result = BACnetServiceUtility.readProperty(service, waitTime, id, id, (short) property.getId(), -1);
            property.dumpResult( result );
            if (trace.detail) trace.info( "Sent readProperty" );
        }
        catch (Exception e) {
            if (trace.general) trace.error( "ReadProperty Exception:", e);
        }
    }


    /**
     * Each call replaces the static instance and thread, so stop() reaches only the most recently
     * started test.
     */
    public static void start(Service service, String deviceId, TuningParameter waitTime)
    {
        me = new TestProtocol2( service, deviceId, waitTime );
        testThread = new Thread(me);
        testThread.start();
    }

    public static void stop()
    {
        if (me != null) me.done = true;
    }


}
