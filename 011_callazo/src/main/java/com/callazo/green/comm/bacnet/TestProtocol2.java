/*
 * Runs a background test loop against one BACnet device until it is stopped. Each cycle sends a
 * Who-Is for the device, waits one second, reads one property of the device object and traces the
 * decoded value, then sleeps thirty seconds. start builds an instance, keeps it in the static me
 * and runs it on a new thread. stop sets that instance's done flag, which the loop checks only at
 * the top of each cycle, so a running cycle finishes first.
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

public class TestProtocol2 implements Runnable
{
    private static final CJTrace trace = new CJTrace(TestProtocol2.class);

    /**
     * Checked once per cycle, so after stop the loop can keep going for about 31 seconds: the 1 s
     * and 30 s sleeps plus the call times.
     */
    boolean done = false;
    private static Thread testThread;
    /**
     * Holds the instance made by the latest start call, which stop acts on.
     */
    static TestProtocol2 me = null;
    Service service = null;
    TuningParameter waitTime = null;
    private int deviceId;
    private List propertyList;

    int currentIndex = 0;

    /**
     * Pairs a property id, which readProperty sends, with a type code that picks how dumpResult
     * decodes the reply.
     */
    class Property
    {
        int id = 0;
        int type = 0;

        Property(int id, int type)
        {
            this.id = id;
            this.type = type;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Casts the result to ASNBuffer and decodes it for type codes 8 (character string), 5
         * (real), 4 (unsigned) and 9 (enumerated). Any other code gets the raw bytes as hex. If
         * decoding throws CommException, valuestr stays empty. Output goes to the trace only when
         * detail tracing is on.
         */
        public void dumpResult(Buffer result)
        {
            String valuestr = "";
            try
            {
                switch (type)
                {
                case 8:
                    {
                        String svalue = ((ASNBuffer) result).decodeCharacterString(-1);
                        valuestr = "Value = " + svalue;
                    }
                    break;
                case 5:
                    {
                        float fvalue = ((ASNBuffer) result).decodeReal(-1);
                        valuestr = "Value = " + fvalue;
                    }
                    break;
                case 4:
                    {
                        int nvalue = ((ASNBuffer) result).decodeUnsigned(-1);
                        valuestr = "Value = " + nvalue;
                    }
                    break;
                case 9:
                    {
                        int evalue = ((ASNBuffer) result).decodeEnumerated(-1);
                        valuestr = "Value = " + evalue;
                    }
                    break;

                default:
                    byte[] data = result.getData();
                    // Hex is not zero-padded and each byte gets a trailing space, so the bytes
                    // {0x05, 0xFF} give "5 ff ".
                    for (int i = 0; i < data.length; i++)
                        valuestr += Integer.toHexString((int)(data[i] & 0xff)) + " ";
                }
            }
            catch (CommException ex)
            {
            }
            if (trace.detail)
                trace.info(valuestr);
        }
    }

    /**
     * Sets up the test for the given device and the list of properties to read.
     */
    public TestProtocol2(Service service, String device, TuningParameter waitTime)
    {
    		this.deviceId = BACnet.stringToInt(device);
    		this.service = service;
        this.waitTime = waitTime;
        propertyList = new ArrayList();
        // This is the only list entry, and run reads only index 0. Type 8 makes dumpResult decode
        // the reply as a character string.
        propertyList.add(new Property(77, 8));

    }

    /**
     * This is the main thread of the test
     */
    public void run()
	{
		System.out.println("Starting test");

		while (done == false)
		{
		    whoIs();
		    try
            {
                // An InterruptedException during either sleep is ignored, so an interrupt only
                // shortens the wait and does not end the loop.
                Thread.currentThread();
                Thread.sleep( 1000);
            }
            catch (InterruptedException ee)
            {
            }
		    readProperty((Property)propertyList.get(0));
			try
			{
				Thread.currentThread();
				
				long sleepTime = 30000;
				Thread.sleep( sleepTime);
			}
			catch (InterruptedException ee)
			{
			}
		}
		// Show the end of the test
		System.out.println("Stopping test");
	}

    /**
     * Do a whois and inform the trace
     */
    private void whoIs()
	{
		((BACnetClientRequestProcessor)service.getRequestProcessor()).getClientHelper().testSendWhoIs( deviceId, deviceId);
		if (trace.detail)
			trace.info( "Sent WhoIs for " + deviceId);
	}

    /**
     * Builds the device object identifier from the DEVICE type and deviceId, turns it into a
     * string and passes it as both identifier arguments. Any exception is caught here, including a
     * ClassCastException from dumpResult, and it is logged only under general tracing. "Sent
     * readProperty" is traced only after the result has been dumped.
     */
    private void readProperty(Property property)
    {
        Buffer result = null;

		try
		{
		    int devid = BACnet.makeObjid(BACnet.ASN_OBJTYPE_DEVICE, deviceId);
		    String id = BACnet.intToString(devid);
		    result = BACnetServiceUtility.readProperty( service, waitTime, id, id, (short)property.getId(), -1);
		    
		    property.dumpResult(result);
			if (trace.detail)
				trace.info( "Sent readProperty");
		}
		catch (Exception e)
		{
			if (trace.general)
				trace.error("ReadProperty Exception:", e);
		}
    }

    /**
     * Each call replaces me with a new instance and starts another thread.
     */
    public static void start(Service service, String device, TuningParameter waitTime)
	{
		me = new TestProtocol2( service, device, waitTime);
		testThread = new Thread( me);
		testThread.start( );
	}

    /**
     * Does nothing if start was never called.
     */
    public static void stop()
	{
		if (me != null)
			me.done = true;
	}
}
