/*
 * Processes an I-Am message: it reads the device id, max APDU, segmentation support and vendor id,
 * pairs them with the packet's source address, records the binding in the device's address binding
 * table and notifies I_AM listeners.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

public class IAmServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(IAmServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        // The decode order matches the order of the fields in the message.
        int devid = p.decodeObjectId(-1);
        int maxApdu = p.decodeUnsigned(-1);
        int segSupport = p.decodeEnumerated(-1);
        int vendorId = p.decodeUnsigned(-1);
        BACnetAddress address = (BACnetAddress) p.getSourceAddress();
        BACnetAddressBinding addrbind = new BACnetAddressBinding(devid, address, maxApdu, segSupport, vendorId);
        // An I-Am without a usable source address is rejected.
        if(addrbind.getAddress() == null || addrbind.getAddress().getLen() == 0)
        {
            if(trace.general) trace.info("******** I am came in with no source **********");
            throw new BACnetClientException(
                BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID,
                "No source in the I-AM");
        } else
        {
            if(trace.detail) trace.info("I-Am:    devid=" + BACnetDebug.tsObjid(addrbind.getDevid()) + " max_apdu=" + addrbind.getMaxApdu() + " seg_sup="
                    + addrbind.getSegSupport() + " vendor_id=" + addrbind.getVendorId() + "\n         " + "address=" + addrbind.getAddress().toString(MediaType.UNKNOWN));
            // Listeners are notified only after the binding is stored, so they can already find it
            // in the table.
            server.getDevice().getAddressBindingTable().addAddressBinding(addrbind, true);
            server.getDevice().notifyListeners(StackListener.I_AM, addrbind);
        }
    }
}
