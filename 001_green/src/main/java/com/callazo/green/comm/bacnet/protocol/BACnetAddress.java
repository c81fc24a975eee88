/*
 * Extends the generic Address with a BACnet network number, so an address is the pair of that
 * network and the bytes held by the base class. Equality needs both parts to agree, and the string
 * form puts a network prefix in front of the base text.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.common.comm.MediaType;

/**
        <p>This class represents a BACnet Address.</p>
*/


public class BACnetAddress extends Address
{
        public static final byte MAX_MAC_ADDRESS = 18;

        /**
         * Network number. toNetworkString shows 0 as local and 0xffff as global, and any other
         * value as the plain number. The no-argument constructor sets 0.
         */
        int net;

        public BACnetAddress()
        {
                super();
                net=0;
        }

        public BACnetAddress(int net,byte[] addr)
        {
                super(addr,null);
                this.net=net;
        }

        public BACnetAddress(int net,byte[] addr,byte[] subnetMask)
        {
                super(addr,subnetMask);
                this.net=net;
        }

        public boolean equals(Object obj)
        {
                // Differing networks fail fast only when obj is a BACnetAddress. For any other
                // type the result rests entirely on Address.equals.
                if(obj instanceof BACnetAddress)
                {
                        BACnetAddress that= (BACnetAddress)obj;
                        if(this.net!=that.net)
                        {
                                return false;
                        }
                }
                if(super.equals(obj))
                        return true;
                else
                        return false;
        }

        public String toString(MediaType type)
        {
                StringBuffer s=new StringBuffer();
                s.append(toNetworkString(net));
                s.append(super.toString(type));
                return s.toString();
        }

        private String toNetworkString(int net)
        {
                StringBuffer s=new StringBuffer();

                // For example, net 12 gives "12:", so the full string is "12:" followed by
                // whatever Address.toString yields for the media type.
                if(net==0)
                {
                        s.append("local:");
                }
                else if(net ==0xffff)
                {
                        s.append("global:");
                }
                else
                {
                        s.append(net+":");
                }
                return s.toString();

        }

        public final int getNetwork()
        {
                return net;
        }

        public final void setNetwork(int net)
        {
                this.net=net;
        }


}
