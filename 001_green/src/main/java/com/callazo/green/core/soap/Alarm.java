/*
 * Serves two remote operations on alarms: fetching the oldest unacknowledged alarm record under a
 * location, and queuing a new alarm event for an alarm microblock. Both methods take the caller's
 * credentials from the current SOAP message through Base and resolve them to an Operator, who must
 * hold the remote-data-access privilege. Each method then opens a SoapUserSession and a
 * CoreDataSession on it, and closes both in finally, user session first. A CJException raised
 * along the way is turned into a RemoteException, so the SOAP client sees a remote fault.
 */
package com.callazo.green.core.soap;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.event.AlarmData;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventInfo;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;

public class Alarm extends Base {
    public AlarmData getOldestUnackedAlarm(String locationPath, String[] alarmCatRefNames) throws RemoteException {

        SoapUserSession us = null;
        CoreDataSession tmpSession = null;

        try {
            String user = getUsername();
            String passwd = getPassword();
            // The SOAP client address from BaseEval is passed along with the credentials, so the
            // operator lookup knows which remote client is asking.
            Operator operator = Operator.getOperator(user, passwd, false, BaseEval.getSoapSourceAddress());
            if (!operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_REMOTE_DATA_ACCESS)) {
                throw new CJException("Operator is not allowed remote access");
            }

            us = new SoapUserSession(operator);
            tmpSession = CoreDataSession.open(us);

            CoreNode locNode;
            // -1 is what reaches the record lookup when no path is given; the "$geo" fallback node
            // is used only for the view-privilege check below and leaves locationDbid at -1.
            long locationDbid = -1;
            if (locationPath == null || locationPath.equals("")) {
                locNode = tmpSession.getExpectedNode("$geo");
            } else {
                locNode = tmpSession.getRoot().evalToNode(locationPath);
                locationDbid = locNode.getDbid();
            }

            if (!locNode.hasViewPriv()) {
                throw new CJException("Access denied to \"" + locNode + "\"");
            }
            // Only look up the oldest record when some alarm is still waiting for acknowledgement
            EventInfo eInfo = CoreEventRecordManager.getEventInfo();
            // These counts come from the global event info and are not filtered by location or
            // category; when both are 0 the record query is skipped and null is returned.
            int numCriticalEventsRequiringAck = eInfo.getCriticalAckPending();
            int numNonCriticalEventsRequiringAck = eInfo.getNonCriticalAckPending();
            if (numCriticalEventsRequiringAck == 0 && numNonCriticalEventsRequiringAck == 0) {
                return null;
            }
            // alarmCatRefNames must be non-null, since Arrays.asList throws NullPointerException
            // on a null array.
            return CoreEventRecordManager.getOldestUnackedRecord(locationDbid, Arrays.asList(alarmCatRefNames));
        } catch (CJException e) {
            // The CJException is kept as the cause, so its stack trace reaches the server-side
            // fault handling.
            throw new RemoteException(e.getMessage(), e);
        } finally {
            if (us != null)
                us.close();
            if (tmpSession != null)
                tmpSession.close();
        }
    }

    /**
     * Builds an event record for the microblock at locationPath and hands it to the event service
     * queue; it returns once the record is queued, not once it is processed.
     */
    public void addAlarm(String msgText, String locationPath) throws RemoteException {

        SoapUserSession us = null;
        CoreDataSession tmpSession = null;

        try {
            String user = getUsername();
            String passwd = getPassword();
            Operator operator = Operator.getOperator(user, passwd, false, BaseEval.getSoapSourceAddress());
            if (!operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_REMOTE_DATA_ACCESS)) {
                throw new CJException("Operator is not allowed remote access");
            }
            us = new SoapUserSession(operator);
            tmpSession = CoreDataSession.open(us);

            //Specified location should a path to an alarm microblock.
            if (locationPath == null || locationPath.equals("")) {
                // This RemoteException is not a CJException, so it skips the logging catch below
                // and goes straight to the client.
                throw new RemoteException("The specified \"location\" parameter should be a path to a valid alarm microblock");
            }

            CoreNode alarmSource = tmpSession.getRoot().evalToNode(locationPath);
            if (!alarmSource.hasViewPriv()) {
                throw new CJException("Access denied to \"" + alarmSource + "\"");
            }
            // Only nodes in category 1024 are accepted as alarm sources; any other resolved node
            // is rejected with the same message as an empty path.
            if (!alarmSource.isInCategory(1024)) {
                throw new RemoteException("The specified \"location\" parameter should be a path to a valid alarm microblock");
            }

            CoreEventRecord eventRecord = new CoreEventRecord();
            // The generation time comes from CJIO's clock rather than System.currentTimeMillis, so
            // it follows whatever time source the product uses.
            eventRecord.setGenerationTime(new Date(CJIO.currentTimeMillis()));
            eventRecord.setEventType(1);
            eventRecord.setFromState(0);
            eventRecord.setToState(2);
            eventRecord.setEquipmentDbid(alarmSource.findMyEquipment().getDbid());
            eventRecord.setMessageText(msgText);
            //Device and object would be the ones where alarm occurred
            CoreHWDevice device = (CoreHWDevice) alarmSource.findMyDevice();
            int deviceId;
            int objectId;
            // The equipment category decides the record type and how ids are parsed: in category
            // 256 the device id uses 0 and the object id uses PROTOCOL_BACNET as the second
            // argument, otherwise both use PROTOCOL_CMNET.
            if (alarmSource.findMyEquipment().isInCategory(256)) {
                eventRecord.setRecordType(CoreEventRecord.TYPE_BACNET);
                deviceId = CommUtility.stringToInt(device.getDeviceId(), 0);
                // The cast requires the alarm source to be a CoreObjectNode for its object id to
                // be read.
                objectId = CommUtility.stringToInt(((CoreObjectNode) alarmSource).getObjectId(), CommUtility.PROTOCOL_BACNET);
            } else {
                eventRecord.setRecordType(CoreEventRecord.TYPE_S2020_ALERT);
                deviceId = CommUtility.stringToInt(device.getDeviceId(), CommUtility.PROTOCOL_CMNET);
                objectId = CommUtility.stringToInt(((CoreObjectNode) alarmSource).getObjectId(), CommUtility.PROTOCOL_CMNET);
            }
            eventRecord.setDevice(deviceId);
            eventRecord.setObject(objectId);
            CoreEventManager.addEventToServiceQueue(eventRecord);
        } catch (CJException ex) {
            // Only this path is logged; the message alone is rethrown, without the cause.
            CJProduct.logFault("Error when inserting alarm into alarms database", ex);
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (tmpSession != null)
                tmpSession.close();
        }
    }
}
