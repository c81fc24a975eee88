package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.hierserv.HSUtil;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * A parent hierarchical server's end of the Propagate To Server alarm action
 * (core.repactions.PropServRA): a child's alarm becomes a propagated-server record (type 7) in
 * this server's alarms, at the server link of the child that sent it (the link whose server entry
 * has the sender's address; the real root when no link has), and goes to the event manager's
 * queue. The child signs in with the hierarchical servers' password.
 */
public class PropServRA {
    private static final CJTrace trace = new CJTrace(PropServRA.class);

    public void eventReceived(PropServEvent event) throws RemoteException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Credentials are checked before the parent check and before any record is built.
            validateMsgOrigin(session);
            if (!HSUtil.isParentHS(session)) {
                // This is a RemoteException, not a CJException, so the catch below neither traces
                // nor wraps it. The session is still closed in finally.
                throw new RemoteException("This server is not a parent hierarchical server");
            }

            CoreEventRecord eventRecord = new CoreEventRecord();
            eventRecord.setRecordType(CoreEventRecord.TYPE_PROPAGATE_SERVER);
            eventRecord.setDevice(0);
            eventRecord.setObject(0);
            eventRecord.setEventType(-1);
            eventRecord.setGenerationTime(event.generationTime);
            eventRecord.setCategory(event.alarmCategory);
            eventRecord.setFromState(event.fromState);
            eventRecord.setToState(event.toState);
            eventRecord.setCritical(event.critical);
            eventRecord.setMessageText(event.eventText);
            // The one event text fills the message, short and long text alike.
            eventRecord.setShortText(event.eventText);
            eventRecord.setLongText(event.eventText);
            eventRecord.setAlternateSourcePath(event.systemLocationPath);
            // The record is attached to the sending child's server link, or to the system location
            // when no link matches the sender.
            eventRecord.setEquipmentDbid(findSender(session).getDbid());
            CoreEventManager.addEventToServiceQueue(eventRecord);
            trace.info("Received alarm from child server location " + event.systemLocationPath);
        } catch (CJException e) {
            trace.error("Failed to take the alarm of a child server", e);
            throw new RemoteException(e.getMessage(), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The server link whose server entry address (host, or host:port) names the sender's host.
     */
    private CoreNode findSender(CoreDataSession session) {
        // No servlet request in the context means the call did not arrive over HTTP; then the
        // system location is used.
        HttpServletRequest request = (HttpServletRequest) MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        if (request != null) {
            String sender = request.getRemoteAddr();
            List links = HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic"));
            Iterator it = links.iterator();
            while (it.hasNext()) {
                CoreNode link = (CoreNode) it.next();
                try {
                    String address = HSUtil.getServerIP(link);
                    int colon = address.lastIndexOf(':');
                    // The first link whose address matches wins.
                    if ((colon > 0 ? address.substring(0, colon) : address).equalsIgnoreCase(sender)) {
                        return link;
                    }
                } catch (CJException e) {
                    // A link whose address can't be read is traced and skipped, and the search
                    // goes on.
                    trace.error("Can't determine address for child server " + link, e);
                }
            }
        }
        return session.getSystemLocation();
    }

    private void validateMsgOrigin(CoreDataSession session) throws RemoteException {
        MessageContext ctx = MessageContext.getCurrentContext();
        String passwd = ctx.getPassword();
        // A missing password is refused just as a wrong one is. The user name is not checked.
        if (passwd == null || passwd.equals(HSUtil.getPassword(session)) == false) {
            throw (new RemoteException("Invalid authentication credentials. Remote access not allowed."));
        }
    }
}
