/*
 * Holds one address binding: a device id paired with its BACnetAddress, plus the max APDU,
 * segmentation support and vendor id recorded for that device. Two bindings are equal when the
 * device id and the address match, and the three properties play no part. The two-argument
 * constructor marks those properties unknown with -1. The no-argument one leaves them 0 and the
 * address null until the setters fill them.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.comm.MediaType;

/*
        This class is needed to maintain the Address Binding as defined in the BACnet Specification.
 */

public class BACnetAddressBinding
{
        //instance of device.
        int devid;
        //total MAC address
        BACnetAddress address;
        //BACnet defined Properties
        int maxApdu;
        int segSupport;
        int vendorId;


        /**
         * Leaves address null. Both equals and toString dereference it, so setAddress must run
         * before either is used.
         */
        public BACnetAddressBinding()
        {
        }

        //used when needing only to store basic info (binding).
        public BACnetAddressBinding(int devid,BACnetAddress address)
        {
                this.devid=devid;
                this.address=address;
                this.vendorId=-1;
                this.segSupport=-1;
                this.maxApdu=-1;

        }
        public BACnetAddressBinding(int devid, BACnetAddress address,int maxApdu,int segSupport,int vendorId)
        {
                this.devid=devid;
                this.address=address;
                this.maxApdu=maxApdu;
                this.segSupport=segSupport;
                this.vendorId=vendorId;

        }

        public boolean equals(BACnetAddressBinding that)
        {
                // that must be non-null. The device id is compared first and address equality
                // decides the rest, so bindings differing only in maxApdu, segSupport or vendorId
                // compare equal.
                if(this.devid!=that.devid)
                        return false;

                return this.address.equals(that.address);

        }

        public boolean equals(Object that)
        {
                // Sends bindings to the typed overload. Null or any other type gives false because
                // instanceof fails.
                if(that instanceof BACnetAddressBinding)
                        return this.equals((BACnetAddressBinding) that);
                else
                        return false;
        }

        public String toString()
        {
                return "Device Instance " + BACnet.getObjidInstance(devid) + " has Address " + address.toString(MediaType.UNKNOWN);
        }

        public int getDevid()
        {
                return devid;
        }

        public BACnetAddress getAddress()
        {
                return address;
        }

        public int getMaxApdu()
        {
                return maxApdu;

        }

        public int getSegSupport()
        {
                return segSupport;
        }

        public int getVendorId()
        {
                return vendorId;
        }


        public void setDevid( int devid )
        {
                this.devid=devid;
        }

        public void setAddress( BACnetAddress address )
        {
                this.address=address;
        }


        public void setMaxApdu(int maxApdu)
        {
                this.maxApdu=maxApdu;
        }

        public void setSegSupport(int segSupport)
        {
                this.segSupport=segSupport;
        }

        public void setVendorId(int vendorId)
        {
                this.vendorId=vendorId;
        }


}
