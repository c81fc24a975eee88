/*
 * Dispatches incoming BACnet requests to registered service handlers on one background thread, and
 * builds the supported-services and supported-objects bit strings. Handlers are registered per
 * service choice into separate confirmed and unconfirmed maps. addPacketToProcess queues packets;
 * the thread created by start polls that queue and routes confirmed requests through
 * confirmed_indication and all other PDU types through unconfirmed_indication. Failures on
 * confirmed requests become error, reject or abort replies through respondNegatively, sent via the
 * protocol's application layer. init must supply the protocol first, since dispatch and most
 * methods read myProtocol, and close stops and joins the thread.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BACnetServer {
    private static final CJTrace trace = new CJTrace(BACnetServer.class);

    private BACnetProtocol myProtocol = null;
    /**
     * Records every registered service, confirmed and unconfirmed alike, in registration order. It
     * feeds the supported-services string and display, and a service registered twice appears
     * twice.
     */
    private List<BACnetServicesSupported> servicesSupported = new ArrayList<>();
    private List<BACnetObjectsSupported> objectsSupported = new ArrayList<>();
    /**
     * Handlers are keyed by service choice number; a later registration for the same number
     * replaces the earlier handler.
     */
    private TreeMap<Integer, IBACnetServiceExecutor> confirmedServicesSupported = new TreeMap<>();
    private TreeMap<Integer, IBACnetServiceExecutor> unconfirmedServicesSupported = new TreeMap<>();
    /**
     * Null until start and again after close; addPacketToProcess drops packets while it is null.
     */
    private DeviceServerProcessingThread deviceServerProcessingThread;

    private class DeviceServerProcessingThread extends Thread {
        /**
         * Volatile so that closeThread, called from another thread, is seen by the loop in run.
         */
        private volatile boolean bAlive = true;        // Processing Alive
        private BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<>();

        protected void addPacket(Packet p) {
            receiveQueue.offer(p);
        }

        /**
         * Waits at most 100 ms for a packet so that run re-checks bAlive regularly. An interrupt
         * is swallowed and leaves gp null, so that pass does nothing.
         */
        private void checkReceiveQueue() {
            Packet gp = null;
            try {
                gp = receiveQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }

            if (gp != null) {
                // The cast holds for packets queued through addPacketToProcess, which only accepts
                // BACnetPacket.
                BACnetPacket p = (BACnetPacket) gp;
                try {
                    //  unsegmented, Confirmed-Req Processing entry point
                    if (p.receivedPduType == 0) {       // Confirmed Request PDU type
                        // Only confirmed requests refresh the address binding table from the
                        // sender before dispatch.
                        myProtocol.getDevice().getAddressBindingTable().updateBindingData(p);
                        confirmed_indication(p, myProtocol.getServer());
                    } else {         // Unconfirmed PDU
                        unconfirmed_indication(p, myProtocol.getServer());
                    }
                } catch (BACnetAbortException ae) { // ABORT
                    // Each exception kind selects the reply type given to respondNegatively.
                    // Replies go only to confirmed requests, so a failing unconfirmed packet is
                    // dropped without any answer.
                    if (p.receivedPduType == 0) respondNegatively(p, (short) 112, ae.getReason(), true);
                } catch (BACnetRejectException re) { // REJECT
                    if (p.receivedPduType == 0) respondNegatively(p, (short) 96, re.getReason(), true);
                } catch (BACnetException e) { //Error
                    if (p.receivedPduType == 0) respondNegatively(p, (short) 80, e.getReason(), true);
                } catch (CommException e) {        // Communications Exception we are probably busted, send a Generalized BACnet exception error down
                    // A CommException carries no BACnet reason, so a device/other error reason is
                    // built for the error reply.
                    if (p.receivedPduType == 0) respondNegatively(p, (short) 80, BACnetErrorException.buildReason(BACnetErrorException.ERROR_DEVICE, BACnetErrorException.ERROR_OTHER), true);
                }
            }
        }

        public void closeThread() {
            bAlive = false;
        }

        public void run() {
            try {
                //Main Processing loop
                if (trace.detail) trace.info("Device Server Processing thread up on " + Thread.currentThread().getName());
                // tries counts failures over the whole thread life and is never reset after a good
                // pass. The 100th Throwable is therefore rethrown to the outer catch, which logs
                // it and lets the thread end.
                int tries = 100;
                while (bAlive) {
                    try {
                        checkReceiveQueue();
                    } catch (Throwable e) {
                        if (trace.general)
                            trace.error("Throwable exception occured. Device Server will try to recover. ", e);
                        CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Exception occured. Device Server will try to recover. " + CJIO.traceToString(e));
                        try {
                            Thread.sleep(2000);    // delay 2 seconds then recover.
                        } catch (InterruptedException e1) {
                        }
                        //TODO: Try to re-acquire port here
                        if (--tries == 0) throw e;    // after throwing give up.
                    }
                }

                if (trace.detail) trace.info("Device Server Processing Thread stopping " + Thread.currentThread().getName());
            } catch (Throwable e) {
                if (trace.general)
                    trace.error("Throwable exception occured Device Server ending ", e);
                CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Too many errors occurred.  Device Server Processing Thread ending. " + CJIO.traceToString(e));
            }
        }
    }

    /**
     * Must be called before start or any dispatch, because the processing thread and most methods
     * read myProtocol.
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
    }

    public BACnetProtocol getProtocol() {
        return myProtocol;
    }

    public byte getNextInvokeID() {
        return myProtocol.nextInvokeID();
    }

    public IBACnetObject getObject(int objid) {
        return getDevice().getLocalObject(objid);
    }

    public BACnetDevice getDevice() {
        return myProtocol.getDevice();
    }

    /**
     * Builds a new helper on every call rather than reusing one.
     */
    public BACnetClientHelper getHelper() {
        return new BACnetClientHelper(myProtocol);
    }

    public BACnetDevice setDevice(BACnetDevice device) {
        return myProtocol.setDevice(device);
    }


    //ApplicationLayer interface to Server
    public void unconfirmed_indication(
            BACnetPacket p,
            BACnetServer server)
            throws CommException {

        // An unconfirmed request with no registered handler is ignored, and nothing is sent back.
        IBACnetServiceExecutor service = findUnconfirmedServiceHandler(p.receivedServiceChoice);
        if (service != null) service.execute(server, p);
    }

    // This function decodes an incoming confirmed request to determine what to do with it.
    public void confirmed_indication(BACnetPacket p, BACnetServer server) throws CommException {
        //Determine Service Request
        IBACnetServiceExecutor service = findConfirmedServiceHandler(p.receivedServiceChoice);
        // If the handler throws, the exception passes up to checkReceiveQueue, which sends the
        // negative reply.
        if (service != null) {
            service.execute(server, p);
            return;
        }

        if (trace.verbose) trace.info("Rejected Packet " + p.dump(trace));
        // The exception is thrown rather than answered here; checkReceiveQueue catches it and
        // sends a reject PDU carrying REJECT_UNRECOGNIZED_SERVICE.
        BACnetRejectException e = new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, null);
        e.addInfo("Service (" + p.receivedServiceChoice + ") not recognized. ");
        throw e;
    }

    public void sendConfirmed(BACnetPacket p) throws CommException {
        myProtocol.getAppLayer().sendConfirmed(p);
    }

    public void sendUnconfirmed(BACnetPacket p) throws CommException {
        myProtocol.getAppLayer().sendUnconfirmed(p);
    }

    public void confirmed_response(BACnetPacket p, byte apciType) {
        myProtocol.getAppLayer().confirmed_response(p, apciType);
    }

    public void registerObjectSupport(BACnetObjectsSupported objType) {
        objectsSupported.add(objType);
    }

    public void registerConfirmedServiceHandler(BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service) {
        servicesSupported.add(serviceChoice);
        // The service is added to servicesSupported even when an existing handler is replaced, so
        // the list can hold duplicates while the map holds one entry.
        confirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
    }

    /**
     * Synchronized on this server. It returns null for an unregistered choice, which
     * confirmed_indication turns into a reject.
     */
    public synchronized IBACnetServiceExecutor findConfirmedServiceHandler(int serviceChoice) {
        if (confirmedServicesSupported.containsKey(serviceChoice))
            return confirmedServicesSupported.get(serviceChoice);
        else return null;
    }

    public void registerUnconfirmedServiceHandler(BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service) {
        servicesSupported.add(serviceChoice);
        unconfirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
    }

    private synchronized IBACnetServiceExecutor findUnconfirmedServiceHandler(int serviceChoice) {
        if (unconfirmedServicesSupported.containsKey(serviceChoice))
            return unconfirmedServicesSupported.get(serviceChoice);
        else return null;
    }

    /**
     * Silently discards the packet when start has not run or close has cleared the thread.
     */
    public void addPacketToProcess(BACnetPacket p) {
        if (deviceServerProcessingThread != null) {
            deviceServerProcessingThread.addPacket(p);
        }
    }

    /**
     * Needs a started thread. join returns once run sees bAlive false, which can take up to one
     * 100 ms poll plus any packet being handled. Clearing the field afterwards lets start create a
     * new thread.
     */
    public void close() {
        deviceServerProcessingThread.closeThread();
        try {
            deviceServerProcessingThread.join();
        } catch (InterruptedException e) {}
        deviceServerProcessingThread = null;
    }

    public void start(String name) {
        // Calling start while a thread exists does nothing, so the name from the first call is
        // kept.
        if (deviceServerProcessingThread == null) {
            deviceServerProcessingThread = new DeviceServerProcessingThread();
            deviceServerProcessingThread.setName(name + " Server Processing Thread");
            deviceServerProcessingThread.start();
        }
    }

    public boolean isAlive() {
        if (deviceServerProcessingThread == null)
            return false;
        return deviceServerProcessingThread.isAlive();
    }


    /**
     * apci_type must equal one of the BACnet.APCI_TYPE_* case constants; any other value matches
     * no case and nothing is sent. For reject and abort, reason is narrowed to a byte, so 300
     * would be written as 44.
     */
    public void respondNegatively(
            BACnetPacket rp,
            short apci_type,
            int reason,
            boolean server) {

        BACnetPacket response = rp.createResponsePacket();
        // Each reply gets its own 100-byte buffer, separate from the request's.
        response.setBuffer(new ASNBuffer(100));
        response.resetWritePointers();

        try {
            switch (apci_type) {
                case BACnet.APCI_TYPE_ERROR:    // Error PDU
                    // Error replies echo the request's service choice; reject and abort replies
                    // carry only the reason byte and the server bit.
                    response.setServiceChoice(rp.receivedServiceChoice);
                    response.encodeError(-1, reason);
                    confirmed_response(response, (byte) BACnet.APCI_TYPE_ERROR);
                    break;

                case BACnet.APCI_TYPE_REJECT:    // Reject PDU
                    response.writeByte((byte) reason);
                    response.setServerBit(server);
                    confirmed_response(response, (byte) BACnet.APCI_TYPE_REJECT);
                    break;

                case BACnet.APCI_TYPE_ABORT:   // Abort PDU
                    response.writeByte((byte) reason);
                    response.setServerBit(server);
                    confirmed_response(response, (byte) BACnet.APCI_TYPE_ABORT);
                    break;

            }
        }
        catch (CommException e) {
            // Failures while replying are logged and swallowed, so the processing thread keeps
            // running.
            String msg = "Internal error occurred while attempting to respond negatively to a module.";
            if (trace.general)
                trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Each entry is followed by ", ", including the last one. With nothing registered the result
     * is an empty string.
     */
    public String displayServicesSupported() {
        StringBuffer buf = new StringBuffer();
        for (BACnetServicesSupported s : servicesSupported) {
            buf.append(s.toString() + ", ");
        }
        return buf.toString();
    }

    /**
     * Returns the live list, so callers see later registrations and any change they make affects
     * getObjectsSupported.
     */
    public List<BACnetObjectsSupported> getObjectsRegistered() {
        return objectsSupported;
    }

    /**
     * Produces one '0' or '1' per object type, and its length is always requiredSize for the
     * device's protocol revision. A registered type with a protocol value at or beyond
     * requiredSize is left out.
     */
    public String getObjectsSupported() {
        ArrayList<String> myObjectsSupported = new ArrayList<>(38);
        BACnetObjectsSupported[] objectsSupportedAll = BACnetObjectsSupported.values();
        final int pr = myProtocol.getDevice().getProtocolRevision();
        final int requiredSize = BACnet.getRequiredObjectSupportedSize(pr);
        for (int i = 0; i < requiredSize; i++) {
            myObjectsSupported.add("0");
        }
        for (BACnetObjectsSupported s : objectsSupportedAll) {
            if (objectsSupported.contains(s) && s.protocolValue() < requiredSize) {
                // add(index, ...) inserts rather than replaces, shifting later zeros right. When
                // values() yields ascending protocol values, each insert lands on its own bit and
                // the surplus zeros are trimmed below. For example, with requiredSize 3 and
                // objects 0 and 2 registered, the list goes from [1,0,0,0] to [1,0,1,0,0] and is
                // trimmed to "101".
                myObjectsSupported.add(s.protocolValue(), "1");
            }
        }
        // Remove any unnecessary fields if the device we are serving doesn't need them
        while (myObjectsSupported.size() > requiredSize) {
            myObjectsSupported.remove(myObjectsSupported.size() - 1);
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < myObjectsSupported.size(); i++) {
            buf.append(myObjectsSupported.get(i));
        }
        return buf.toString();
    }

    /**
     * Builds one character per service by inserting at each service's protocol value into a list
     * that starts empty. Each value must therefore be no greater than the list's current size when
     * reached, or add throws IndexOutOfBoundsException; the 39 sets capacity only. For example,
     * services 0, 1 and 2 with only 1 registered give "010".
     */
    public String getServicesSupported() {
        ArrayList<String> myServicesSupported = new ArrayList<>(39);
        BACnetServicesSupported[] servicesSupportedAll = BACnetServicesSupported.values();
        for (BACnetServicesSupported s : servicesSupportedAll) {
            if (servicesSupported.contains(s))
                myServicesSupported.add(s.protocolValue(), "1");
            else myServicesSupported.add(s.protocolValue(), "0");
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < myServicesSupported.size(); i++) {
            buf.append(myServicesSupported.get(i));
        }
        return buf.toString();
    }

}
