package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.concurrent.atomic.AtomicBoolean;

/**
* This is a very simple base data link layer for the bacnet protocol.<p>
* On errors while reading, the data link layer retries before giving up.<p>
* Typically after the constructor is complete the application calls init() to initialize the datalink.
* Then you can call checkQueue to pick up queued messages.<p>
* We create a thread to read data to be sure we never miss messages.<p>
*/
abstract public class BaseDataLink
{
	private static final CJTrace trace = new CJTrace(BaseDataLink.class);

    /**
    * Objects of this class have a receive thread.
    */
    private class ReceiveThread extends Thread
    {
        private AtomicBoolean bAlive = new AtomicBoolean(true); // used to control thread life

        /** Perpetual method that reads in data.
        */
        public void run()
        {
            try
            {
                // Up to 100 failures in a row, about 2 s apart, are tolerated; the count is reset
                // after each success.
                int tries = 100;

                while(bAlive.get())
                {
                    try
                    {
                        Packet p = read();
                        process(p);
                        tries = 100;
                    } catch(InterruptedException ex) {
                        // ignore this shouldn't ever happen right now.
                    }
                    catch(Throwable e)
                    {
                        if(trace.general)
                            trace.error( "Throwable exception occured.  " + e.toString());
                        // Errors seen after close has cleared bAlive are not logged, since they
                        // come from shutting down.
                        if(bAlive.get())
                            CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Exception occured. Retrying. " + e.toString());

                        try { Thread.sleep(2000); } catch(InterruptedException ee) {}; // sleep a bit to see if it fixes itself
                        tries--;
                        // Rethrowing hands off to the outer catch, which logs and closes the link.
                        if(tries == 0)
                            throw e;
                    }
                }
            }
            catch(Throwable e)
            {
                if(trace.general)
                    trace.error( "Throwable exception occured thread ending " + e.toString());
                CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Too many errors. DataLink layer ending. " + e.toString());
                closeDataLink();
            }
        }
    }

    /**
    * Perform the data link initialization.
    */
    public void init() throws CommException
	{
        initializeDataLink();
    }


    /**
    * Queue of packets read by the receive thread.
    */
    protected PacketQueue receiveQueue = new PacketQueue();

    //data link statistics object to record data
    protected DLStatGroup DLObservable = null;


    /**
     * Retrieves the layer specific Statistic group.
     * @return DLObservable
     */
    public IStatGroup getStatGroup()
    {
        return DLObservable;
    }

    /**
    * The thread that reads in data.
    */
	private ReceiveThread receiveThread;

    /**
    * Start the data link processing.
	 * @param name The name to associate with this start.
    */
    public void start(String name)
    {
        receiveThread = new ReceiveThread();
		receiveThread.setName(name +  " Receive Thread");
		receiveThread.start();
    }

    /**
     * Defined as an overiddable method this method allows one to override the
     * packet address when transmitting
     *
     * @param addr the source address
     * @return the address to use as source
     */
    public Address getEffectiveSourceAddress(Address addr)
    {
        return addr;
    }

	/**
	 * Determine if the receive thread is still busy.  This may need to be overridden for protocols who do not have a separate receive thread.
	 * @return <code>true</code> if the thread is still executing, false otherwise
	 */
	public boolean isAlive()
	{
		if(receiveThread == null)
			return false;
		return receiveThread.isAlive();
	}


    /** Disconnect the connection to the device.
     */
    public void close()
	{
		//stop thread associated with this data link
		receiveThread.bAlive.set(false);
		// Interrupting and closing the link unblock a thread waiting in read so join can return.
		receiveThread.interrupt();

		//close the data link now.
		closeDataLink();

		//wait for thread to finish.
		try
		{
			receiveThread.join();
		}
		catch(InterruptedException ex)
		{
			//ignore
		}

		// After close, isAlive returns false and start must be called again; a second close
		// without start throws NullPointerException.
		receiveThread = null;

        // Stops the timed stat events; DLObservable must be set by then.
        DLObservable.close();

    }

	/**
	 * A simple call to read from the receive queue maintained by this class.
	 * @return The packet returned by this call or null.
	 */
    public Packet checkQueue(int timeout)
	{
        // Returns null if no packet arrives within the timeout.
        return receiveQueue.get(timeout);
	}

    /**
     * <p>Process the packet just read in.  By default other threads can just call
	 * <code>checkQueue</code> to get new data items.</p>
	 * <p>You can extend this by applying higher <code>Application layers</code> to data link layers.</p>
	 * @param p packet to process.
     */
	protected void process(Packet p)
	{
		//tag the packet type before queueing
		p.setPacketType(Packet.PACKET_TYPE_LPDU);

        receiveQueue.put(p);
	}

	protected abstract void initializeDataLink() throws CommException;
	protected abstract void closeDataLink();

    /**
	 * Read in data from the device.  This method must be overridden for each data link implementation.
	 * @return Packet read in from data link network.
	 */
    protected abstract Packet read() throws InterruptedException;
    /**
	 * Send data over the data link network.  This method must be overridden for each data link implementation.
	 * @param p The packet to send.
	 */
    public abstract void send(Packet p);


    protected String debugDump(Packet p)
    {
        byte bytes[] = p.getData();
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++)
        {
            int val = bytes[i] & 0xff;
            // Pads to two hex digits, e.g. 0x0A prints as "0a ".
            if(val < 0x10)
                buf.append('0');
            buf.append(Integer.toHexString(val));
            buf.append(" ");
        }

        return buf.toString();
    }
}
