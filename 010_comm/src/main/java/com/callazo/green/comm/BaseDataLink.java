package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * This is the base class for all Framework supported DataLinks.  
 * The subclasses of this base class should use the methods in this
 * base class to support connections like BACnet/Ethernet, RNet, etc.
 * </p>
 */
public abstract class BaseDataLink
{
    public IStatGroup getStatGroup()
    {
        return DLObservable;
    }

    /**
     * initialize the data link 
     * @throws CommException on error.
     */
    public void init() throws CommException
    {
        initializeDataLink();
    }
    
    /**
     * start the data link 
     * @param name a string name for the data link thread
     */
    public void start(String name)
    {
        receiveThread = new ReceiveThread();
        receiveThread.setName(name + " Receive Thread");
        receiveThread.start();
    }
    
    /**
     * @param addr the address to check for a local address
     * @return defaults to the same address.
     */
    public Address getEffectiveSourceAddress(Address addr)
    {
        return addr;
    }
    
    /**
     * @return true if the receive thread is running
     */
    public boolean isAlive()
    {
        if (receiveThread == null)
            return false;
        else
            return receiveThread.isAlive();
    }
    
    /**
     * This reads the next incoming packet from the datalink
     * It must contain the entire packet that should be processed.
     * If a thread is blocked on this, it should be interrupted.
     * 
     * @return the next packet to be processed
     */
    protected abstract Packet read() throws InterruptedException;
    
    /**
     * close the Data link 
     */
    public void close()
    {
        // The flag is cleared before the interrupt, so the receive loop sees the stop request when
        // read() is woken.
        receiveThread.bAlive.set(false);
        receiveThread.interrupt();
        // The link is closed before join so that a read() blocked on the underlying link can
        // return and the thread can exit.
        closeDataLink();
        try {
            // If this join is interrupted, close goes on without waiting for the receive thread to
            // finish.
            receiveThread.join();
        } catch (InterruptedException e) {
            // junk exception right here
        }
        receiveThread = null;
        DLObservable.close();
    }

    /**
     * <p>
     * Waits for the next received packet.
     * </p>
     * 
     * @param timeoutMillis the time to wait in milliseconds
     * @return the next packet, or null on timeout or interruption
     */
    public Packet checkQueue(int timeoutMillis)
    {
        try
        {
            return receiveQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }catch(InterruptedException ie)
        {
            return null;
        }
    }
    
    /**
     * <p>
     * Sends a packet over the data link.
     * </p>
     * 
     * @param p the packet to send
     */
    abstract public void send(Packet p);

    /**
     * <p>
     * process the packet that was built by the read()
     * Put the incoming packet on the queue for the transport layer
     * </p>
     * 
     * @param p the incoming packet
     */
    protected void process(Packet p)
    {
        // Every packet that is received is marked with type 3 before it is queued.
        p.setPacketType(3);
        // The queue has no bound, so offer fails only in unusual cases. When it does fail, the
        // packet is dropped after being logged.
        boolean result = receiveQueue.offer(p);
        if (!result) {
            trace.error("Packet could not be put on the receiveQueue. Size="+receiveQueue.size());
        }
    }

    /**
     * <p>
     * Get the underlying data link so it can be initialized.
     * this method is pure virtual.
     * </p>
     */
    abstract protected void initializeDataLink() throws CommException;
    
    /**
     * <p>
     * Close the underlying data link.
     * this method is pure virtual.
     * </p>
     */
    abstract protected void closeDataLink();

    
    //
    // the interface methods above, the datamembers below
    //
    
    
    /**
     * <p>
     * A ReceiveThread will be tracked here to await receive packets
     * from the underlying link.
     * Each received packet is handed to process().
     * </p>
     */
    private class ReceiveThread extends Thread
    {

        private AtomicBoolean bAlive = new AtomicBoolean(true);
        
        public void run()
        {
            try {
                // There are 100 error retries with a 2-second pause between them. The counter
                // resets after each successful packet, so only consecutive failures add up.
                int tries = 100;  // try for a long time to keep running
                while (bAlive.get())
                {
                    try
                    {
                        Packet p = read();
                                           
                        process(p);
                        tries = 100;
                    }
                    catch (InterruptedException ie)
                    {
                        //bAlive has probably changed
                    }
                    catch (Throwable e)
                    {
                        if (trace.general)
                            trace.error("Throwable exception occured.  " + e.toString());
                        // The error is logged only while the thread is meant to be running, so
                        // failures caused by close are not reported.
                        if (bAlive.get())
                            CommEnvironment.logError(4017, "Exception occured. Retrying. "+e.toString());
                        try{
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException cjie){}
                        if (--tries == 0)
                          throw e;
                    }
                }
            } catch (Throwable e){
                if (trace.general)
                    trace.error("Throwable exception occured thread ending " + e.toString());
                CommEnvironment.logError(4017, "Too many errors. DataLink layer ending. "+e.toString());
                // When retries run out, the link is closed from this thread. receiveThread is
                // still set, so close() must still be called to finish the shutdown.
                closeDataLink();
            }
        }
    }

    protected BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();

    /**
     * The ReceiveThread that is used by this class/subclass.
     */
    private ReceiveThread     receiveThread;
    
    /**
     * This object represents the statistics group for the data link layer
     */
    protected DLStatGroup DLObservable = null;

    private static final CJTrace trace = new CJTrace( BaseDataLink.class );
    
    /**
     * Used to dump packets when needed.
     */
    protected String debugDump(Packet p)
    {
        byte[] bytes = p.getData();
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            // The byte is masked to 0-255, and values below 16 get a leading zero so each byte
            // prints as two hex digits.
            int val = (int) bytes[i] & 0xff;
            if (val < 16 ){
                buf.append('0');
            }
            buf.append(Integer.toHexString(val));
            buf.append(" ");
        }
        return buf.toString();
    }
    
}
