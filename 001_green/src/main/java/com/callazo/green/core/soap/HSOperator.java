/*
 * Handles hierarchical-server synchronization messages that arrive as SOAP request documents.
 * processRequest wraps the incoming DOM in a Message and passes it to processMessage while holding
 * a static lock. processMessage opens one writable data session with auditing off, checks the
 * caller's password, drops the message if isMessageIgnored says so, and then branches on the
 * message type. The branches add or delete operators, roles and groups, exchange address
 * announcements between parent and child servers, or update an operator's password or preferences.
 * The helpers that read the parent and self address nodes can also write them in the same session,
 * so those writes are saved by processMessage's commit.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.hierserv.Message;
import com.callazo.green.core.hierserv.SyncMessageManager;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.SyncContextImpl;
import com.callazo.green.core.proxy.SyncRules;
import com.callazo.green.core.proxy.XMLInputException;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;
import org.jdom.Element;
import org.w3c.dom.Document;

public class HSOperator {
    /**
     * Static and shared by all instances, so processRequest handles only one message at a time in
     * this class loader, whichever instance receives it.
     */
    private static final CJTrace trace = new CJTrace(HSOperator.class);
    private static Object lock = new Object();

    /**
     * The result is a reply document only when a YOU_ARE message leads to a changed self address;
     * in every other case it is null. Any failure is rethrown as RemoteException, and the finally
     * block always closes the session.
     */
    private Document processMessage(Message msg) throws RemoteException {
        Document w3cDoc = null;
        org.jdom.Document newDoc = msg.getJDomDoc();
        Message.Type type = msg.getType();
        Element rootElem = newDoc.getRootElement();

        trace.info("Received msg " + type.toString());
        CoreDataSession session = null;
        AuditLog auditLog = null;
        try {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            // Auditing is switched off for the session, so the delete branches record their own
            // audit comments as the root operator.
            session.setAuditEnabled(false);

            // Authentication runs before the ignore check, so a bad password is rejected even when
            // sync messages are configured to be ignored.
            validateMsgOrigin(session);

            // This early return skips both commits, but the finally block still closes the
            // session.
            if (isMessageIgnored(msg, session)) {
                return (null);
            }

            // A single add builds a rule set with only the rule that matches the type, so an
            // operator add syncs only operators.
            if ((type == Message.OPERATOR_ADD) || (type == Message.ROLE_ADD) || (type == Message.GROUP_ADD)) {
                SyncContextImpl context = setupSyncContext(true, type, newDoc);
                ProxyManager.syncOne(session, context);
            }
            else if (type == Message.SYNC_ALL) {
                // SYNC_ALL carries the sender address on the root element, while YOU_ARE carries
                // it on its child element.
                String senderIp = rootElem.getAttributeValue("my_ip");
                // If no parent address is stored yet, isSenderMyParent records this sender, so the
                // first sender of a full sync becomes the parent.
                if (isSenderMyParent(senderIp, session)) {
                    SyncContextImpl context = setupSyncContext(false, type, newDoc);
                    ProxyManager.syncAll(session, context);
                }
            }
            else if (type == Message.OPERATOR_DELETE) {
                String login = rootElem.getChild("OPERATOR").getAttributeValue("login");
                // check to see if we have operator
                if (hasOperator(login, session)) {
                    CoreNode opNode = Operator.getOperatorNode(session, login);
                    opNode.delete();
                    AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted operator " + login);
                }
            }
            else if (type == Message.ROLE_DELETE) {
                String refName = rootElem.getChild("ROLE").getAttributeValue("reference-name");
                if (hasRole(refName, session)) {
                    // Roles are looked up by child node name, whereas operators are matched on
                    // their KEY attribute.
                    CoreNode role = session.getExpectedNode("/trees/config/roles").getChild(refName);
                    role.delete();
                    AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted role " + refName);
                }
            }
            else if (type == Message.GROUP_DELETE) {
                String refName = rootElem.getChild("OPERATOR-GROUP").getAttributeValue("reference-name");
                if (hasOperatorGroup(refName, session)) {
                    CoreNode operGroup = session.getExpectedNode("/trees/config/operator_groups").getChild(refName);
                    operGroup.delete();
                    AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted operator group " + refName);
                }
            }
            else if (type == Message.I_AM_HERE) {
                // a server announced itself, so verify the addresses of my children and sync them if necessary
                // the address of an HS child
                String address = rootElem.getChild("I-AM-HERE").getAttributeValue("id");
                // get the child H.S. servers of this server
                List childServers = HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic"));
                HSSyncClient client = new HSSyncClient();
                // A blank id never matches a child (doesChildExist returns false), so it falls
                // through to checking every child.
                if (doesChildExist(address, childServers)) {
                    // if it's one of my children, then sync that specific child
                    client.syncAllOnSingleChild(session, address);
                }
                else {
                    // otherwise, send a "You are" msg to see if I need to sync any of my children
                    Iterator it = childServers.iterator();
                    // Every child gets a YOU_ARE message, and only the children that report not
                    // knowing their address receive a full sync.
                    while (it.hasNext()) {
                        CoreNode childServ = (CoreNode)it.next();
                        // send a "You are" to child server
                        String ipAddress = HSUtil.getServerIP(childServ);
                        boolean didChildKnowHisAddress = client.sendYouAreMsgToChild(session, ipAddress);
                        if (didChildKnowHisAddress == false) {
                            // sync him since he didn't know his address
                            client.syncAllOnSingleChild(session, ipAddress);
                        }
                    }
                }
            }
            else if (type == Message.YOU_ARE) {
                // parent is telling me the address it knows me by
                Element infoElem = rootElem.getChild("YOU-ARE");
                String myId = infoElem.getAttributeValue("id");
                // verify the sender is my parent and the address is different from mine; if everything checks, then proceed to send a reply
                String senderIp = infoElem.getAttributeValue("my_ip");
                if (isSenderMyParent(senderIp, session)) {
                    // isMyAddressDifferent stores the new id as a side effect; if the stored id
                    // already matches, no reply is built and null is returned.
                    if (isMyAddressDifferent(myId, session)) {
                        org.jdom.Document myReply = new org.jdom.Document();
                        Element elem = new Element("REPLY-U-R");
                        // The value "false" tells the parent that this server did not already know
                        // the address it is known by.
                        elem.setAttribute("value", "false");
                        myReply.setRootElement(elem);
                        w3cDoc = HSScheduleUtility.converJDOMToW3C(myReply);
                    }
                }
            }
            else if (type == Message.UPDATE_PW) {
                // make sure that I am a parent HS Server
                if (HSUtil.isParentHS(session)) {
                    Element infoElem = rootElem.getChild("UPDATE-PW");
                    String login = infoElem.getAttributeValue("login");
                    String pw = infoElem.getAttributeValue("pw");
                    CoreNode operator = session.getExpectedNode("/trees/config/operators/operatorlist").getChildByAttribute(CoreNode.KEY, login);
                    operator.getChild("password").setValueString(pw);
                    // The commit happens before changeOperator, so the new password is saved even
                    // if pushing it to the children throws.
                    session.commit();
                    // just set password, now sync with all my children
                    HSSyncClient client = new HSSyncClient();
                    client.changeOperator(operator);
                }
            }
            else if (type == Message.UPDATE_PREFERENCES) {
                // make sure that I am a parent HS Server
                if (HSUtil.isParentHS(session)) {
                    Element infoElem = rootElem.getChild("UPDATE-PREFS");
                    String login = infoElem.getAttributeValue("login");
                    CoreNode operator = session.getExpectedNode("/trees/config/operators/operatorlist").getChildByAttribute(CoreNode.KEY, login);
                    updateOperatorPreferences(operator, infoElem);
                    // This commits the preference changes before they are propagated, in the same
                    // way as the password update above.
                    session.commit();
                    // just set preferences, now sync with all my children
                    HSSyncClient client = new HSSyncClient();
                    client.changeOperator(operator);
                }
            } else
            {
                // Unknown types are only logged; the method still commits below and returns null.
                trace.error("Message "+type+" is not handled");
            }

            // This commit also saves address nodes written by the helpers in the YOU_ARE and
            // SYNC_ALL branches, which have no commit of their own.
            session.commit();

            if (auditLog != null) {
                auditLog.flush();
            }
            trace.info("Finished processing msg " + type.toString());
        } catch (RemoteException e) {
            trace.error(e.getMessage(), e);
            // Remote errors are logged and rethrown with the same message, with the original kept
            // as the cause.
            throw (new RemoteException(e.getMessage(), e));
        } catch (Exception e) {
            trace.error("Failed to process message " + type, e);
            throw (new RemoteException("Failed to process message " + type, e));
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }
            if (session != null) {
                session.close();
            }
        }

        return (w3cDoc);
    }

    /**
     * Returns false straight away for an id that is empty after trimming. The match is
     * case-sensitive, unlike isSenderMyParent, which ignores case. A child whose IP lookup fails
     * is logged and skipped, so one bad child does not stop the search.
     */
    private boolean doesChildExist(String address, List childServers) {
        if (address.trim().length() == 0) {
            return (false);
        }
        Iterator it = childServers.iterator();
        while (it.hasNext()) {
            CoreNode childServ = (CoreNode)it.next();
            try {
                String myAddress = HSUtil.getServerIP(childServ);
                if (myAddress.equals(address)) {
                    return (true);
                }
            } catch (CJException e) {
                trace.error("Can't determine address for child server " + childServ, e);
            }
        }
        return (false);
    }

    /**
     * Returns false on any server that is not a child server. If the stored parent address is
     * blank, the sender is accepted and its address is stored. Otherwise the match ignores case,
     * so a stored "HostA" accepts a sender "hosta".
     */
    private boolean isSenderMyParent(String ipAddress, CoreDataSession session) {
        if (HSUtil.isChildHS(session)) {
            CoreNode addrNode = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr");
            String parentIp = addrNode.getValueString();
            if (parentIp.trim().length() == 0) {
                // no parent registered, so accept the sender as parent and remember its address
                addrNode.setValueString(ipAddress);
                return(true);
            }
            return (parentIp.equalsIgnoreCase(ipAddress));
        }
        return (false);
    }

    /**
     * Returns true exactly when it writes the node: either the stored id is blank, or it differs
     * (ignoring case) from the given one. For example, a stored "X" and an incoming "Y" stores "Y"
     * and returns true; a stored "X" and an incoming "x" returns false and writes nothing.
     */
    private boolean isMyAddressDifferent(String address, CoreDataSession session) {
        if (HSUtil.isChildHS(session)) {
            CoreNode addrNode = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent");
            String myAddress = addrNode.getValueString();
            if (myAddress.trim().length() == 0) {
                       addrNode.setValueString(address);
                       return (true);
            }
            if (myAddress.equalsIgnoreCase(address) == false) {
                // if the IP address stored on this server is different, then save this IP and we're done
                addrNode.setValueString(address);
                return (true);
            }
        }
        return (false);
    }

    /**
     * A single sync adds only the rule for ROLE_ADD, OPERATOR_ADD or GROUP_ADD, so any other type
     * with isSingle set gets an empty rule set. A full sync adds all three rules.
     */
    private SyncContextImpl setupSyncContext(boolean isSingle, Message.Type syncType, org.jdom.Document jdomDoc) throws XMLInputException {
        SyncRules rule = new SyncRules();
        if (isSingle) {
            if (syncType == Message.ROLE_ADD) {
                rule.addRolesRule();
            } else if (syncType == Message.OPERATOR_ADD) {
                rule.addOperatorsRule();
            } else if (syncType == Message.GROUP_ADD) {
                rule.addOperatorGroupsRule();
            }
        }
        else {
            rule.addRolesRule();
            rule.addOperatorsRule();
            rule.addOperatorGroupsRule();
        }
        // The factory's result is cast to SyncContextImpl, so this code depends on that factory
        // returning that class.
        SyncContextImpl context = (SyncContextImpl)ProxyManager.createSyncContext(jdomDoc, rule, null, null);
        return (context);
    }

    public Document processRequest(Document doc) throws RemoteException {
        synchronized (lock) {
            Document w3cDoc = null;
            Message msg = new Message(doc);
                // Message is built outside processMessage, so its construction also runs under the
                // lock.
                w3cDoc = processMessage(msg);
            return (w3cDoc);
        }
    }

    /**
     * Reads the password from the current Axis call, so this only works on a thread that is
     * serving a SOAP request. The comparison with the stored password is exact and case-sensitive.
     */
    private void validateMsgOrigin(CoreDataSession session) throws RemoteException {
        MessageContext ctx = MessageContext.getCurrentContext();
        String passwd = ctx.getPassword();
        if (passwd.equals(HSUtil.getPassword(session)) == false) {
            throw (new RemoteException("Invalid authentication credentials. Remote access not allowed."));
        }
    }

    /**
     * Opens its own session in the default mode, separate from any caller's session. A database
     * error is logged and swallowed, so the caller never learns the send failed.
     */
    private void retransmitMsg(Message msg) {
        CoreDataSession session = null;
        try {
            SyncMessageManager manager = new SyncMessageManager();
            session = CoreDataSession.open();
            manager.transmitMsg(msg, session, "HSOperator", null);
        } catch (CoreDatabaseException e) {
           trace.error(e.getMessage(), e);
           return;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The global ignore switch is checked first. The security-domain check only runs for messages
     * that carry the flag.
     */
    private boolean isMessageIgnored(Message msg, CoreDataSession session) {
        boolean ignoreSync = false;

        ignoreSync = session.getExpectedNode("/trees/config/system/hierarchical_servers/ignore_sync_messages").getBooleanAttribute(CoreNode.VALUE);
        if (ignoreSync == true) {
            trace.info("Message " + msg.getType().toString() + " is rejected because this system is configured to ignore HS synchronization requests.");
            return (true);
        }

        if (msg.hasSecurityDomainsFlag()) {
            boolean securityDomainsEnabled = Operator.securityDomainsEnabled();
            Element rootElem = msg.getJDomDoc().getRootElement();
            String attrValue = rootElem.getAttributeValue("security-domains-enabled");
            // Boolean.valueOf on a missing attribute gives false, so a sender without the
            // attribute counts as having domains disabled.
            boolean senderHasDomainsEnabled = Boolean.valueOf(attrValue);
            // A mismatch in either direction is logged both to the trace and to the session's
            // error log before the message is ignored.
            if (securityDomainsEnabled != senderHasDomainsEnabled) {
                String errorMsg = "This server has location-dependent security " + describeSecurityPolicy(securityDomainsEnabled) +
                                  " while sender server has location-dependent security " + describeSecurityPolicy(senderHasDomainsEnabled);
                trace.error(errorMsg);
                session.logError(ErrorNumber.HS_SYSTEM_SYNC_ERROR, errorMsg);
                return (true);
            }
        }

        return (false);
    }

    private String describeSecurityPolicy(boolean flag) {
        if (flag) {
            return "enabled";
        }
        return "disabled";
    }

    private boolean hasOperator(String login, CoreDataSession session) {
        CoreNode node = session.getExpectedNode("/trees/config/operators/operatorlist");
        // Operators are matched on the KEY attribute rather than on child name.
        return (node.hasChildByAttribute(CoreNode.KEY, login));
    }

    private boolean hasRole(String refName, CoreDataSession session) {
        CoreNode node = session.getExpectedNode("/trees/config/roles");
        return (node.hasChild(refName));
    }

    private boolean hasOperatorGroup(String refName, CoreDataSession session) {
        CoreNode node = session.getExpectedNode("/trees/config/operator_groups");
        return (node.hasChild(refName));
    }

    /**
     * Each SETTING's expression is evaluated relative to the operator's preferences node. A
     * missing preferences node aborts the whole update with RemoteException.
     */
    private void updateOperatorPreferences(CoreNode operator, Element infoElem) throws RemoteException {
        List elList = infoElem.getChildren("SETTING");
        CoreNode targetNode = null;
        try {
            targetNode = operator.getChild("preferences");
        } catch (CoreNotFoundException e) {
            throw (new RemoteException("Didn't find expected node 'preferences' for operator " + operator.getDisplayName() + ". Error: " + e.getMessage(), e));
        }
        Iterator it = elList.iterator();
        while (it.hasNext()) {
            Element elem = (Element)it.next();
            String path = elem.getAttributeValue("expression");
            String value = null;
            // Only the exact string "true" means a null value; any other value, or no attribute at
            // all, uses the trimmed element text.
            if (!"true".equals(elem.getAttributeValue("value-is-null")))
                value = elem.getTextTrim();
            CoreNode node = null;
            try {
                node = targetNode.evalToNode(path);
                // The value is validated before it is set, so a rejected value is never written. A
                // failed setting is only logged, and the remaining settings are still applied.
                node.validate(CoreNode.VALUE, value);
                node.setValueString(value);
            } catch (CJException e) {
                trace.error("Failed to set operator preference " + path + " to " + value, e);
            }
        }
    }

}
