package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class forms all of the base fundamentals of how our internal protocol
 * stack works. This should be derived not by devices creating drivers but
 * instead it should be by people creating stack components for communication
 * type drivers.
 * <p/>
 * For the time being we only end up with a single thread on each network
 * layer and the isAlive returns isAlive of this thread.
 */
public abstract class NetLayer
{
    private static final CJTrace trace = new CJTrace(NetLayer.class);

    private ProcessingThread processingThread;

    private class ProcessingThread extends Thread {

        private AtomicBoolean bAlive = new AtomicBoolean(true);

        public void run() {
            try {
                if (trace.detail)
                    trace.info("Network layer thread up on " + Thread.currentThread().getName());

                // Shared budget across the thread's lifetime, not per run of failures: the 100th
                // caught Throwable, even with successes between, ends the thread.
                int tries = 100;

                while (bAlive.get()) {
                    try {
                        checkReceiveQueue();
                    } catch (Throwable e) {
                        if (trace.general) trace.error("Throwable exception occured. NetLayer will try to recover. ", e);
                        CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Exception occured. NetworkLink layer will try to recover. " + CJIO.traceToString(e));
                        try {
                            // Backs off two seconds after a failure; an interrupt from close cuts
                            // this short, and the loop then sees bAlive false.
                            Thread.sleep(2000);
                        } catch (InterruptedException ee) {
                        }

                        // out of tries?
                        if (--tries == 0)
                            throw e;
                    }
                }
                if (trace.detail)
                    trace.info("Network layer stopping " + Thread.currentThread().getName());
            } catch (Throwable e) {
                if (trace.general) trace.error("Throwable exception occured network layer ending ", e);
                CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Too many errors occurred.  Network layer ending. " + CJIO.traceToString(e));
            }
        }
    };

    private ArrayList listenerList = new ArrayList();

    public void send(Packet p, boolean dataExpectingReply) {
        // mark as a network packet
        p.setPacketType(Packet.PACKET_TYPE_APDU);
        p.setDataExpectingReply(dataExpectingReply);
        processOutgoingMessage(p);
    }

    protected void init() {
    }

    /**
     * Each call creates a new thread and drops the reference to any earlier one, which keeps
     * running.
     */
    protected void start(String name) {
        this.processingThread = new ProcessingThread();
        this.processingThread.setName(name + " Processing Thread");
        this.processingThread.start();
    }

    public boolean isAlive() {
        if (processingThread == null)
            return false;
        return this.processingThread.isAlive();
    }

    /**
     * Throws NullPointerException if start was never called or close already ran.
     */
    protected void close() {
        // The flag is set before the interrupt so the loop exits whether it was sleeping or
        // processing.
        processingThread.bAlive.set(false);
        processingThread.interrupt();
        try {
            // Waits for checkReceiveQueue to return; an interrupt of the caller abandons the wait,
            // but the reference is still cleared.
            processingThread.join();
        } catch (InterruptedException e) {
        }
        this.processingThread = null;
    }

    /**
     * MUST BE OVERRIDDEN: This is called by our processing thread as used by
     * this network layer we may have built up several queues of actions to
     * perform in order to produce the correct network results this must
     * return and cause the stack automation to spin around the processing
     * thread so that it will hold of till itself is free and have no
     * processing thread lock on resources being manage in other
     * synchronization situations.
     */
    protected abstract void checkReceiveQueue();

    /**
     * Sub class is to override this to handle logical stuff after that of the
     * send.
     * @param p
     */
    protected abstract void processOutgoingMessage(Packet p);

    public void registerStackListener(StackListener listener) {
        if(listener == null) return;

        // Duplicate and null listeners are ignored.
        synchronized(listenerList) {
            if(!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    public void unregisterStackListener(StackListener listener) {
        if(listener == null) return;

        synchronized(listenerList) {
            listenerList.remove(listener);
        }
    }

    public void notifyListeners(int type, Object args) {
        List myCopy;
        synchronized(listenerList) {
            // Listeners are called on a snapshot, outside the lock, so a listener can register or
            // unregister during the callback without deadlock or ConcurrentModificationException.
            myCopy = new ArrayList(listenerList);
        }

        int size = myCopy.size();
        for(int i = 0; i < size; i++) {
            StackListener listener = (StackListener)myCopy.get(i);
            // An exception from one listener stops the rest from being notified.
            listener.stackEvent(type, args);
        }

    }
}
