package com.callazo.green.comm.bacnet;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VDLQueue
{
    /**
     * Unbounded queue, so offer() in send() always succeeds and never blocks.
     */
    BlockingQueue<VDLPacket> queue = new LinkedBlockingQueue<VDLPacket>();

    public boolean send(VDLPacket p)
    {
        System.out.println("Send: " + toString());

        return queue.offer(p);
    }

    /**
     * Waits up to timeout for a packet. Returns null on timeout and on interrupt; after an
     * interrupt the thread's interrupt flag is set.
     */
    public VDLPacket receive(int timeout, TimeUnit tu)
    {
        try
        {
            VDLPacket packet = queue.poll(timeout, tu);
            if (packet != null)
            {
                System.out.println("Receive: " + toString());
            }
            return packet;
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored so the reader can tell an interrupt from a timeout.
            Thread.currentThread().interrupt();
            return null;
        }
    }

}
