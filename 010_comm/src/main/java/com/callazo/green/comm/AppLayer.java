package com.callazo.green.comm;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The place holder for AppLayer.
 */
public abstract class AppLayer {

    /**
     * the last response packet that is received from this layer.
     */
    protected BlockingQueue<Packet> responseQueue = new LinkedBlockingQueue<Packet>();

    /**
     * place holder for APPLayer init.
     */
    protected void init() {
    }

    /**
     * place holder for APPLayer close.
     */
    protected void close() {
    }

    /**
     * Checks if the response queue contains a packet.
     * @return the response packet.
     */
    protected Packet checkResponseQueue() {
        try {
	        // This waits at most one second. A null result means either a timeout or an
	        // interruption.
	        return responseQueue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt status is not restored here; the caller simply sees null.
            return null;
        }
    }

    /**
     * Clear a response queue.
     */
    protected void clearResponseQueue() {
        responseQueue.clear();
    }
}
