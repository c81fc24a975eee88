/*
 * Carries one BACnet packet together with its destination and source addresses. These objects are
 * what a virtual data link's queues hold.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

public class VDLPacket implements Cloneable
{
    Address destination;
    Address source;
    BACnetPacket packet;

    public VDLPacket(Address dest, Address source, BACnetPacket p)
    {
        destination = dest;
        this.source = source;
        packet = p;
    }

    public BACnetPacket getBACnetPacket()
    {
        return packet;
    }

    public Address getDestination()
    {
        return destination;
    }

    public Address getSource()
    {
        return source;
    }

    /**
     * Clones both addresses, so changing them on the copy leaves the original alone. The
     * BACnetPacket reference is shared by the original and the copy. The class implements
     * Cloneable, so Object.clone does not throw here.
     */
    public synchronized Object clone()
    {
        VDLPacket p = null;

        try
        {
            // Get memberwise copy
            p = (VDLPacket) super.clone();

            // Clone objects pointed to by reference
            if (source != null)
                p.source = (Address) source.clone();
            if (destination != null)
                p.destination = (Address) destination.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
        return (Object) p;
    }

}
