package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public abstract class NetLayer {
    private static final CJTrace trace = new CJTrace(NetLayer.class);
    
    /**
     * Thread that keeps checking the receive queue.
     */
    private class ProcessingThread extends Thread {
        private boolean bAlive = true;
        
        public void run() {
            try {
                if (NetLayer.trace.detail)
                    NetLayer.trace.info("Network layer thread up on " + currentThread().getName());
                // After 100 failures, about 200 seconds of two-second back-offs, the thread gives
                // up and the network layer stops.
                int tries = 100;
                while (bAlive) {
                    try {
                        checkReceiveQueue();
                    } catch (Throwable e) {
                        if (NetLayer.trace.general)
                            NetLayer.trace.error("Throwable exception occured. NetLayer will try to recover. ", e);
                        CommEnvironment.logError(4017, 
                                "Exception occured. NetworkLink layer will try to recover. " + CJIO.traceToString(e));
                        try {
                             Thread.sleep(2000); // avoid any CPU spins in logic
                        } catch (InterruptedException ee) {}
                        tries--;
                        if (tries == 0)  // max number of attempts
                            throw e;  // if we are here, then something is pretty bad, get out now!
                    }
                }
                if (NetLayer.trace.detail)
                    NetLayer.trace.info("Network layer stopping " + currentThread().getName());
            } catch (Throwable e) {
                if (NetLayer.trace.general)
                    NetLayer.trace.error("Throwable exception occured network layer ending ", e);
                CommEnvironment.logError(4017, 
                        "Too many errors occurred.  Network layer ending. " + CJIO.traceToString(e));
            }
        }
    }
    
    private ProcessingThread processingThread;
    private ArrayList listenerList = new ArrayList();

    /**
     * Send a packet across this network connection.
     * init() and start() must be called prior to this call.
     */
    public void send(Packet p, boolean dataExpectingReply) {
        // Marks every outgoing packet with type 1 before handing it to the subclass.
        p.setPacketType(1);
        p.setDataExpectingReply(dataExpectingReply);
        processOutgoingMessage(p);
    }


    protected void init() {
    }

    protected void start(String threadName) {
        processingThread = new ProcessingThread();
        processingThread.setName(threadName + " Processing Thread");
        processingThread.start();
    }

    public boolean isAlive() {
        if (processingThread == null)
            return false;
        return processingThread.isAlive();
    }

    /**
     * This blocks until the processing thread exits. It must not be called on a layer that was
     * never started, because processingThread would then be null.
     */
    protected void close() {
        processingThread.bAlive = false;
        processingThread.interrupt(); // will cause the thread to wake up, see its dead flag, and end the thread
        try { 
            processingThread.join();  // wait until the thread ends
        } catch (InterruptedException e) {}
        processingThread = null;
    }

    public void registerStackListener(StackListener listener) {
        if (listener == null)
            return;
        // Duplicate and null listeners are ignored.
        synchronized (listenerList) {
            if (!listenerList.contains(listener))
                listenerList.add(listener);
        }
    }

    public void unregisterStackListener(StackListener listener) {
        if (listener == null)
            return;
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    public void notifyListeners(int type, Object args) {
        List myCopy;
        synchronized (listenerList) {
            // Listeners are called on a copy, so they can register or unregister during the
            // callback without deadlock or concurrent modification.
            myCopy = new ArrayList(listenerList);
        }
        int size = myCopy.size();
        for (int i = 0; i < size; i++) {
            StackListener listener = (StackListener) myCopy.get(i);
            listener.stackEvent(type, args);
        }
    }

    /**
     * Checks the receive queue; called repeatedly by the processing thread.
     */
    protected abstract void checkReceiveQueue();

    /**
     * Processes an outgoing packet.
     */
    protected abstract void processOutgoingMessage(Packet p);
}
