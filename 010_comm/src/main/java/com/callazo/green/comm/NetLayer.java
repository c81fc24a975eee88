package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the network layer for the BACnet stack.
 * The network layer receives messages from the datalink layer (these could either be data messages
 * or network managment messages).
 */
public abstract class NetLayer {
    private final static CJTrace trace = new CJTrace(NetLayer.class);

    /**
     * The processing thread for the network layer. It repeatedly checks the receive queue and tries to
     * recover from errors until too many have occurred.
     */
    private ProcessingThread processingThread;

    private class ProcessingThread extends Thread {
        private AtomicBoolean bAlive = new AtomicBoolean(true);

        @Override
        public void run() {
            try {
                if (trace.detail)
                    trace.info("Network layer thread up on " + Thread.currentThread().getName());
                // Allows 100 failures over the thread's life, not 100 in a row; a success does not
                // reset the count.
                int tries = 100;
                while (bAlive.get()) {
                    try {
                        checkReceiveQueue();
                    } catch (Throwable e) {
                        if (trace.general)
                            trace.error("Throwable exception occured. NetLayer will try to recover. ", e);
                        CommEnvironment.logError(4017, "Exception occured. NetworkLink layer will try to recover. " + CJIO.traceToString(e));
                        try {
                            // Pauses 2 s after each failure so a repeating fault does not spin;
                            // 100 failures keep it retrying for at least 200 s.
                            Thread.sleep(2000);
                        } catch (InterruptedException e2) {
                        }
                        if (--tries == 0)
                            throw e;
                    }
                }
                if (trace.detail)
                    trace.info("Network layer stopping " + Thread.currentThread().getName());

            } catch (Throwable e) {
                if (trace.general)
                    trace.error("Throwable exception occured network layer ending ", e);
                CommEnvironment.logError(4017, "Too many errors occurred.  Network layer ending. " + CJIO.traceToString(e));
            }

        }
    }

    public void send(Packet p, boolean dataExpectingReply) {
        // Every outgoing packet is marked as type 1 here before the subclass handles it.
        p.setPacketType(1);
        p.setDataExpectingReply(dataExpectingReply);
        processOutgoingMessage(p);
    }

    /**
     * Initialize the network layer.
     */
    protected void init() {
    }

    /**
     * Start the network layer. This is the where the network layer will be started and
     * messages received from lower layers will be processed.
     */
    protected void start(String name) {
        processingThread = new ProcessingThread();
        processingThread.setName(name + " Processing Thread");
        processingThread.start();
    }

    /**
     * Return whether or not the <tt>NetLayer</tt> processing thread is active.
     *
     * @return true if thread is alive; false otherwise
     */
    public boolean isAlive() {
        if (processingThread == null)
            return false;
        return processingThread.isAlive();
    }

    /**
     * Close the network layer. Stops the processing thread and waits for it to end.
     */
    protected void close() {
        // The interrupt wakes any sleep or blocking wait so join() can return. close() throws if
        // start() was never called.
        processingThread.bAlive.set(false);
        processingThread.interrupt();
        try {
            processingThread.join();
        } catch (InterruptedException e) {
        }
        processingThread = null;
    }

    /**
     * The processing method for the network layer. This is where the network layer
     * will process messages received from the datalink layer.  Messages will be
     * received from the link layer through the receive queue.
     */
    protected abstract void checkReceiveQueue();


    private ArrayList listenerList = new ArrayList();

    public void registerStackListener(StackListener listener) {
        if (listener == null) return;
        synchronized (listenerList) {
            if (!listenerList.contains(listener))
                listenerList.add(listener);
        }
    }

    public void unregisterStackListener(StackListener listener) {
        if (listener == null) return;
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    public void notifyListeners(int type, Object args) {
        List myCopy;
        synchronized (listenerList) {
            // Listeners are called on a copy outside the lock, so a listener may register or
            // unregister during notification without a ConcurrentModificationException.
            myCopy = new ArrayList(listenerList); //synch list on inserts/removes but copy and iterate
        }
        int size = myCopy.size();
        for (int i = 0; i < size; i++) {
            StackListener listener = (StackListener) myCopy.get(i);
            listener.stackEvent(type, args);
        }
    }

    protected abstract void processOutgoingMessage(Packet p);

}
