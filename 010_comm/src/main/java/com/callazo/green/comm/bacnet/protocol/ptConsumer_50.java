/*
 * Answers private-transfer request 50 by echoing back a list of character strings. process reads a
 * count from context tag 0 and that many strings from context tags 1 to count, then returns them
 * in the same layout inside tag 2 of a complex ack sent through the app layer.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class ptConsumer_50 implements IPTServiceConsumer
{
    private static final CJTrace trace = new CJTrace(ptConsumer_50.class);
    BACnetAppLayer applayer = null;

    public ptConsumer_50(BACnetAppLayer applayer)
    {
        this.applayer = applayer;
    }


    public void process(BACnetPacket packet)
    {
        if (trace.detail)
            trace.info("Process PT_50");

        try
        {
            int len = packet.decodeUnsigned(0);
            // A negative count ends processing with no reply; a count of 0 sends a reply holding
            // only the size.
            if (len < 0)
                return;
             
             List<String> result = new ArrayList<String>();
             
             // For a count of 2, the strings are read from context tags 1 and 2.
             for (int i=0; i< len; i++)
                 result.add(packet.decodeCharacterString(i+1));
             
             BACnetPacket response = packet.createResponsePacket();

             response.resetWritePointers();

             response.setServiceChoice(packet.receivedServiceChoice);

             response.encodeUnsigned(0, 24);
             
             response.encodeUnsigned(1, getServiceNumber());
             
             response.encodeOpen(2);
             
             response.encodeUnsigned(0,len);                          // size of array
             for (int i=0; i<len; i++)
                 response.encodeCharacterString(i+1, result.get(i), (byte) 0);          // we'll consider this string simple UTF-8

             response.encodeClose(2);
             applayer.confirmed_response(response, 48);

        }
        catch (CommException ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean useDeadList()
    {
        return false;
    }

    public int getServiceNumber()
    {
        return 50;
    }
}
