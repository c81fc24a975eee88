package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe FIFO of packets. All access is synchronized on the queue itself.
 */
public class PacketQueue {

    private List contents = new ArrayList();


    public synchronized boolean isEmpty() {
        return contents.isEmpty();
    }


    /**
     * Puts a single packet to the end of the queue.
     * @param p packet to add
     */
    public synchronized void put( Packet p ) {
        contents.add( p );
        // Only one waiting get is woken for each packet put.
        notify();
    }


    public synchronized void clear() {
        contents.clear();
    }


    /**
     * Waits up to a maximum of timeout milliseconds for a packet to arrive in the queue.
     * If no packet is available within the specified time, then this method returns null.
     * If a packet is available within the specified time interval, then this method
     * removes that packet from the queue and returns it.
     * @param timeout maximum wait in milliseconds
     * @return the first packet in the queue, or null if none arrived in time
     */
    public synchronized Packet get( int timeout ) {
        // The wait happens at most once. An interrupt, a spurious wakeup, or another consumer
        // taking the packet all make this return null before the timeout ends.
        if ( contents.isEmpty() ) {
            try {
                // Object.wait treats 0 as "wait with no limit".
                wait( timeout );
            }
            catch ( InterruptedException e ) {
                // ignore
            }

            if ( contents.isEmpty() ) return null;
        }

        Packet p = (Packet)contents.get( 0 );
        // Removing index 0 from an ArrayList shifts the rest, so each get costs time in proportion
        // to the queue length.
        contents.remove( 0 );
        return p;
    }

}
