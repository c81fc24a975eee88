/*
 * Handles a confirmed SubscribeCOV request: it reads the optional context-tagged fields 0 to 3,
 * looks up the named object on the server's local device, and answers with a Simple-ACK that
 * echoes the received service choice. If the object is not found, the request ends with an
 * unknown-object error. If any data follows tag 3, it ends with a too-many-arguments reject.
 * Neither of those paths sends the acknowledgement.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class SubscribeCOVServiceExecute implements IBACnetServiceExecutor
{        private static final CJTrace trace = new CJTrace(SubscribeCOVServiceExecute.class);
        @Override
        public void execute(BACnetServer server, BACnetPacket p) throws CommException
        {

        /* pull out the various parts of the message */
                int devid = -1;                //objid
                int pid = 0;
                boolean conf_req = false;
                int lifetime = 0;


                // Fields are checked in ascending tag order, and an absent field keeps the default
                // set above.
                if (p.isContext(0))            //process id
                    {
                    pid = p.decodeUnsigned(0);
                    }
                if (p.isContext(1))            //devid
                    {
                    devid = p.decodeObjectId(1);
                    }
                if (p.isContext(2))
                    {
                    conf_req = p.decodeBoolean(2);
                    }
               if (p.isContext(3))            //lifetime
                      {
                    lifetime = p.decodeUnsigned(3);
                    }

                if (trace.detail)
                    trace.info("Subscribe COV: " + "pid=" + pid + " devid=" + BACnetDebug.tsObjid(devid) + " ");

                IBACnetObject object = server.getDevice().getLocalObject(devid);

                if (trace.detail)
                    trace.info("Object was " + ((object == null) ? "(not found)" : "(found)"));

                // The error goes back to the requester in place of the acknowledgement.
                if (object == null)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, devid, -1, -1, -1);

                p.getReadCursor();

                                           /* don't allow any extra tagged pair data */
                if (p.hasMore())
                    {
                    if (trace.detail)
                        trace.info("Packet has extra data on end!");
                    throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, devid, -1, -1);
                    }

                /* the response carries no data, just the service choice */
                BACnetPacket response = p.createResponsePacket();

                // Resets the write positions so the only field written is the service choice set
                // next.
                response.resetWritePointers();

                response.setServiceChoice (p.receivedServiceChoice);

                // Sent as a Simple-ACK, the APCI type that carries no service data.
                server.confirmed_response(response, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
        }
}
