package com.callazo.green.comm;

/**
 * Provides callbacks for other applications to get information about
 * the Event messages that we see coming in.
 */
public interface IEventConsumer {
    /**
     * CMnet events can throw CommException; the BACnet callback cannot.
     */
    void processCMnetEvent(Packet p) throws CommException;
    void processBACnetEvent(Buffer buffer);
}
