/*
 * Answers a ReadPropertyMultiple request in two passes. The first pass decodes the whole request
 * into containers, one per object id, each holding the property references found between that
 * object's [1] tags. The second pass looks up each object on the server's local device and writes
 * an entry for every reference into a single response. The entry carries the property value, or an
 * error code if the object is unknown or the property is not among the object's property ids. A
 * bad reference therefore yields an error entry instead of failing the whole request, and the
 * response is sent with type byte 48.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class ReadPropertyMultipleServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(ReadPropertyMultipleServiceExecute.class);

    /**
     * Scans the object's getAllPropids list linearly and compares each short element with the int
     * propid after widening, so a propid outside the short range never matches.
     */
    private boolean propertySupported(IBACnetObject object, int propid) {
        short[] propidarray = object.getAllPropids();

        for(int i = 0; i < propidarray.length; i++ ) {
            if ( propidarray[i] == propid)
                return true;
        }
        return false;
    }
    @Override
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {

        // Holds the array index of the current property reference; -1 means the request carried no
        // index.
        int index = -1;

        // The same device string goes into every container; the response pass finds objects
        // through server.getDevice() using only the container's object id.
        String sdevid = "8:-1";

        List<BACnetMultiplePropertyContainer> objectProperty_Lists = new ArrayList<BACnetMultiplePropertyContainer>(1);

        // Each outer iteration reads one object id and then its bracketed [1] list of property
        // references, until the packet has no bytes left.
        while ( p.hasMore() )
        {
            //get next portion of packet
            int objid = p.decodeObjectId(0);
            String sobjid = BACnet.intToString(objid);
            List<BACnetMultiplePropertyContainer.PropertyData> proprefs = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>(2);
            // The container keeps a reference to proprefs, so the references added below end up in
            // it.
            BACnetMultiplePropertyContainer bmpc = new BACnetMultiplePropertyContainer(sdevid,sobjid, proprefs);

            //decode opening [1]
            p.decodeOpen(1);

            while ( p.hasMore() )
            {
                // The closing [1] tag is only tested here, not consumed; decodeClose after the
                // loop consumes it.
                if (p.isClose(1))
                    break;

                int propid = p.decodeEnumerated(0);

                // Resets the index for each reference so that one without a [1] index does not
                // inherit the previous reference's value.
                index = -1;
                if ( p.isContext(1) )
                    index = p.decodeUnsigned(1);

                if (trace.detail) 
                    trace.info(  "Read Property Request for: objid=" + BACnetDebug.tsObjid(objid) + " " +
                                "propid=" + BACnetDebug.tsPropid(propid) + (index != -1 ? "index=" + index : "") + " ");

                //Processing of property data so we can build the response

                BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(propid, index, 8);
                proprefs.add(pd);
                
            }
            //decode closing [1]
            p.decodeClose(1);

            //Add to list of property lists that were returned from the request.
            objectProperty_Lists.add(bmpc);
        }

        // Decoding is finished before the response is built, so every request reference is known
        // before any output is written.
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers(); //clear out the buffer and create an empty response packet.
        response.setServiceChoice(p.receivedServiceChoice);
        //Build the response
        for (BACnetMultiplePropertyContainer bmpc : objectProperty_Lists)
        {
            IBACnetObject object = server.getDevice().getLocalObject(bmpc.getObjid());

            if (trace.detail) 
                trace.info(  "Object was : " + ( object == null ? "(not found)" : "(found)"));
            // Echoes the object's own id when it is found, otherwise the id exactly as requested.
            if ( object != null )
                response.encodeObjectId(0, object.getObjid());
            else
                response.encodeObjectId(0, bmpc.getObjid());

            response.encodeOpen(1);

            for ( BACnetMultiplePropertyContainer.PropertyData pd : bmpc.getPropertyReferences())
            {

                //encode property
                response.encodeEnumerated(2, pd.propid);
                // The index is written under tag 3 only when the request supplied one, mirroring
                // the request's form.
                if (pd.index != -1 )
                    response.encodeUnsigned(3, pd.index);

                // For an unknown object, each of its requested properties gets its own
                // unknown-object error under tag 5.
                if (object == null)
                {
                    int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT);
                    response.encodeError(5,reason);
                }
                else
                {
                    // encodeProperty is only called for properties listed by the object; any other
                    // propid gets an unknown-property error instead of a value.
                    if ( propertySupported(object, pd.propid) )
                    {
                        response.encodeOpen(4);
                        object.encodeProperty(response, pd.propid, pd.index);
                        response.encodeClose(4);

                    }
                    else
                    {
                        // unknown property: encode an error result for it
                        int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                        response.encodeError(5,reason);

                    }
                }
                if (trace.detail) trace.info(  "         value="    + (object!=null ? object.tsProperty(pd.propid, pd.index) : "UNKNOWN OBJECT"));
            }
            // Closes this object's [1] list; the next object's entry follows directly in the same
            // response.
            response.encodeClose(1);
        }

        server.confirmed_response(response, (byte) 48);

    }

}
