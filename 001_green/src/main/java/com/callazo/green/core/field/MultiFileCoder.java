/*
 * Builds and parses a multi-file read: encode writes one entry per access specifier into an ASN
 * buffer, and decode walks the response in the same list order, handing each returned octet string
 * to the shared FileCoder to fill the owning node. The list given to decode must therefore be the
 * list, in the same order, that was given to encode. Failures are recorded on the nodes through
 * FieldDataSession rather than thrown to the caller.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class MultiFileCoder extends Coder
{
    private static final CJTrace trace = new CJTrace(MultiFileCoder.class);
    /**
     * Single shared instance handed out by getCoder; the class keeps no per-call state in fields,
     * so one instance serves every request.
     */
    private static MultiFileCoder theCoder = new MultiFileCoder();

    MultiFileCoder()
    {
    }

    public static MultiFileCoder getCoder()
    {
        return theCoder;
    }

    public void decode(List accessList, ASNBuffer buffer) throws CommException
    {
        // A context tag 0 marks an error response; the one error decoded from it is applied to
        // every node in the list, so none is left without a result.
        if (buffer.isContext(0))
        {
            short reason = (short) buffer.decodeError(0);
            CJException ex = new BACnetException(reason, "Error came from device in response to our read multi-file request.");
            if (trace.on)
                trace.error("Error returned from field (" + BACnetException.getErrorClass(reason) + "," +
                        BACnetException.getErrorCode(reason) + ")", ex);

            Iterator iter = accessList.iterator();
            while (iter.hasNext())
            {
                AccessSpecifier access = (AccessSpecifier) iter.next();
                CoreNode node = access.getOwner();
                FieldDataSession.setErrorOnNode(node, ex);
            }
            return;
        }

        // Results sit inside opening tag 1 and are matched to accesses only by position: the third
        // octet string belongs to the third access.
        buffer.decodeOpen(1);
        Iterator iter = accessList.iterator();
        while (iter.hasNext())
        {
            AccessSpecifier access = (AccessSpecifier) iter.next();
            // When the response is shorter than the list, the loop stops and the nodes of the
            // remaining accesses are neither filled nor given an error.
            if (buffer.hasMore())
            {
                CoreNode node = access.getOwner();
                Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
                byte[] data = buffer.decodeOctetString(-1);
                if (trace.detail)
                    trace.info("Access=" + access.toString() + " == " + CJIO.byteArrayToString(data));

                FileCoder filecoder = FileCoder.getCoder();
                // A failing decode marks only this node and the loop goes on, so one bad entry
                // does not stop the others.
                try
                {
                    filecoder.readFile(node, new Buffer(data), access.getSize(), encoding);
                }
                catch (CJException e)
                {
                    if (trace.on)
                        trace.error("Decoding for " + node + " failed. ", e);
                    FieldDataSession.setErrorOnNode(node, e);
                }
            }
            else
            {
                // the response holds fewer entries than the request. print an error to the log and break out
                // in order to at least process the data we received.
                if (trace.on)
                    trace.error("Buffer emptied before our accessList did. Current access=" + access);
                break;
            }
        }
    }

    public ASNBuffer encode(List accessList) throws CJException
    {
        ASNBuffer buffer = new ASNBuffer(480);

        // The file instance is read from the first access only, so the list must be non-empty
        // (get(0) fails otherwise) and the objects of later accesses are not encoded.
        AccessSpecifier acc0 = (AccessSpecifier) accessList.get(0);
        int instance = BACnet.getObjidInstance(BACnet.stringToInt(acc0.getObject()));
        buffer.encodeUnsigned(0, instance);

        buffer.encodeOpen(1);
        Iterator iter = accessList.iterator();
        while (iter.hasNext())
        {
            AccessSpecifier access = (AccessSpecifier)iter.next();
            int size = access.getSize();

            // Sizes 1, 2 and 4 are sent as the offset under a context tag whose number equals the
            // size, e.g. size 2 at offset 10 gives tag 2 holding 10.
            if (size == 1)
            {
                buffer.encodeUnsigned(1, access.getOffset());
            }
            else if (size == 2)
            {
                buffer.encodeUnsigned(2, access.getOffset());
            }
            else if (size == 4)
            {
                buffer.encodeUnsigned(4, access.getOffset());
            }
            else
            {
                // Any other size, e.g. 8 at offset 10, goes in a constructed tag 5 holding the
                // size 8 and then the offset 10.
                buffer.encodeOpen(5);
                buffer.encodeUnsigned(-1, size);
                buffer.encodeUnsigned(-1, access.getOffset());
                buffer.encodeClose(5);
            }
        }
        buffer.encodeClose(1);
        return buffer;
    }
}
