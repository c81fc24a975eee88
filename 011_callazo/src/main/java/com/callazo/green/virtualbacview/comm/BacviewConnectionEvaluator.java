/*
 * Listens on a serial port to learn whether an RNET network and a BACview are present before the
 * real connection opens. evaluate opens the port and starts a high-priority thread; the data link
 * queues each packet, and the thread takes them off one at a time, setting result flags as it
 * goes. BACview traffic cuts the remaining time short, and a handshake packet to the virtual
 * address ends it at once. When time runs out the thread closes the port and reports completion
 * unless stop was called first.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BacviewConnectionEvaluator implements BacviewRnetDataLink.PacketListener
{
    /**
     * Counted down by the sleep interval, not by the clock, so the real wait is longer: 60000 ms
     * at 3 ms per loop is 20000 loops, each also spending time in evaluatePacket.
     */
    private static final long DEFAULT_EVALUATION_TIME = 60000; // milliseconds

    /**
     * With 50000 ms left, BACview traffic drops the budget to 8000; with 5000 left it stays at
     * 5000.
     */
    private static final long NETWORK_FOUND_EVALUATION_TIME = 8000; // remaining evaluation time once BACview traffic is seen

    /*
     * events emitted by the connection evaluator class
     */
    public interface EvaluationListener
    {
        void evaluationNetworkFound(BacviewConnectionEvaluator evaluator);

        void evaluationComplete(BacviewConnectionEvaluator evaluator);
    }

    /*
     * incoming packet handling
     */
    private BacviewRnetDataLink dataLink;
    /*
     * a queue of RnetPackets to process
     */
    private List<RnetPacket> incomingQueue = Collections.synchronizedList(new ArrayList<RnetPacket>());

    /**
     * The list is synchronized because the evaluation thread removes packets while the data link
     * adds them.
     */
    public void newPacket(RnetPacket rnetPacket)
    {
        incomingQueue.add(rnetPacket);
    }

    /**
     * Malformed packets are dropped and do not count as network traffic.
     */
    public void badPacket(RnetPacket rnetPacket)
    {
    }
    /*
     * evaluate packets in a dedicated thread until BACview data is found
     */
    private class EvaluatePacketThread extends Thread
    {
        /**
         * Set to 0 by the handshake so the last pass neither sleeps nor changes the already-zero
         * time left.
         */
        int sleepyTime = 3;
        long evaluationTimeLeft = DEFAULT_EVALUATION_TIME;

        public void run()
        {
            // process the incoming packets until either the process is stopped, or the timer runs out
            while (!process.isStopped() && evaluationTimeLeft > 0)
            {

                evaluatePacket();

                /*
                 * sleep
                 */
                try
                {
                    // An interrupt is swallowed and the time is still deducted.
                    sleep(sleepyTime);
                }
                catch (Exception e)
                {
                }

                evaluationTimeLeft -= sleepyTime;
            }

            // The port is released before evaluationComplete so the listener can reopen it for the
            // real connection.
            close();

            // After stop, only the port is closed and no completion is reported.
            if (!process.isStopped())
            {
                evaluationListener.evaluationComplete(BacviewConnectionEvaluator.this);
            }
        }

        public void close()
        {
            if (dataLink.isAlive())
            {
                // Detached first so no further packets reach this evaluator while the link shuts
                // down.
                dataLink.setPacketListener(null);

                SerialPort serialPort = dataLink.getSerialPort();

                dataLink.close();

                if (serialPort != null)
                {
                    serialPort.close();
                }
            }
        }

        /*
         * evaluate a RNet packet
         */

        private void evaluatePacket()
        {
            // At most one packet is handled per loop, so a busy bus can leave packets queued when
            // time runs out.
            if (incomingQueue.size() == 0)
            {
                return;
            }

            final RnetPacket rnetPacket = incomingQueue.remove(0);

            // Any packet, whatever its addresses, proves an RNET network.
            if (rnetConnection == false)
            {
                rnetConnection = true;

                evaluationListener.evaluationNetworkFound(BacviewConnectionEvaluator.this);
            }

            // any packet on the Virtual address is our secret handshake
            if (rnetPacket.rnetDestination == BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS )
            {
                // dont return a bacviewId if we do not support dynamic rows
                if( preferredRowCount > BacviewConnectionConstants.BACVIEW6_STANDARD_ROW_COUNT ) {

                    // Reached only when more than the standard four rows were requested: 6 rows
                    // qualifies, while with 4 the handshake packet is judged only by the checks
                    // below.
                    bacviewSupported = true;

                    dynamicRowCountSupported = true;

                    activeBacview = true;

                    bacviewId = BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS;

                    // our evaluation process is over
                    evaluationTimeLeft = 0;

                    sleepyTime = 0;
                }

            }
            
            // These checks still run for the handshake packet, so if it also came from the primary
            // address activeBacview ends up false.
            if (rnetPacket.rnetSource == BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS)
            {
                /*
                 * a BACview is already sending from the primary address - run passively
                 */

                if (evaluationTimeLeft > NETWORK_FOUND_EVALUATION_TIME)
                {
                    evaluationTimeLeft = NETWORK_FOUND_EVALUATION_TIME;
                }

                bacviewSupported = true;

                // Another BACview already sending from the primary address means this side only
                // listens.
                activeBacview = false;
            }

            // Traffic to either BACview address or the global address marks a BACview without
            // changing activeBacview.
            if (rnetPacket.rnetDestination == BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS || rnetPacket.rnetDestination == BacviewConnectionConstants.BACVIEW_SECONDARY_ADDRESS ||
                    rnetPacket.rnetDestination == BacviewConnectionConstants.BACVIEW_GLOBAL_ADDRESS)
            {
                if (evaluationTimeLeft > NETWORK_FOUND_EVALUATION_TIME)
                {
                    evaluationTimeLeft = NETWORK_FOUND_EVALUATION_TIME;
                }

                bacviewSupported = true;
            }
        }
    }

    private int preferredRowCount = 0;

    public int getPreferredRowCount()
    {
        return preferredRowCount;
    }

    private int preferredColumnCount = 0;

    public int getPreferredColumnCount()
    {
        return preferredColumnCount;
    }

    private CommPortIdentifier commPortIdentifier;

    public CommPortIdentifier getCommPortIdentifier()
    {
        return commPortIdentifier;
    }


    /*
     * private constructor - we want to use evaluate being poor man's factory
     */
    private BacviewConnectionEvaluator()
    {
    }

    /*
     * listener notified of the evaluation results
     */
    private EvaluationListener evaluationListener;
    /*
     * a thread dedicated to evaluating incoming packets
     */
    private EvaluatePacketThread evaluatePacketThread = new EvaluatePacketThread();

    /**
     * Returns null without any callback when portId is null; if the port cannot be opened or
     * initialized it calls evaluationComplete at once, with no network seen so the listener
     * reports failure, and then returns null.
     */
    public static BacviewConnectionEvaluator evaluate(CommPortIdentifier portId, int vertScreen, int userRequestedScreen, EvaluationListener evaluationListener)
    {
        BacviewConnectionEvaluator bacviewConnectionEvaluator = new BacviewConnectionEvaluator();

        try
        {
            if (portId == null)
            {
                return null;
            }

            bacviewConnectionEvaluator.commPortIdentifier = portId;

            SerialPort serialPort = SerialPortManager.initializeSerialPort(BacviewConnection.class.getName(), portId.getName(), BacviewConnectionConstants.BAUD_RATE, BacviewConnectionConstants.DATA_BITS, BacviewConnectionConstants.STOP_BITS, BacviewConnectionConstants.PARITY);

            bacviewConnectionEvaluator.dataLink = new BacviewRnetDataLink(serialPort);
            // register our incoming packet hook
            bacviewConnectionEvaluator.dataLink.setPacketListener(bacviewConnectionEvaluator);

            bacviewConnectionEvaluator.preferredRowCount = vertScreen;

            // The userRequestedScreen value becomes the preferred column count.
            bacviewConnectionEvaluator.preferredColumnCount = userRequestedScreen;

            bacviewConnectionEvaluator.evaluationListener = evaluationListener;

            bacviewConnectionEvaluator.evaluatePacketThread.setPriority(Thread.MAX_PRIORITY);

            try
            {
                bacviewConnectionEvaluator.dataLink.init();

                // start processing packets
                bacviewConnectionEvaluator.evaluatePacketThread.start();
            }
            catch (CommException e)
            {
                // Closed here because the evaluation thread never started and so will not close
                // it.
                if (serialPort != null)
                {
                    serialPort.close();
                }
                evaluationListener.evaluationComplete(bacviewConnectionEvaluator);
                return null;
            }

        }
        catch (SerialPortException e)
        {
            evaluationListener.evaluationComplete(bacviewConnectionEvaluator);
            return null;
        }

        return bacviewConnectionEvaluator;
    }

    /*
     * configuration fields
     */
    private boolean dynamicRowCountSupported = false;
    public boolean isDynamicRowCountSupported()
    {
        return dynamicRowCountSupported;
    }

    /**
     * Stays the primary address unless the virtual-address handshake replaces it.
     */
    private byte bacviewId = BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS;

    public byte getBacviewId()
    {
        return bacviewId;
    }

    private boolean activeBacview = true;

    public boolean isActiveBacview()
    {
        return activeBacview;
    }

    private boolean bacviewSupported = false;

    public boolean isBacviewSupported()
    {
        return bacviewSupported;
    }

    private boolean rnetConnection = false;

    public boolean isRNETConnection()
    {
        return rnetConnection;
    }

    /*
     * stop the evaluation process
     */
    public synchronized void stop()
    {
        // Only raises the flag; the thread sees it on its next loop, closes the port and skips the
        // completion callback.
        process.stop();
    }

    /*
     * stop flag shared between the evaluation thread and outside stop calls
     */

    private class Process
    {
        /**
         * Written by stop from another thread and read by the evaluation thread, hence the
         * synchronized accessors.
         */
        private boolean stop = false;

        synchronized public void stop()
        {
            stop = true;
        }

        synchronized private boolean isStopped()
        {
            return stop;
        }
    }

    private Process process = new Process();
}
