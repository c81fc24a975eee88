package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

/**
 * Create and manage a Base DataLink.
 * All specific data link layers are derived from this base class.
 */
public abstract class BaseDataLink
{
    private final static CJTrace trace = new CJTrace(BaseDataLink.class);


    /**
     * Only one receive thread per data link is kept, in receiveThread. Calling start again
     * replaces the reference without stopping the earlier thread.
     */
    private class ReceiveThread extends Thread
    {
        private boolean bAlive = true;

        /**
         * A method containing the code to execute in this thread.
         * This routine wraps the packet processing in a while loop
         * until the thread is stopped.
         * If too many calls fail, the data link is closed.
         */
        public void run()
        {
            try
            {
                // Continue execution only if the thread is alive.
                int tries = 100;
                while (bAlive)
                {
                    try
                    {
                        Packet p = read();
                        process(p);
                        tries = 100;
                    }
                    catch (InterruptedException ex)
                    {
                        // Did someone request a shutdown?
                    }
                    catch (Throwable e)
                    {
                        if (trace.general) trace.error("Throwable exception occured.  " + e.toString());

                        // During shutdown a failure is expected, so it is not logged.
                        if(bAlive)
                          CommEnvironment.logError(4017,"Exception occured. Retrying. " + e.toString());

                        try
                        {
                          // wait two seconds and retry
                          Thread.sleep(2000);
                        }
                        catch(InterruptedException ee)
                        {
                        }

                        // Decrement the number of retries.  If we are all
                        // the way through them, end the thread.
                        if (--tries == 0)
                        {
                            // Throwing moves control to the outer handler, which closes the data
                            // link.
                            throw e;
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                if (trace.general) trace.error("Throwable exception occured thread ending " + e.toString());
                CommEnvironment.logError(4017,"Too many errors. DataLink layer ending. " + e.toString());
                // Once the retry budget is used up the data link is closed here, while the thread
                // itself exits without a call to close.
                closeDataLink();
            }
        }
    };

    protected PacketQueue  receiveQueue = new PacketQueue();
    protected DLStatGroup  DLObservable = null;
    private   ReceiveThread receiveThread;

    /**
     * @return the statistics group of this data link
     */
    public IStatGroup getStatGroup()
    {
      // This is null until a subclass assigns DLObservable.
      return DLObservable;
    }

    /**
     * Verify the parameters for the data link and initialize them.
     * @throws CommException if unable to open the base medium
     */
    public void init()
        throws CommException
    {
        initializeDataLink();
    }

    /**
     * This method launches the receive thread.
     * @param name to display for the thread
     */
    public void start(String name)
    {
        // Now start receiving from the datalink.
        receiveThread = new ReceiveThread();
        receiveThread.setName(name + " Receive Thread");
        receiveThread.start();
    }

    /**
     * Get the source address that should be used for the given address.
     * Subclasses may override this; default is the same address.
     *
     * @param addr    address for the device
     * @return      address for the device that should be used
     */
    public Address getEffectiveSourceAddress(Address addr)
    {
        return addr;
    }

    /**
     * Get the status of the receive thread.
     *
     * @return true if the thread is alive.  False otherwise.
     */
    public boolean isAlive()
    {
        if (receiveThread == null)
            return false;
        else
            return receiveThread.isAlive();
    }

    /**
     * Halt the thread and close the connection to the Base Medium.
     * This method closes the connection and then the thread.
     */
    public void close()
    {
        // Stop the receive thread.
        receiveThread.bAlive = false;
        // The interrupt wakes a read or sleep that is blocked, so the loop can notice bAlive is
        // false.
        receiveThread.interrupt();

        // disconnect the data link from the driver
        closeDataLink();

        // Allow the thread to die, then free it.
        try
        {
            receiveThread.join();
        }
        catch (InterruptedException e)
        {
        }

        receiveThread = null;
        // DLObservable must be set by then, or this throws. Closing it unschedules the timed
        // statistics events.
        DLObservable.close();
    }

    /**
     * Check if anything is in the buffer
     * @param timeout time to wait for a packet
     * @return the Packet or null if nothing is in the queue
     */
    public Packet checkQueue(int timeout)
    {
        return receiveQueue.get(timeout);
    }

    /**
     * Process the received packet.
     * @param p packet that was received
     */
    protected void process(Packet p)
    {
        // Every received packet is marked with type 3 before it is queued.
        p.setPacketType(3);
        receiveQueue.put(p);
    }

    /**
     * Send the packet to the destination address.
     * @param p Packet to send
     */
    abstract public void send(Packet p);

    /**
     * Make the connection to the Base Medium
     *
     * @exception CommException if unable to open the base medium
     */
    abstract protected void initializeDataLink()
        throws CommException;

    /**
     * Disconnect from the Base Medium.
     */
    abstract protected void closeDataLink();

    /**
     * Read from the Base Medium that is connected.
     *
     * @return a packet from the base wiring.
     */
    abstract protected Packet read()
        throws InterruptedException;

    /**
     * Debug routine to dump out the packet that was just received or is about to be sent
     */
    protected String debugDump(Packet p)
    {
        byte []bytes = p.getData();

        StringBuffer buf = new StringBuffer( bytes.length * 2 );

        for (int i = 0; i < bytes.length; i++)
        {
            int val = bytes[i] & 0xFF;
            if ( val < 0x10 ) {
                buf.append( '0' );
            }
            buf.append( Integer.toHexString( val ) );

            buf.append( " " );
        }
        return buf.toString();
    }
}
