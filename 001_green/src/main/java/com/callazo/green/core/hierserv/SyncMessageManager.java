/*
 * Sends a Message as a SOAP body over HTTPS between servers in a parent/child hierarchy. For one
 * message type it also reads a yes/no reply back into the message. transmitMsg picks the route
 * from the message direction and the session's role: one child, every child found in the
 * geographic tree, or the parent. Each send wraps the message's root element in a single SOAP body
 * element, gets a fresh Axis Call from the shared Service with root-operator credentials, points
 * it at the remote web-service path and invokes it. Failures are caught per send and traced, and
 * only sends to the parent also log to the session.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncMessageManager {
    private static final CJTrace trace = new CJTrace(SyncMessageManager.class);

    /**
     * Shared factory for every Call this manager creates; each send asks it for a new Call rather
     * than reusing one.
     */
    private Service svc = new Service();

    public void transmitMsg(Message msg, CoreDataSession session, String serviceName, String childAddress) {
        int direction = msg.getDirection();

        // Any other combination, such as direction 0 on a server that is only a child, or
        // direction 1 on a parent, sends nothing and reports nothing; a non-null childAddress
        // narrows a parent-to-child message to that one server.
        boolean isParent = HSUtil.isParentHS(session);
        boolean isChild = HSUtil.isChildHS(session);

        // direction 0: parent to child, 1: child to parent
        if (direction == 0 && isParent && childAddress != null) {
            sendMsgToChild(session, msg, serviceName, childAddress);
        } else if (direction == 0 && isParent) {
            sendMsgToAllChildren(session, msg, serviceName);
        } else if (direction == 1 && isChild) {
            sendMsgToParent(session, msg, serviceName);
        }
    }

    /**
     * Reads the first REPLY-U-R element of the response body and stores its value attribute as the
     * reply; Boolean.valueOf gives true only for "true" in any letter case, so a missing attribute
     * or any other text gives false, and with no such element the reply is left untouched.
     */
    private void processReply(SOAPEnvelope envelope, Message msg) throws SOAPException {
        Name elemName = envelope.createName("REPLY-U-R");
        Name attrName = envelope.createName("value");
        Iterator it = envelope.getBody().getChildElements(elemName);
        if (it.hasNext()) {
            SOAPElement myElem = (SOAPElement)it.next();
            String myValue = myElem.getAttributeValue(attrName);
            msg.setReply(Boolean.valueOf(myValue));
        }
    }    

    private Document sendMsgToChild(CoreDataSession session, Message msg,                              
                                                String serviceName, String childIpAddress) {
        Document reply = null;
        // Repeats the role test so the method sends nothing when the session is not a parent.
        if (HSUtil.isParentHS(session)) {
            SOAPBodyElement[] input = prepareMsg(msg);

            try {
                Call call = configureCall(session);
                call.setTargetEndpointAddress("https://" + childIpAddress + "/_common/webservices/" + serviceName);
                call.invoke(input);
                // Only a YOU_ARE message expects an answer; the response envelope is read right
                // after invoke returns, so it belongs to this call.
                if (msg.getType()==Message.YOU_ARE) {
                   SOAPEnvelope envelope = call.getResponseMessage().getSOAPEnvelope();
                   processReply(envelope, msg);
                }
                trace.info("Sent msg " + msg.getType().toString() + " to child server with address " + childIpAddress);
            } catch (Exception e) {
                trace.error("Failed to send msg " + msg.getType().toString() +
                                          " to child server with address " + childIpAddress, e);
            }
        }
        return reply;
    }

    private void sendMsgToParent(CoreDataSession session, Message msg, String serviceName) {
        if (HSUtil.isChildHS(session)) {
            SOAPBodyElement[] input = prepareMsg(msg);

            try {
                // The address is resolved inside the try, so a lookup failure is logged as a sync
                // error just like a failed invoke.
                String ipAddress = getParentServerAddress(session);
                Call call = configureCall(session);
                call.setTargetEndpointAddress("https://" + ipAddress + "/_common/webservices/" + serviceName);
                call.invoke(input);
                trace.info("Sent msg " + msg.getType().toString() +
                           " to parent server with address " + ipAddress);
            } catch (Exception e) {
                String errorMsg = "Failed to send msg " + msg.getType().toString() + " to parent server";
                // Records the failure as HS_SYSTEM_SYNC_ERROR in the session as well as in the
                // trace file.
                session.logError(ErrorNumber.HS_SYSTEM_SYNC_ERROR, errorMsg);
                trace.error(errorMsg, e);   // to logfile
            }
        }
    }

    private void sendMsgToAllChildren(CoreDataSession session, Message msg, String serviceName) {
        if (HSUtil.isParentHS(session)) {
            // The body is built once and the same array is sent to every child, each through its
            // own Call.
            SOAPBodyElement[] input = prepareMsg(msg);
            String type = msg.getType().toString();
            List childServers = HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic"));
            Iterator it = childServers.iterator();
            while (it.hasNext()) {
                CoreNode childServ = (CoreNode)it.next();
                // Each child has its own try, so one unreachable or unresolvable child does not
                // stop sends to the rest.
                try {                    
                    String ipAddress = HSUtil.getServerIP(childServ);
                    Call call = configureCall(session);
                    call.setTargetEndpointAddress("https://" + ipAddress + "/_common/webservices/" + serviceName);
                    call.invoke(input);
                    trace.info("Sent msg " + type + " to child server with address " + ipAddress);
                } catch(CJException e) {
                    trace.error("Failed to determine address for child server " + childServ);
                } catch (Exception e) {
                    trace.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds a new Call for each send, carrying the root operator's login name as user name and
     * the password HSUtil gives for this session.
     */
    private Call configureCall(CoreDataSession session) throws ServiceException {
        Call call = (Call)svc.createCall();
        call.setUsername(Operator.getRootOperator().getLoginName());
        call.setPassword(HSUtil.getPassword(session));
        return call;
    }

    /**
     * The message's W3C root element becomes the one and only body element of the request.
     */
    private SOAPBodyElement[] prepareMsg(Message msg) {
        Element w3cRootElement = msg.getW3cRootElement();
        SOAPBodyElement[] input = new SOAPBodyElement[1];
        input[0] = new SOAPBodyElement(w3cRootElement);
        return input;
    }

    private String getParentServerAddress(CoreDataSession session) throws CJException {
        CoreNode addrNode = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr");
        String address = addrNode.getValueString();
        // A configured address that is empty or only spaces, such as "  ", falls back to the
        // parent IP that HSUtil derives from the session.
        if (address.trim().length() == 0) {
            address = HSUtil.getParentServerIP(session);
        }
        return address;
    }
}
