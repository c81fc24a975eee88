/*
 * Polls a list of peer caching gateways on a timer and queues a critical event each time a gateway
 * moves between working and failed. registerForPolling stores the device ids and the interval,
 * then schedules the timed event. Each firing starts a new thread that runs pollPeerCaches, and
 * the event reschedules itself only while the list is non-empty. Each gateway's status comes from
 * ServiceUtility.checkSystemStatus over the connection's client service. registerFailure carries
 * the failed state from one poll to the next, so each transition is reported once.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.ServiceUtility;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.BACnetEventConsumer;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.event.CoreEventRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PollBACnetGateways
{
    private static final CJTrace trace = new CJTrace(PollBACnetGateways.class);
    private Connection myConnection;
    private int pollInterval;
    private Collection<String> peerCachingGatewayList;
    /**
     * Holds the ids last reported as failed. An id is added when a failure event is queued and
     * removed when a recovery event is queued.
     */
    List<String> registerFailure = new ArrayList<String>();

    public PollBACnetGateways(Connection connection)
    {
        myConnection = connection;
    }

    public void registerForPolling(Collection gateways, int interval)
    {
        peerCachingGatewayList = gateways;
        pollInterval = interval;
        // The first poll waits the interval times 60. A null or empty list is still scheduled
        // once, but that run returns false and stops the cycle.
        pollBACnetPeerCachingGatewaysRunnable.schedule(pollInterval * 60);
    }

    public void unregisterForPolling()
    {
        pollBACnetPeerCachingGatewaysRunnable.unschedule();
    }

    public boolean pollPeerCaches()
    {
        boolean ret = false;
        // Returns true whenever the list has entries, even if every device was skipped or
        // unreachable, so polling keeps rescheduling.
        if (peerCachingGatewayList != null && peerCachingGatewayList.size() != 0)
        {
            ret = true;
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open();
                for (String deviceId : peerCachingGatewayList)
                {
                    // A value of -1 means no response. It stays -1 when the status check throws a
                    // CJException.
                    int status = -1;
                    try
                    {
                        //Get the peer caching gateways device node object
                        CoreNode deviceNode = DeviceAndObjectCache.findDeviceNode(session, deviceId);
                        // Devices affected by a download are skipped for this pass. Their entry in
                        // registerFailure is left unchanged.
                        if (DownloadService.isDeviceAffected(deviceNode)) continue;

                        //Get the client service and tuning parameter
                        CJService clientService = myConnection.getClientService();
                        TuningParameter tp = myConnection.getTuningParameter(TuningParameter.DOSYNC);
                        //Ask it if it is functioning
                        status = ServiceUtility.checkSystemStatus(clientService, deviceId, deviceId, tp);
                    }
                    catch (CJException e)
                    {
                        //status stays -1, treated as no response
                    }
                    //statuses 3 and 64 are not reported as an event
                    if (status != 3 && status != 64)
                    {
                        boolean operational = (status == 0) || (status == 1);
                        // An event is raised only when the status disagrees with the recorded
                        // state. For example, an unlisted device returning -1 gives false ==
                        // false, so a failure event is queued and the id is added. If it later
                        // returns 1, contains is true and operational is true, so a recovery event
                        // is queued and the id is removed. An unlisted device returning 0 gives
                        // false == true, so nothing is queued.
                        if (registerFailure.contains(deviceId) == operational)
                        {
                            CoreEventRecord record = createModuleDeadEvent(deviceId, status);
                            BACnetEventConsumer.putEventOnQueue(record);

                            if (operational)
                            {
                                registerFailure.remove(deviceId);
                            }
                            else
                            {
                                registerFailure.add(deviceId);
                            }
                        }
                    }
                }
            }
            catch (CoreDatabaseException e)
            {
                // A database error ends the pass for the remaining devices, but ret is already
                // true, so the next poll is still scheduled.
                CJProduct.logFault("Unexpected Exception: ", e);
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }
        return ret;
    }

    private TimedEvent pollBACnetPeerCachingGatewaysRunnable = new TimedEvent()
    {
        private Runnable doTheWork = new Runnable()
        {
            @Override
            public void run()
            {
                if (pollPeerCaches())
                {
                    // Rescheduling from inside the work thread means the next interval counts from
                    // the end of this poll.
                    reschedule(pollInterval * 60);
                }
                else
                {
                    if (trace.general)
                        trace.info("Not adding polling back on as timed event because there are either no peer caching gateways");
                }
            }
        };

        public void run()
        {
            // The poll runs on its own thread, so the timed event returns without waiting for the
            // status checks.
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        @Override
        public String getName()
        {
            return "Poll Peer Caching Gateways";
        }
    };

    private CoreEventRecord createModuleDeadEvent(String deviceId, int status)
    {
        CoreEventRecord record = new CoreEventRecord();
        Date currentTime = CJIO.currentDate();
        record.setGenerationTime(currentTime);
        record.setEventType(1);
        record.setReturnExpected(true);
        record.setCritical(true);
        // Only statuses 0 and 1 get the recovery state transition; any other status passed in is
        // reported as going to the failed state.
        if (status == 0 || status == 1)
        {
            // Statuses 0 and 1 move the record from state 2 to 0. The other branch uses the
            // reverse pair.
            record.setFromState(2);
            record.setToState(0);
            record.setMessageText("Peer cache module " + deviceId + " reported a status of " + BACnet.deviceStatusIntToString(status));
        }
        else
        {
            record.setFromState(0);
            record.setToState(2);
            // -1 is the no-response value that pollPeerCaches keeps when the status check fails.
            if (status == -1)
                record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Peer cache did not respond. ");
            else
                record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Peer cache reported a status of " + BACnet.deviceStatusIntToString(status));
        }
        record.setRecordType(CoreEventRecord.TYPE_BACNET);
        record.setDevice(BACnet.stringToInt(deviceId));
        // Every record uses the same fixed object id, whichever device it names.
        record.setObject(BACnet.stringToInt("5:4001000"));
        record.setEventValues(null);
        return record;
    }

}
