/*
 * Serves ReadPropertyMultiple in two passes. First it decodes every object and property reference
 * into containers. Then it encodes one complex ACK answering each reference in request order. Each
 * property gets either its value or an error in its place, so one bad object or property does not
 * fail the whole reply.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Read property multiple executor implementation (provides read property multiple service).
 *
 */
public class ReadPropertyMultipleServiceExecute implements IBACnetServiceExecutor {

    private final static CJTrace trace = new CJTrace(ReadPropertyMultipleServiceExecute.class);

    /**
     * Linear scan of the object's property ids. It returns false when the list is empty.
     */
    private boolean propertySupported(IBACnetObject object, int propid) {
        short[] propidarray = object.getAllPropids();
        for (int i = 0; i < propidarray.length; i++) {
            if (propidarray[i] == propid)
                return true;
        }
        return false;
    }

    public void execute(BACnetServer server, BACnetPacket p) throws CommException {
        int propid;
        IBACnetObject object;
        int index = -1;
        // Every container gets this same device string. Only the object id and the property
        // references drive the reply.
        String sdevid = "8:-1";

        //Strategy is to combine multiple reads into one packet.
        List<BACnetMultiplePropertyContainer> objectProperty_Lists = new ArrayList<BACnetMultiplePropertyContainer>(1);

        // Each pass reads one object id followed by a list bracketed by context tag 1. The inner
        // loop stops at the closing tag or when the packet runs out.
        while (p.hasMore()) {
            int objid = p.decodeObjectId(0);
            String sobjid = BACnet.intToString(objid);
            List<BACnetMultiplePropertyContainer.PropertyData> proprefs = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>(2);
            BACnetMultiplePropertyContainer bmpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, proprefs);
            //expect and get open tag for pid
            p.decodeOpen(1);

            while (p.hasMore() && !p.isClose(1)) {
                propid = p.decodeEnumerated(0);

                // An optional context tag 1 after the property id is the array index. Setting -1
                // for each property without a tag keeps one reference's index from carrying into
                // the next.
                if (p.isContext(1)) {
                    index = p.decodeUnsigned(1);
                } else
                    index = -1;

                if (trace.detail) {
                    trace.info("Read Property Request for: " +
                            "objid=" + BACnetDebug.tsObjid(objid) +
                            " propid=" + BACnetDebug.tsPropid(propid) +
                            (index != -1 ? ("index=" + index) : "") +
                            " ");
                }
                BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(propid, index, 8);
                proprefs.add(pd);
            }

            p.decodeClose(1);
            objectProperty_Lists.add(bmpc);
        }

        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);

        for (BACnetMultiplePropertyContainer bmpc : objectProperty_Lists) {
            // Unknown objects still get an entry. Their requested id is echoed, and every property
            // under them is answered with an unknown-object error.
            object = server.getDevice().getLocalObject(bmpc.getObjid());
            if (trace.detail) trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));

            int instance=-1;
            if (object != null) {
                response.encodeObjectId(0, object.getObjid());
                instance = BACnet.getObjidInstance(object.getObjid());
            }
            else {
                response.encodeObjectId(0, bmpc.getObjid());
                instance = BACnet.getObjidInstance(bmpc.getObjid());

            }
            response.encodeOpen(1);

            for (BACnetMultiplePropertyContainer.PropertyData pd : bmpc.getPropertyReferences()) {
                response.encodeEnumerated(2, pd.propid);
                //special case index 0 should be ok.
                if (pd.index != -1) {
                    response.encodeUnsigned(3, pd.index);
                }

                if (object == null) {
                    int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT,
                            BACnetErrorException.ERROR_UNKNOWN_OBJECT);
                    //write error into the stream
                    response.encodeError(5, reason);
                } else if((new ObjectHelper(object,"",instance).propertySupported(pd.propid))== true) {
                    // The cursor is saved before tag 4 is opened. If encoding fails, the open tag
                    // and any partial value bytes are both discarded and an unknown-property error
                    // takes their place.
                    int saveWritePointer = response.getWriteCursor();
                    try {
                        response.encodeOpen(4);
                        object.encodeProperty(response, pd.propid, pd.index);
                        response.encodeClose(4);
                    } catch (CommException ex) {
                        //something went wrong encoding the property, roll back and encode error
                        response.setWriteCursor(saveWritePointer);
                        int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                        //write error into the stream
                        response.encodeError(5, reason);
                    }

                } else {
                    // Properties that ObjectHelper reports as unsupported get the same
                    // unknown-property error as a failed encode.
                    int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                    //write error into the stream
                    response.encodeError(5, reason);
                }

                if (trace.detail) {
                    trace.info("         value=" + (object == null ? "UNKNOWN OBJECT" : object.tsProperty(pd.propid, pd.index)));
                }

            }
            response.encodeClose(1);
        }

        // The reply is sent once, after all objects are encoded. A request with no object
        // specifications yields an ACK holding only the service choice.
        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);

    }
}
