package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Packet;

import java.io.IOException;

/**
 * Receives a copy of each packet that a watched data link sends or receives.
 */
public interface ITrafficWatcher {

    /**
     * This method will be called when the capture needs to start
     * @throws java.io.IOException so that if exceptions can be thrown at start time
     */
    public void start_watcher() throws IOException;

    /**
     * This method will be called for each packet that passes through the watched link
     * @param s source address of the request
     * @param d destination address of the request
     * @param bpacket the actual packet in question
     */
    public void watch_packet(Address s, Address d, Packet bpacket);

    /**
     * This method will be called when the capture is to be terminated.
     */
    public void end_watcher();
}
