package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

/**
 * This is the Layer 1 & 2 class for the arcnet card
 */
public abstract class DataLinkArcnet extends BaseDataLink {

    private static final CJTrace trace = new CJTrace(DataLinkArcnet.class);
    /**
     * Set to -1 by close.
     */
    private long handle = 0;               // connection handle to arcnet card

    public static final int DEFAULT_ARCNETCARD_NODENUMBER = 250;  // the default node number for the ARCNET card

    private Address myAddress;
    private int nodeNumber;


    public DataLinkArcnet(int nodeNumber) {

        this.nodeNumber = nodeNumber;
        myAddress = convertNodeAddressToAddress(nodeNumber);

        // Statistics use 156000 as the max load for the load percentage.
        DLObservable = new DLStatGroup("DataLink Arcnet", 156000);
    }


    public void init() throws CommException {
        super.init();
    }


    public void close() {
        super.close();
        // The card itself is shut down by closeDataLink, not here.
        handle = -1;  // invalidate the handle (does not actually close card)
    }

    /**
     * Get the address associated with this arcnet card
     *
     * @return the address of the arcnet card
     */
    public Address getAddress() {
        return myAddress;
    }


    //------------------------------------------------
    // Handle the outgoing
    //------------------------------------------------

    /**
     * Send raw data to the network.
     *
     * @param p packet to write
     */
    public void send(Packet p) {

        int rc = 0;  // return code from sending

        byte[] buf = p.getData();
        byte[] mac = p.getDLDestinationAddress().getMacAddress();

        if (trace.verbose)
            trace.info("OUT(arcnet): " + debugDump(p));

        DLObservable.updateRawOut(buf.length);

        // need to synchronize to ensure that only 1 message can be send
        // at a time.  This is required because if 2 messages are sent around
        // the same time, 1 of the will return a failure message
        synchronized (ArcnetCard.class) {
            // if it is busy, give it a few tries:
            // try once every 10 ms, a total of 150 times (about 1500 ms)
            final int TX_SLEEP = 10;   // 10ms sleep between tries
            final int TX_LOOP = 150;   // total attempts

            for (int i = 0; i < TX_LOOP; i++) {
                rc = sendIt(mac, buf);  // try to send
                // Only code 3 (busy) is retried, up to 150 times 10 ms, about 1.5 s; the last code
                // is reported.
                if (rc != 3)            // if it returns anything but BUSY (3), not going to retry
                    break;
                try {
                    Thread.sleep(TX_SLEEP);
                } catch (InterruptedException e) {
                    // if interrupted, just exit with rc (should be 3)
                    break;
                }
            } // end of for
        } // end of synchronized

        String message = "";   // define error response
        switch (rc) {
            case 0:
                message = "Message ACKed.";
                break;            // ACK message
            case 1:
                message = "TX not ACKed.";
                break;
            case 2:
                message = "TX ended due to EXCNAK.";
                break;
            case 3:
                message = "Transmitter not available.";
                break;
            case 4:
                message = "Illegal packet size.";
                break;
            case 5:
                message = "SleepEx expired.";
                break;
            default:
                message = "Unknown TX error.";
        }

        if (rc == 0) {
            if (trace.detail)
                trace.info(message);
        } else {
            if (trace.general)
                trace.error(message);
        }
    }


    /**
     * @return true
     */
    public boolean isTicklish() {
        return true;
    }

    /**
     * Initialize the arcnet card
     *
     * @throws CommException exception
     */
    protected void initializeDataLink() throws CommException {
        handle = ArcnetCard.initializeCard(nodeNumber);
    }


    //------------------------------------------------
    // Handle the incoming
    //------------------------------------------------

    /**
     * Receive raw data from the network, until a packet is read or the
     * thread is interrupted.
     */
    protected Packet read() throws InterruptedException {

        int numberBytesRead = 0;
        // incoming messages have 1 source byte
        // data versions of the message also have one length byte
        byte[] buffer = new byte[512 + 1];
        do {
            numberBytesRead = ArcnetCard.ReceiveMessage(handle, buffer);

            // A zero count means nothing was received; the loop polls again.
            if (numberBytesRead != 0) {
                DLObservable.updateRawIn(numberBytesRead);

                Packet p = createPacket(buffer, numberBytesRead);

                if (trace.verbose)
                    trace.info("IN(arcnet): " + debugDump(p));

                try {
                    // The first two bytes are a header, source node and data length, read off
                    // before the packet is returned.
                    byte source = p.readByte();   // will read as signed from arcnet
                    p.readByte();  // consume the length of the data

                    p.setSourceAddress(convertNodeAddressToAddress(source));

                    return p;
                } catch (CommException exc) {
                    // couldn't read, something really badly messed up
                }
            }

            // Thread.interrupted clears the flag as it reads it, so the exception is the only
            // trace of the interrupt.
            if (Thread.interrupted())   // really just to clear flag
                throw new InterruptedException();  // this will force the thread to wakeup

        } while (true);
    }


    //------------------------------------------------
    // Close it
    //------------------------------------------------

    protected void closeDataLink() {  // close down the port
        try {
            ArcnetCard.shutdown(handle);
        } catch (CommException e) {
        }
    }

    /**
     * Return a textual representation of this data link
     */
    public String toString() {
        return myAddress.toString(MediaType.ARCNET);
    }


    //
    // Private helper methods
    //

    /**
     * Private to handle the arcnet card
     */
    private int sendIt(byte[] addr, byte[] buff) {
        int rc = 0;
        try {
            // if there is no address, then this is an attempt to send to all
            if (addr == null) {
                rc = ArcnetCard.SendMessage(0, handle, buff);
            } else {
                rc = ArcnetCard.SendMessage(addr[0], handle, buff);
            }
        } catch (Exception e) {
            String msg = "Arcnet card SendMessage exception: " + e.toString();
            CommEnvironment.logError(4018, msg);
            if (trace.general)
                trace.error(msg);
        }

        return rc;
    }

    protected abstract Packet createPacket(byte[] data, int length);

    protected abstract Address convertNodeAddressToAddress(int nodeAddress);
}
