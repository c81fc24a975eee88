/*
 * Turns CMnet alarm and trend notifications into event records and trend-ready notices, by pulling
 * the full alarm or trend buffers from the gateways a notification names. Incoming packets enter
 * through processCMnetEvent. Two timed events run in the background: one polls the connection's
 * pollable gateways one at a time for alarms and reports dead-module offline and back-online
 * events, and the other sends DoYouHaveTrends requests to gateways set up for separate trends.
 * Alarm records go to the EventManager service. Trend records are collected in a shared sorted map
 * keyed by device and object, and the map is flushed to the trend historian when each gather
 * finishes. All sending is gated by a license check and by per-connection send flags.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.ServerStatGroup;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetAlarmContainer;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetEventContainer;
import com.callazo.green.comm.cmnet.service.CMnetQueryContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTrendEventContainer;
import com.callazo.green.comm.cmnet.service.EndOfAlarms;
import com.callazo.green.comm.cmnet.service.EndOfBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.NotifyBufferReadyContainer;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Built once per connection, which must also implement CMnetConnectionInterface. State kept across
 * calls is the round-robin gateway cursor, the list of gateways that failed their last poll, and
 * the pending trend map.
 */
public class CMnetEventConsumer implements IEventConsumer {
    private static final CJTrace trace = new CJTrace(CMnetEventConsumer.class);

    /**
     * Type codes read from the third header field of a notification packet. The same values are
     * passed as the type argument to queryAndGatherAlarms and gatherAllHelper.
     */
    private final short ALARM_TYPE = 1;
    private final short TREND_TYPE = 2;

    /**
     * Set once in the constructor. When it is false, setSendEvents and setSendTrends ignore their
     * argument, so both send flags stay false and nothing is gathered or scheduled.
     */
    private boolean licenseEventsAndTrends = true;       //Read license to see if it is enabled or not.
    private boolean sendEvents = false;
    private boolean sendTrends = false;

    private Connection myConnection;
    private CMnetClientService myClient;

    /**
     * Created lazily by addPendingTrendNotification and emptied by sendTrendNotifications. Because
     * it is a TreeMap keyed by Key, a later record for the same device and object replaces an
     * earlier one, so each object gets at most one notice per flush.
     */
    private Map pendingTrendNotifications;

    /**
     * Counts every alarm or trend notification whose header decodes, before the send flags are
     * checked, so ignored notifications are still counted.
     */
    private ServerStatGroup cmnetServerObservable = new ServerStatGroup("CMnet Events");

    public IStatGroup getStatGroup() {
        return this.cmnetServerObservable;
    }

    /**
     * Holds gateways whose last poll failed. Membership stops repeated offline alarms and triggers
     * a back-online record on the next successful poll. Matching uses contains and remove, so it
     * depends on CmnetAddressInfo equality.
     */
    List registerFailure = new ArrayList();
    /**
     * Cursor into the pollable gateway list. getNextEntry reads it and advances it, and resets it
     * to 0 after the last entry.
     */
    private int currentGatewayIndex = 0;

    public CMnetEventConsumer(Connection conn) {
        this.myConnection = conn;
        // The client service must be a CMnetClientService, or this cast throws ClassCastException.
        myClient = (CMnetClientService) myConnection.getClientService();
        // The license is read before the setters below, so the connection's settings only take
        // effect when the product is licensed.
        this.licenseEventsAndTrends = CJProduct.doesCMnetEvents();

        setSendEvents(((CMnetConnectionInterface)myConnection).areEventsEnabled());
        setSendTrends(((CMnetConnectionInterface)myConnection).areTrendsEnabled());

        if (trace.general) {
            trace.info("Initialized CMnetServerService for :"+this.myConnection.getName());
        }
    }

    /**
     * Stops both timers whatever the current send flags are, unlike unregisterForEventsAndTrends,
     * then closes the stat group.
     */
    public void close() {
        pollCMnetEventsRunnable.unschedule();  //if scheduled
        registerNewTrendsRunnable.unschedule();

        cmnetServerObservable.close();
    }

    /**
     * Only takes effect when licensed; otherwise the flag keeps its previous value, which starts
     * as false.
     */
    public void setSendEvents(boolean value) {
        if (licenseEventsAndTrends) {
            this.sendEvents = value;
        }
    }

    public void setSendTrends(boolean value) {
        if (licenseEventsAndTrends) {
            this.sendTrends = value;
        }
    }

    private boolean getSendEvents() {
        return this.sendEvents;
    }

    private boolean getSendTrends() {
        return this.sendTrends;
    }

    public void processBACnetEvent(Buffer buffer) {
        throw new UnsupportedOperationException("Can not use BACnet handler for CMnet events");
    }

    /**
     * Decodes a two-character ASCII header that must be "-U", then the gateway and the type, each
     * read with decodeInteger at width 2. Type 1 goes down the alarm path and type 2 down the
     * trend path. A wrong header is logged and dropped without an exception.
     */
    public void processCMnetEvent(Packet packet) throws CommException {
        // Returns before the buffer is read when both flags are off, so such packets are not
        // counted in the stat group.
        if ((getSendEvents() == false) && (getSendTrends() == false)) {
            if (trace.general) trace.info("Event Notification is turned off.  Ignoring this event.");
            return;
        }

        CMnetBuffer CMnetbuffer = (CMnetBuffer) packet.getBuffer();
        int gateway = 0;
        try {
            String header = CMnetbuffer.decodeASCII(2);
            if (header.equals("-U") == false) {
                if (trace.general) {
                    trace.error("Header not what expected: "+header+" ==> "+CMnetbuffer.toString());
                }
                return;
            }
            gateway = CMnetbuffer.decodeInteger(2);
            int type = CMnetbuffer.decodeInteger(2);

            if (type == ALARM_TYPE) {
                this.cmnetServerObservable.addEvent();
            }
            if (type == TREND_TYPE) {
                this.cmnetServerObservable.addTrends();
            }

            if (type == ALARM_TYPE && getSendEvents() == false) {
                 if (trace.general) trace.info("Event Notification is turned off.  Ignoring this event.");
                return;
            }
            if (type == TREND_TYPE && getSendTrends() == false) {
                 if (trace.general) trace.info("Trend Notification is turned off.  Ignoring this event.");
                return;
            }

            //Make sure binding is there.
            if (myConnection instanceof CMnetIPConnection) {
                CMnetAddressBinding binding = myClient.getDevice().getBinding(gateway, (CMnetAddress) packet.getSourceAddress());

                if (binding == null) {
                    throw new CMnetException("Binding not found for: " + packet.getSourceAddress() + " on gateway "+gateway+". This device may not exist in this database.", CMnetException.ERROR_ADDRESS_NOT_FOUND);
                }
                gatherAllHelper(binding, type, 20);
            }
            else {
                int site = ((CMnetConnectionInterface) myConnection).getSite();
                queryAndGatherAlarms(site, gateway, type, 20);
            }
        } catch (CommException e) {
            String msg = "Could not gather Alarms/Trends for ("+gateway+") Exception: ";
            e.addInfo(msg);
            if (trace.general) trace.error(msg, e);
            throw e;
        }
    }

    /**************************************************************************
     * Poll for legacy events
     **************************************************************************/
    private com.callazo.green.common.TimedEvent pollCMnetEventsRunnable = new com.callazo.green.common.TimedEvent() {
        private int interval;
        private Runnable doTheWork = new Runnable() {
            public void run() {
                if (trace.general) trace.info("Starting to poll for alarms");
                // The interval is read again on every pass, so a changed polling interval applies
                // from the next reschedule. Integer division drops milliseconds: 5000 ms gives
                // reschedule(5), and anything below 1000 ms gives 0.
                if (pollAlarms()) {
                    interval = ((CMnetConnectionInterface) myConnection).getPollingInterval(); // polling interval in msecs.
                    reschedule(interval/1000); //Tell the timer to reschedule the runnable with the polling interval.
                    if (trace.general) trace.info("Polling rescheduled after " + interval + " msecs");
                } else {
                    if (trace.general) trace.info("Not adding polling back on as timed event because there are either no legacy gateways, events is turned off, or station# is not between 1 and 6");
                }
            }
        };

        public void run() {
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        public String getName() {
            return "Poll CMnet Events";
        }
    };

    /**
     * Runs on the caller's thread, unlike the poll event. It reschedules by the
     * CMNET_NEWTREND_REGISTER tuning value divided by 1000, and only while
     * registerNewTrendNotifications returns true. A CJException is logged and ends the
     * rescheduling.
     */
    private com.callazo.green.common.TimedEvent registerNewTrendsRunnable = new com.callazo.green.common.TimedEvent() {
        public void run() {
            try {
                if (registerNewTrendNotifications()) {
                    int interval = myConnection.getTuningParameter(TuningParameter.CMNET_NEWTREND_REGISTER).getValue();
                    reschedule(interval/1000);
                }
                else {
                    if (trace.general) trace.info("New Trend notification registration was stopped.");
                }
            } catch (CJException e) {
                if (trace.general) trace.error("Can't register for new trends", e);
            }
        }

        public String getName() {
            return "Register CMnet New Trends";
        }
    };

    /**
     * Schedules only the first run of each timer; later runs are scheduled by the timed events
     * themselves.
     */
    public void registerForEventsAndTrends() {
        if (getSendEvents()) {
            if (trace.general) trace.info("Polling for events.");
            pollCMnetEventsRunnable.schedule(); //this will be scheduled as timed event after it is processed.
        }

        if (getSendTrends()) {
            if (trace.general) trace.info("Registering for separate trends.");
            registerNewTrendsRunnable.schedule();
        }
    }

    /**
     * Only unschedules a timer whose flag is on now. A timer scheduled while its flag was on stays
     * scheduled if the flag is later switched off; close unschedules both.
     */
    public void unregisterForEventsAndTrends() {
        if (getSendEvents()) {
            if (trace.general) trace.info("Unregistering for events.");
            pollCMnetEventsRunnable.unschedule();
        }
        if (getSendTrends()) {
            if (trace.general) trace.info("Registering for trends.");
            registerNewTrendsRunnable.unschedule();
        }
    }

    /**
     * Round-robin over the pollable gateways. The list is fetched on every call. Example with 3
     * entries: the cursor values 0, 1 and 2 return entries and advance the cursor to 3. The next
     * call resets the cursor to 0 and either recurses, returning entry 0, when polling is
     * continuous, or disconnects everything and returns null, which ends the polling cycle.
     */
    private CmnetAddressInfo getNextEntry() {
        List addressList = getCmnetAddressInfoList();

        if (trace.detail) trace.info("Next Entry is "+this.currentGatewayIndex+". List size is "+addressList.size());

        // An empty list returns null without touching the cursor.
        if (addressList.size() < 1 ) {
            return null;
        } else if (this.currentGatewayIndex < 0) {
        	return null;
        } else if (this.currentGatewayIndex < addressList.size()) { 
            CmnetAddressInfo addr = (CmnetAddressInfo) addressList.get(this.currentGatewayIndex);
            this.currentGatewayIndex++;
            return addr;
        } else {
            // Resetting before the recursive call means the recursion starts at index 0. It
            // therefore returns an entry, or returns null if the list has since become empty.
            this.currentGatewayIndex = 0;

            if (((CMnetConnectionInterface)myConnection).isPollingContinuous()) {
                if (trace.detail) trace.info("Go back to the beginning of the address list.");
            	return getNextEntry();
            }
                
            if (trace.general) trace.info("Calling disconnectAll");
            myConnection.disconnectAll();
        	return null;
        }
    }

    /**
     * The result decides whether the poll timer reschedules. It is true after a poll attempt (even
     * a failed one), when the gateway is being downloaded, or when the gateway node is missing. It
     * is false when events are off, no entry is left, or a data error occurs.
     */
    private boolean pollAlarms() {
        if (getSendEvents() == false) return false;

        CmnetAddressInfo addrInfo;
        if (trace.general) trace.info("Getting next address info entry");
        addrInfo = getNextEntry();
        if (trace.general) trace.info("Next address info entry is: "+addrInfo);
        if (addrInfo == null) {
            if (trace.general) trace.info("No alarms/trends to monitor.");
            return false;
        }

        CoreDataSession session = null;
        boolean polled = true;
        try {
            // The session is closed in the finally block on every path, including the early
            // returns.
            session = CoreDataSession.open();
            //first check to see that the gateway is there.  It could have been deleted earlier, then called in from here.
            CoreNode device = CMnetBindingUtility.getDevice(session, addrInfo.site, addrInfo.gateway, 1);

            // A gateway that a download is working on is skipped this round, but polling
            // continues.
            if (DownloadService.isDeviceAffected(device)) {
            	return true;
            }
        	try {
        	    if (trace.general) trace.info("queryAndGatherAlarms called for: "+addrInfo);
        	    // Polling uses priority 10, while notifications from processCMnetEvent gather at
        	    // priority 20. If the client is not running, this call returns without an
        	    // exception and so counts as a success.
        	    queryAndGatherAlarms(addrInfo.site, addrInfo.gateway, ALARM_TYPE, 10);
        	    if (trace.general) trace.info("queryAndGatherAlarms completed for "+addrInfo);
        	    // After a failure, the first successful poll sends a return-to-normal dead-module
        	    // record (state 2 to 0) and removes the gateway from the failure list.
        	    if (registerFailure.contains(addrInfo)) {
        	        //Send off event that device is back on line.
        	        CoreEventRecord record = createDeadModuleEventRecord(addrInfo, false);
        	        sendEvent(record);
        	        registerFailure.remove(addrInfo);
        	    }
        	} catch (CommException e) {
                String msg = "Polling for alarms for "+addrInfo+" failed. ";
            if (trace.general) trace.error(msg, e);
            // Only the first failure sends an offline record. It is skipped when the gateway is
            // already listed or a download affects it. The gateway is listed even when building
            // the record fails. A failure leaves polled true, so polling goes on.
            if ((registerFailure.contains(addrInfo) == false) && (DownloadService.isDeviceAffected(device) == false)) { //it may have been offline already or deleted.
                try {
                    CoreEventRecord record = createDeadModuleEventRecord(addrInfo, true);
                    sendEvent(record);
        	    } catch (CMnetException ce) {
        	        if (trace.general) trace.error("Failed to send dead module alarm for "+addrInfo, e);
        	        CommEnvironment.logError(ErrorNumber.BIND_DEVICE_ERROR, "Failed to send dead module alarm for "+addrInfo);
        	    }
        	    registerFailure.add(addrInfo);
            }
        }
        } catch (CoreNotFoundException e) {
        	if (trace.general) trace.info("Got CoreNodeFoundException while polling for events", e);
        	return true;
        } catch (CoreExpressionException e1) {
    		CJProduct.logFault("Unexpected exception: ", e1);
        	return false;
        } catch (CoreDatabaseException e1) {
    		CJProduct.logFault("Unexpected exception: ", e1);
        	return false;
        } finally {
        	if (session != null) session.close();
        }

        return polled;
    }

    /**
     * Builds a critical alert with alert id DEADMODULE for the gateway's module; the object is
     * looked up with function block 15. toOffNormal true gives states 0 to 2, and false gives 2 to
     * 0. A failed lookup throws CMnetException to the caller.
     */
    private CoreEventRecord createDeadModuleEventRecord(CmnetAddressInfo addrInfo, boolean toOffNormal) throws CMnetException {
        String alertId = "DEADMODULE";
        CoreEventRecord record = new CoreEventRecord();
        String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(addrInfo.site, addrInfo.gateway, addrInfo.module);
        int devid = CommUtility.stringToInt(deviceId, 1);
        record.setDevice(devid);

        String objectid = CMnetObjectLookUp.getObjectIdAndLookup(deviceId, 15, alertId);
        int objid = CommUtility.stringToInt(objectid, CommUtility.PROTOCOL_CMNET);
        
        record.setObject(objid);
        record.setGenerationTime(new Date());
        record.setEventType(1);
        record.setReturnExpected(true);
        if (toOffNormal) {
            record.setFromState(0);
            record.setToState(2);
        } else {
            record.setFromState(2);
            record.setToState(0);
        }

        record.setCritical(true);
        record.setEventValues(null);
        record.setRecordType(CoreEventRecord.TYPE_S2020_ALERT);
        record.setAlertId(alertId);
        record.setMessageText("Legacy Alarm: ("+addrInfo.site+","+addrInfo.gateway+","+addrInfo.module+","+15+") Alert Id="+alertId);
        return record;
    }

    /**
     * For each pollable gateway whose device has the separate-trends flag set, sends a synchronous
     * DoYouHaveTrends request. A CommException is logged per gateway so the rest are still asked.
     * A CJException from separateTrends ends the loop and propagates. Returning the
     * continuous-polling flag makes the timer repeat only in continuous mode.
     */
    private boolean registerNewTrendNotifications() throws CJException {
        if (getSendTrends() == false) return false;

        List addressInfoList = getCmnetAddressInfoList();
        if (addressInfoList.isEmpty()) {
            if (trace.general) trace.info("No trends to register for.");
            return false;
        } else {
            Iterator iter = addressInfoList.iterator();
            while (iter.hasNext()) {
                CmnetAddressInfo addrInfo = (CmnetAddressInfo) iter.next();
                if (separateTrends(addrInfo)) {
                    try {
                        if (trace.verbose) trace.info("Requesting doyouhaveTrends for :"+addrInfo);
                        requestDoYouHaveTrends(addrInfo.site, addrInfo.gateway);
                    } catch (CommException e) {
                        if (trace.general) trace.error("Failed to register for separate trends", e);
                    }
                }
            }
        }
        return ((CMnetConnectionInterface) myConnection).isPollingContinuous();
    }


    /**************************************************************************
     * Unconnected Gateway/Device Queries
     **************************************************************************/
    private void queryAndGatherAlarms(int site, int gateway, int type, int priority ) throws CommException {
        // Requires the client's service state to be 1, which the log treats as running. Otherwise
        // it returns quietly without an exception, so callers cannot tell this case from a
        // completed gather.
        if ((myClient == null) || ((myClient != null) && (myClient.getServiceState() != 1))) {
            String msg = (myClient == null)?"Client is null.":myClient.getServiceStateString();
            if (trace.general) trace.info("Client service is not running yet, can not gather alarms until client is running.  Current client state="+msg);
            return;
        }

        boolean isAlarm = type == ALARM_TYPE;
        if (trace.detail) trace.info("Querying for "+(isAlarm?"alarm":"trend")+" from (site ="+site+", gateway ="+gateway+")");
        // The reply is parsed into a list of Integer gateway numbers under the same site, and each
        // one is then gathered in turn.
        CMnetQueryContainer qc = new CMnetQueryContainer(site, gateway, isAlarm, priority);
        CMnetBuffer buff = qc.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));

        if (trace.general) trace.info("Completed querying for alarms. Response: "+buff);

        // A null reply becomes an exception, so a poll of this gateway counts as a failure in
        // pollAlarms.
        if (buff == null) {
            throw new CMnetException(CMnetException.ERROR_BUFFER_INVALID, site, gateway, -1, -1);
        }

        List gatewayList = qc.parse(buff);
        Iterator it = gatewayList.iterator();

        while (it.hasNext()) {
            int aGateway = ((Integer) it.next()).intValue();

            // Any CommException for one gateway, whether a missing binding or a failed gather, is
            // logged here so the remaining gateways are still processed.
            try {
            //Make sure binding is there.
                CMnetAddressBinding binding = myClient.getDevice().getBinding(site, aGateway);
                if (binding == null) {
                    throw new CMnetException("Binding not found for : (site ="+site+", gateway = "+aGateway+"). This device may not exist in this database.", CMnetException.ERROR_ADDRESS_NOT_FOUND);
                }
                if (trace.detail) trace.info("Processing "+(isAlarm?"alarm":"trend")+" notification for (site ="+site+", gateway = "+aGateway+")");
                gatherAllHelper(binding, type, priority);
                if (trace.detail) trace.info("Completed gathering from (site ="+site+", gateway = "+aGateway+")");
            } catch (CommException ex) {
                if (trace.general) trace.info("Binding not found for : (site ="+site+", gateway = "+aGateway+"). This device may not exist in this database.");
            }
        }
    }

    /**
     * Types other than 1 and 2 do nothing. The priority only reaches the alarm request.
     */
    private void gatherAllHelper(CMnetAddressBinding binding, int type, int priority) throws CommException {
        if (type == ALARM_TYPE) {
            if (trace.detail) trace.info("Gathering Alarms.");
            gatherAllAlarms(binding, priority);
        } else if (type == TREND_TYPE) {
            if (trace.general) trace.info("Gathering Trends.");
            gatherAllTrends(binding);
        }
    }

    /**
     * The outer loop requests buffer after buffer from the gateway until an entry reports no more
     * alarms (EndOfAlarms). The inner loop reads entries until the current buffer is used up
     * (EndOfBuffer), and then the outer loop requests the next buffer. The finally block flushes
     * queued trend notices even when a request throws.
     */
    private void gatherAllAlarms(CMnetAddressBinding binding, int priority) throws CommException {
        boolean done = false;
        try {
            while (!done) {
                CMnetAlarmContainer container = new CMnetAlarmContainer(binding.getSite(), binding.getGateway(), priority);

                CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));

                try {
                    while (true) {
                        CoreEventRecord record = null;
                        try {
                            record = getOneEvent(buffer, container);
                        } catch (EndOfBuffer be) {
                            break;
                        }
                        // A null record is a STATUS entry that createEventRecord dropped; reading
                        // simply moves on.
                        if (record == null) {
                            if (trace.verbose) trace.info("Continuing to process more records from the Alarm buffer.");
                        } else if (record.getRecordType() == CoreEventRecord.TYPE_S2020_TREND) {
                            if (trace.detail) trace.info("Sending trend notification for an alarm.");
                            addPendingTrendNotification(record);
                        } else if (record.getRecordType() == CoreEventRecord.TYPE_S2020_BIT) {
                            // Checks all 16 alarm bits of a generic alarm. Bits that are clear,
                            // bit 0, and XF equipment bits yield null. Bit 1 yields a trend-type
                            // record, and other bits yield bit alarms.
                            for (int i = 0; i < 8 * 2; i++) {
                                CoreEventRecord bitRecord = getBitEvent(record, i, container);
                                if (bitRecord != null) {
                                    if (bitRecord.getRecordType() == CoreEventRecord.TYPE_S2020_TREND) {
                                        if (trace.detail) trace.info("Sending trend notification for an bit alarm.");
                                        addPendingTrendNotification(record);
                                    } else {
                                        sendEvent(bitRecord);
                                    }
                                }
                            }
                        } else {
                            sendEvent(record);
                        }
                    }
                } catch (EndOfAlarms e) {
                    if (trace.general) trace.info("End of alarms found for reason: "+e.toString());
                    done = true;
                }
            }
        } finally {
            sendTrendNotifications();
        }
    }

    /**
     * Queues an asynchronous log request. When EventManager is not running the record is dropped,
     * and it is only traced when detail tracing is on. A rejected request is reported through
     * fatalError rather than thrown, so gathering carries on.
     */
    private void sendEvent(CoreEventRecord record) {
        CJService service = getEventService();

        if (service != null) {
            EventRequestContainer eventContainer = new EventRequestContainer();
            eventContainer.setEventRecord(record);
            EventServiceRequest serviceRequest = new EventServiceRequest(EventServiceRequest.TYPE_EVENT_LOG, CJServiceRequest.PRIORITY_NORMAL, eventContainer, null);
            try {      
                service.putAsyncServiceRequest(serviceRequest);
            } catch (CJServiceException ex) {
                if (trace.general) trace.error("Event Manager's Queue is stopped or suspended so we can not log this incoming event. ", ex);
                CommEnvironment.fatalError("Incoming event could not be processed by the Event Manager because he is either stopped or suspended. Check for errors as to why the event manager is not running properly. "+ex);
            }
        }

        if (trace.detail) {
            trace.info(record.getMessageText()+": "+record.toString());
        }
    }

    private CJService getEventService() {
        // The service is looked up by name on every call, so an EventManager started later is
        // picked up.
        CJService service = Core.findService("EventManager");
        if (service == null) {
            if (trace.general) trace.info("EventManager is not running.  Ignoring these events.");
            return null;
        }
        return service;
    }

    /**
     * Reads the boolean at driver/legacy_fb/parameters/cmsp/trne under the gateway's device node,
     * found with module 1. A CoreNotFoundException means the gateway is treated as not supporting
     * separate trends. Other CJExceptions propagate to registerNewTrendNotifications.
     */
    private boolean separateTrends(CmnetAddressInfo addrInfo) throws CJException {
        CoreDataSession session = null;

        try {
            String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(addrInfo.site, addrInfo.gateway, 1);
        	session = CoreDataSession.open();
        	CoreNode device  = DeviceAndObjectCache.findDeviceNode(session, deviceId);
        	CoreBooleanNode sepNode = (CoreBooleanNode) device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("trne");
        	return sepNode.getValue();
        } catch (CoreNotFoundException e) {
        	if (trace.general) trace.info("Separate trends are not supported by "+addrInfo);
        	return false;
            } finally {
        	if (session != null) session.close();
        }
    }

    /**
     * Synchronized on this consumer, so list requests from the poll thread and the trend timer are
     * serialized. The connection is asked again on each call.
     */
    private synchronized List getCmnetAddressInfoList() {
        return ((CMnetConnectionInterface) this.myConnection).findPollableGateways();
    }

    /**
     * A null client returns quietly. Otherwise it waits for a synchronous reply, bounded by the
     * DOSYNC tuning parameter. Any CJException is logged and wrapped in a CMnetException with
     * ERROR_CMNET.
     */
    private void requestDoYouHaveTrends(int site, int gateway) throws CommException {
        CJService service = myClient;
        TuningParameter waitTime = myConnection.getTuningParameter(TuningParameter.DOSYNC);

        if (service == null) return;
		CMnetTrendEventContainer container = new CMnetTrendEventContainer(site, gateway);
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOYOUHAVETRENDS, CJServiceRequest.PRIORITY_NORMAL, container, null);

        String msg;
        try {
            service.doSyncServiceRequest(request, waitTime);
            return;
        } catch (CJException e) {
            msg = "Request for DoYouHaveTrends ("+ site + "," + gateway+",) failed. ";

            if (trace.general) trace.error(msg, e);

            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
    }

    /**
     * Uses the same two-level loop as gatherAllAlarms, ending on EndOfAlarms and requesting a new
     * buffer on EndOfBuffer. Every non-null record becomes a pending trend notice, which is
     * flushed in the finally block.
     */
    private void gatherAllTrends(CMnetAddressBinding binding) throws CommException {
        boolean done = false;

        try {
            while (!done) {
                CMnetTrendEventContainer container = new CMnetTrendEventContainer(binding.getSite(), binding.getGateway());

                CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
                try {
                    while (true) {
                        CoreEventRecord record = null;
                        try {
                            record = getOneEvent(buffer, container);
                        } catch (EndOfBuffer be) {
                            break;
                        }
                        if (record == null) {
                            if (trace.verbose) trace.info("Continuing to process more records from the Trend buffer.");
                        } else {
                            addPendingTrendNotification(record);
                       }
                     }
                } catch (com.callazo.green.comm.cmnet.service.EndOfAlarms e) {
                    done = true;
                }
            }
        } finally {
            // Send any pending trend notifications
            sendTrendNotifications();
        }
    }

    /**
     * Orders keys by device id and then object id, which gives the pending map its ordering and
     * its one-per-object replacement. TreeMap uses only compareTo, so no equals or hashCode is
     * needed. Example: (5,9) against (5,3) gives 0 on the device, then 9-3=6, so (5,9) sorts after
     * (5,3).
     */
    private class Key implements Comparable {
        int deviceid;
        int objectid;

        public Key(int deviceid, int objectid) {
            this.deviceid = deviceid;
            this.objectid = objectid;
        }

        public int compareTo(Object o) {
            if (o instanceof Key) {
                Key that = (Key) o;
                int test = this.deviceid - that.deviceid;
                if (test == 0)
                    return this.objectid - that.objectid;
                else
                    return test;
            }
            // Anything that is not a Key compares as smaller.
            return -1;
        }
    }

    /**
     * The map is created without a lock. After that, puts and the flush synchronize on the map
     * itself. Example: two trend records for device 5, object 3 before a flush leave only the
     * second one queued.
     */
    private void addPendingTrendNotification(CoreEventRecord record) {
        int deviceid = record.getDevice();
        int objectid = record.getObject();

        if (pendingTrendNotifications == null) {
            pendingTrendNotifications = new TreeMap();
        }

        synchronized (pendingTrendNotifications) {
            Key newkey = new Key(deviceid, objectid);
            pendingTrendNotifications.put(newkey, record);
        }
    }

    /**
     * Sends one NotifyBufferReadyContainer per key in ascending key order, carrying the device and
     * object ids as strings and the record's message text. A historian failure is logged and the
     * loop continues. The map is then cleared, so failed notices are not retried.
     */
    private void sendTrendNotifications() {
        if ((pendingTrendNotifications == null) || (pendingTrendNotifications.isEmpty()))
            return;

        synchronized(pendingTrendNotifications) {
            Iterator iter  = pendingTrendNotifications.keySet().iterator();
            while (iter.hasNext()) {
                Key thiskey  = (Key) iter.next();
                String devid = CommUtility.intToString(thiskey.deviceid);
                String objid = CommUtility.intToString(thiskey.objectid);
                CoreEventRecord record = (CoreEventRecord) pendingTrendNotifications.get(thiskey);
                try {
                    NotifyBufferReadyContainer container = new NotifyBufferReadyContainer(devid, objid,
                        record.getMessageText()); // pass the event text along
                    TrendHistorianService.requestBufferReadyEvent(container, myConnection);
                } catch (TrendHistorianServiceException ex) {
                    String msg = "Error while notifying Trend Historian of available trend data: ";
                    if (trace.general)
                        trace.error(msg, ex);
                }
            }
            pendingTrendNotifications.clear();
        }
    }

    /**
     * Expects the record to carry the EventData that createEventRecord attaches to generic alarms.
     * Example: alarm bits 6 (binary 110) give null for bit 0 and a record built by
     * createBitEventRecord for bits 1 and 2.
     */
    public CoreEventRecord getBitEvent(CoreEventRecord record, int bit, CMnetEventContainer container) throws CommException {
        CMnetEventContainer.EventData data = (CMnetEventContainer.EventData) record.getData();

        if ((data.getAlarmBits() & (1 << bit)) == 0) {
            return null;
        }

        CoreEventRecord newRecord = createBitEventRecord(container, data, bit);
        return newRecord;
    }

    /**
     * Parses the next entry and stores it as the container's current data. An invalid entry means
     * this buffer is used up (EndOfBuffer, so the caller requests another). A valid entry with no
     * data means the gateway has no more alarms (EndOfAlarms). A STATUS entry returns null.
     */
    public CoreEventRecord getOneEvent(CMnetBuffer buffer, CMnetEventContainer container) throws com.callazo.green.comm.CommException, com.callazo.green.comm.cmnet.service.EndOfAlarms, EndOfBuffer  {
        CMnetEventContainer.EventData data = container.parse(buffer);
        container.currentData = data;

        if (data.dataValid() == false) {
            //no records to process, this flag is set when the buffer is at the end.
            if (trace.detail) trace.info("Found end of buffer. Throwing end of buffer reached.");
            throw new com.callazo.green.comm.cmnet.service.EndOfBuffer("No more alarms in this portion of buffer.");
        }
        if (data.hasData() == false) { //no more entries in the buffer
            throw new com.callazo.green.comm.cmnet.service.EndOfAlarms("No More Alarms in Buffer");
        }

        CoreEventRecord record = createEventRecord(container, data);
        return record;
    }

    /**
     * Bit 0 is ignored, bit 1 becomes a trend record, and higher bits become bit alarms. The alert
     * id comes from the bit's text template. A template starting with "a" in any case marks the
     * record critical, so a failed lookup, which returns "Unknown", is not critical.
     */
    private CoreEventRecord createBitEventRecord(CMnetEventContainer container, CMnetEventContainer.EventData data, int bitEvent) {
        if (bitEvent == 0) {
            if (trace.general) trace.info("STATUS message was received and ignored. ");
            return null;
        }

        CoreEventRecord record = new CoreEventRecord();
        int devid = lookupDevId(container.getSite(), container.getGateway(), data.getModuleNumber());
        record.setDevice(devid);
        int objid = lookupObjId(devid, data.getFbNumber(), data.getAlarmId());
        record.setObject(objid);

        record.setGenerationTime(new Date());
        record.setEventType(1);
        record.setAckRequired(false);
        record.setFromState(0);
        record.setToState(2);
        record.setEventValues(null);

        if (bitEvent == 1) { //trending for a bit
            record.setRecordType(CoreEventRecord.TYPE_S2020_TREND);
            if (trace.verbose) trace.info("Received a TREND bit alarm");
        } else {
            record.setRecordType(CoreEventRecord.TYPE_S2020_BIT);
        }
        String str = getEventTemplateFromBit(devid, objid, data, bitEvent);

        // Matches the "XF Bit Alarm" text returned by getEventTemplateFromBit and any other
        // template starting with xf, ignoring case. Such bits produce no record.
        if (str.toLowerCase().startsWith("xf")) {
            if (trace.general) trace.info("Received a Bit Alarm from an XF? equipment.  Ignoring it.");
            return null; //Discard all XF? Alarms.
        }
        
        if (str.toLowerCase().startsWith("a")) {
            record.setCritical(true);
        } else {
            record.setCritical(false);
        }
        record.setAlertId(str);
        record.setMessageText("Legacy Bit Alarm for bit("+bitEvent+"): ("+container.getSite()+","+container.getGateway()+","+data.getModuleNumber()+","+data.getFbNumber()+") Event: "+str);

        return record;
    }

    /**
     * This is used to create an event record for a legacy alarm or trend response.
     */
    private CoreEventRecord createEventRecord(CMnetEventContainer container, CMnetEventContainer.EventData data) {
        // With a control byte, returnToNormal picks states 2 to 0, otherwise 0 to 2. Without one,
        // the states and critical flag are left as CoreEventRecord sets them by default. The alarm
        // id "TREND" gives a trend record, "STATUS" gives null, an alert alarm gives an alert with
        // its id, and anything else is a bit record carrying the EventData for getBitEvent.
        CoreEventRecord record = new CoreEventRecord();
        int devid = lookupDevId(container.getSite(), container.getGateway(), data.getModuleNumber());
        record.setDevice(devid);

        int objid = lookupObjId(devid, data.getFbNumber(), data.getAlarmId());
        record.setObject(objid);

        // A missing timestamp in the entry falls back to the time of processing.
        Date genTime = data.getDate();
        if (genTime == null) {
            record.setGenerationTime(new Date());
        } else {
            record.setGenerationTime(genTime);
        }

        record.setEventType(1); //default to alarm unless alert.

        if (data.isControlByte()) {
            record.setReturnExpected(data.returnExpected());
            //TODO: need to store ACK and acknow date some place.
            record.setFromState(data.returnToNormal()?2:0); //opposite of the return
            record.setToState(data.returnToNormal()?0:2); //opposite of the return
            record.setCritical(data.criticalAlarm());
        }

        record.setEventValues(data.getEventValues());
        if ((data.getAlarmId()!= null) && data.getAlarmId().equals("TREND")) { //special case for TREND alert ids.
            record.setRecordType(CoreEventRecord.TYPE_S2020_TREND);
            //set the message text back.
            record.setMessageText("CMnet Object: "+"(Site="+container.getSite()+", Gateway="+container.getGateway()+", Module="+data.getModuleNumber()+", FB="+data.getFbNumber()+") Alert Id="+data.getAlarmId());
            if (trace.verbose) trace.info("Received an event that has a TREND alert id.");
        } else if ((data.getAlarmId()!= null) && data.getAlarmId().equals("STATUS")) { //special case for STATUS alert ids.
            if (trace.general) trace.info("We are EATING THIS STATUS ALARM from ("+container.getSite()+","+container.getGateway()+","+data.getModuleNumber()+","+data.getFbNumber()+") Alert Id="+data.getAlarmId());
            return null; //drop the STATUS event here.
        } else if (data.isAlertAlarm()) {
            record.setRecordType(CoreEventRecord.TYPE_S2020_ALERT);
            //set the message text back.
            record.setMessageText("Legacy Alarm: ("+container.getSite()+","+container.getGateway()+","+data.getModuleNumber()+","+data.getFbNumber()+") Alert Id="+data.getAlarmId());
            record.setAlertId(data.getAlarmId());
        } else { //generic alarm
            record.setRecordType(CoreEventRecord.TYPE_S2020_BIT);
            record.setData(data);
        }
        return record;
    }

    /**
     * Finds the text number being used for this bit.  Bits >7 are A messages; 0 - 7 are M messages.
     */
    private String getEventTemplateFromBit(int devid, int objid, CMnetEventContainer.EventData data, int bit) {
    	CoreDataSession session = null;
    	try {
        	session = CoreDataSession.open();
        	int textNumber = 0;
    		// For function block 0 the text number is computed, not read. Bits 8 to 15 give "A"
    		// followed by 7-(bit%8)+248, and bits 0 to 7 give "M" followed by 7-bit+248. Example:
    		// bit 9 gives 7-1+248=254, so "A254"; bit 2 gives 7-2+248=253, so "M253".
    		if (data.getFbNumber() == 0) { //Builtin device: derive the text number from the bit.
                int newbit = bit;
                if (bit > 7) {
                    newbit = 7 - (bit % 8);
                    textNumber = newbit + 248;
                    return "A"+textNumber;
                } else {
                    newbit = 7 - bit;
                    textNumber =  newbit + 248;
                    return "M"+textNumber;
                }
    		}
    		
            // For other blocks, a reference name starting with xf returns the "XF Bit Alarm" text
            // that the caller discards.
            CoreNode object = DeviceAndObjectCache.findObjectNode(session, CommUtility.intToString(devid), CommUtility.intToString(objid));
            String fbName = object.evalToNode("~gcp").getReferenceName();
            if (fbName.toLowerCase().startsWith("xf")) {
                return "XF Bit Alarm";
            }
            CoreNode head = object.getParent().getChild("legacy_fb").getChild("parameters").getChild("head");

            // The text number is the value of the child at sort position 7-(bit%8) under atxt, or
            // 7-bit under mtxt, defaulting to 0. Example: bit 12 reads atxt position 3 and returns
            // "A" followed by that value.
            if (bit > 7) {
                textNumber = head.getChild("atxt").getChildBySort(7-(bit%8)).getIntAttribute(CoreNode.VALUE, 0);
                return "A"+textNumber;
            } else {
                textNumber = head.getChild("mtxt").getChildBySort(7-bit).getIntAttribute(CoreNode.VALUE, 0);
                return "M"+textNumber;
            }
        } catch (CJException e) {
            if (trace.general) trace.error("Could not locate a text number.  Defaulting to UNKNOWN");
            return "Unknown";
        } finally {
        	if (session != null) session.close();
        	session = null;
        }
    }

    /**
     * A failed lookup returns the id converted from a fixed fallback string instead of throwing,
     * so the event record is still built.
     */
    private int lookupDevId(int site, int gateway, int module) {
        try {
            String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(site, gateway, module);
            return CommUtility.stringToInt(deviceId, CommUtility.PROTOCOL_CMNET);
        } catch (CJException e) {
            if (trace.general) trace.error("Lookup device id failed for: ("+site+","+gateway+","+module+")");
            return CommUtility.stringToInt("-1:-1", CommUtility.PROTOCOL_CMNET);
        }
    }


    /**
     * With no reference name, function blocks other than 0 and 15 map to the object "CPRG:" plus
     * the block number; for example, block 3 gives "CPRG:3". Blocks 0 and 15 use the device id
     * itself as the object id. With a name, the object is looked up by device, block and name.
     */
    private int lookupObjId(int devid, int fbNumber, String refName) {
        String deviceid = CommUtility.intToString(devid);

        if (refName == null ) {
            if ((fbNumber != 0) && (fbNumber != 15)) {
                //This is a CPRG Alarm
                return CommUtility.stringToInt("CPRG:"+fbNumber, CommUtility.PROTOCOL_CMNET);
            } else {
                return devid;
            }
        } else {
            String objectid = CMnetObjectLookUp.getObjectIdAndLookup(deviceid, fbNumber, refName);
            return CommUtility.stringToInt(objectid, CommUtility.PROTOCOL_CMNET);
        }
    }

}
