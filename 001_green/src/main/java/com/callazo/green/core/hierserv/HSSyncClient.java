/*
 * Sends hierarchical-server sync messages for roles, operators and operator groups through a
 * SyncMessageManager, under the HSOperator service name. Each sending method wraps a node or an
 * address in a Message of one type and hands it to transmitMsg. synchronize is the entry point for
 * changes: it collects modified or deleted children under a config list and sends an add or delete
 * for each node, or, for operator settings, queues an on-commit task. notifyParentThatChildIsUp
 * and syncChildrenWhenParentStartsUp open and close their own session. The per-node change and
 * delete methods log failures, while the sync-all and update methods let failures propagate.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.handler.UpdateHSOperatorSettingsOnCommitHandler;
import com.callazo.green.core.main.CoreProduct;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;

/**
 * Sends synchronization messages to the parent server.
 * Also have routines to send role, operator and operator group changes down from
 * one parent to N children
 *
 */
public class HSSyncClient {
    /**
     * Sync kinds for synchronize and getChangedChildren. They are compared by reference, so
     * callers must pass these exact instances.
     */
    public static final Constant DO_ROLES = new Constant("do_roles");
    public static final Constant DO_OPERATORS = new Constant("do_operators");
    public static final Constant DO_OPER_GROUPS = new Constant("do_oper_groups");
    public static final Constant DO_MY_SETTINGS_UP = new Constant("do_settings_up");

    /**
     * One manager per client instance, used for every send.
     */
    private SyncMessageManager msgManager = new SyncMessageManager();
    /**
     * Service name passed with every transmission from this class.
     */
    private static String serviceName = "HSOperator";
	private static final CJTrace trace = new CJTrace(HSSyncClient.class);

	/**
     * Send the operator group down to the children servers
     */
    public void changeOperatorGroup(CoreNode operGroup) {            
            // Failures are caught and traced, as in the other change and delete methods, so one
            // bad node does not stop synchronize from sending the rest.
            try {
                Message msg = new Message(operGroup, Message.GROUP_ADD);
                // A null address is passed here, unlike syncAllOnSingleChild, which names one
                // child.
                msgManager.transmitMsg(msg, operGroup.getSession(), serviceName, null);
            } catch (Exception e) {
                trace.error("Failed to send message to synchronize operator group " + 
                        operGroup.getDisplayName() + " down to children servers ", e);
            }            
    }

    /**
     * Send the Role down to the children servers
     */
    public void changeRole(CoreNode role){            
        try {
            Message msg = new Message(role, Message.ROLE_ADD);
            msgManager.transmitMsg(msg, role.getSession(), serviceName, null);
        } catch (Exception e) {
            trace.error("Failed to send message to synchronize role " + 
                    role.getDisplayName() + " down to children servers ", e);
        }              
    }

    /**
     * Send the Operator down to the children servers
     */
    public void changeOperator(CoreNode operator){ 
        try {
            Message msg = new Message(operator, Message.OPERATOR_ADD);
            msgManager.transmitMsg(msg, operator.getSession(), serviceName, null);
        } catch (Exception e) {
            trace.error("Failed to send message to synchronize operator " + 
                    operator.getDisplayName() + " down to children servers ", e);
        }      
    }

    public void deleteOperatorGroup(CoreNode operGroup){ 
        try {
            Message msg = new Message(operGroup, Message.GROUP_DELETE);
            msgManager.transmitMsg(msg, operGroup.getSession(), serviceName, null);
        } catch (Exception e) {
            trace.error("Failed to send message to delete operator group " + 
                    operGroup.getDisplayName() + " down to children servers ", e);
        }      
    }

    public void deleteRole(CoreNode role){ 
        try {
            Message msg = new Message(role, Message.ROLE_DELETE);
            msgManager.transmitMsg(msg, role.getSession(), serviceName, null);
        } catch (Exception e) {
            trace.error("Failed to send message to delete role " + 
                    role.getDisplayName() + " down to children servers ", e);
        }
    }

    public void deleteOperator(CoreNode operator){ 
        try {
            Message msg = new Message(operator, Message.OPERATOR_DELETE);
            msgManager.transmitMsg(msg, operator.getSession(), serviceName, null);
        } catch (Exception e) {
            trace.error("Failed to send message to delete operator " + 
                    operator.getDisplayName() + " down to children servers ", e);
        }
    }


    /**
     * Sends SYNC_ALL with no node; unlike the per-node methods, failures reach the caller.
     */
    public void syncAll(CoreDataSession session) throws CJException, JDOMException, UnknownHostException {

    	Message msg = new Message(null, Message.SYNC_ALL);
        msgManager.transmitMsg(msg, session, serviceName, null);            
    }
    
    /**
     * Same as syncAll, but addressed to the one child given.
     */
    public void syncAllOnSingleChild(CoreDataSession session, String childAddress) 
    throws CJException, JDOMException, UnknownHostException {

    	Message msg = new Message(null, Message.SYNC_ALL);
        msgManager.transmitMsg(msg, session, serviceName, childAddress);            
    }
    
    public void notifyParentThatChildIsUp() {

    	CoreDataSession session = null;
    	
        try {
            // The session opened here is closed by the finally block on every path, including the
            // early return when sync messages are ignored.
            session = CoreDataSession.open();
            if(getIgnoreSyncFlag(session)){
	            return;
            }
            
            // Only a server configured as a child announces itself, with the session root as the
            // message node.
            if(HSUtil.isChildHS(session)){
                Message msg = new Message(session.getRoot(), Message.I_AM_HERE);
                msgManager.transmitMsg(msg, session, serviceName, null);  
            }              
        } catch (Throwable e) {
        	String msg = "Failed to notify parent server that this server is started up";
        	trace.error(msg, e);
        	if(session != null){
        		session.logError(ErrorNumber.HS_SYSTEM_SYNC_ERROR, msg);
        	}
        } finally {
        	if(session != null){
        		session.close();
        	}
        }
    }
    
    public boolean sendYouAreMsgToChild(CoreDataSession session,
            String childAddress) throws CJException, UnknownHostException, JDOMException {
        
        
        Message msg = new Message(Message.YOU_ARE, childAddress);
        msgManager.transmitMsg(msg, session, serviceName, childAddress);        
        
        // Read after transmitMsg returns; syncChildrenWhenParentStartsUp ignores this value.
        return msg.getReply();
    }
    
    /**
     * Notify the children servers that the parent started up.  
     * Synchronize the operators and roles similar to a sync All message
     */
    public void syncChildrenWhenParentStartsUp() {
    	
    	CoreDataSession session = null;
        try {            
            session = CoreDataSession.open();  
            
            if(getIgnoreSyncFlag(session)){
	            return;
            }
            
            // Only a parent server pushes to children, which are the server nodes HSUtil finds
            // under the geographic tree.
            if(HSUtil.isParentHS(session)) {
            	
                List childServers = HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic"));
                
                Iterator it = childServers.iterator();
                while(it.hasNext()) {
                    CoreNode childServ = (CoreNode) it.next();
                    String ipAddress = "";
                    try {
                        ipAddress = HSUtil.getServerIP(childServ);
                    }
                    catch(CJException e) {
                        trace.error("Failed to determine address for child server " + childServ);
                        continue;
                    }
                    
                    try {
                        // YOU-ARE is sent before the full sync to the same child. An exception
                        // from either is caught for that child alone, so the remaining children
                        // are still processed.
                        sendYouAreMsgToChild(session, ipAddress);
                        
                        syncAllOnSingleChild(session, ipAddress);
                    }
                    catch(Exception e) {
                        trace.error("Failed to synchronize child server " + childServ, e);
                    }
                }
            }
            
        } catch (Throwable e) {
        	// Other failures, such as failing to open the session or list the children, are traced
        	// and printed, and end the run for every child not yet handled.
        	trace.error("Failed to synchronize roles and operators on children servers", e);
        	e.printStackTrace();
        } finally {
            if(session != null){
            	session.close();
            }
        }            
    }

    /**
     * Synchronize the password change to the parent server.
     */
    public void updateOperatorPassword(CoreNode operator) throws CJException, UnknownHostException, JDOMException {
    	// Unlike the change methods, errors from building or sending reach the caller;
    	// updateOperatorPreferences behaves the same way.
    	Message msg = new Message(operator, Message.UPDATE_PW);
        msgManager.transmitMsg(msg, operator.getSession(), serviceName, null);
    }

    public void updateOperatorPreferences(CoreNode operator) throws CJException, UnknownHostException, JDOMException {
    	Message msg = new Message(operator, Message.UPDATE_PREFERENCES);
        msgManager.transmitMsg(msg, operator.getSession(), serviceName, null);
    }

    /**
     * Reads the boolean VALUE attribute of the ignore-sync config node. When it is true,
     * synchronize, notifyParentThatChildIsUp and syncChildrenWhenParentStartsUp send nothing.
     */
    public static boolean getIgnoreSyncFlag(CoreDataSession session){
        return session.getExpectedNode(HSOperatorUtility.PATH_IGNORE_SYNC_MESSAGES).getBooleanAttribute(CoreNode.VALUE);
    }

    /**
     * Operators and my-settings share the operator list; an unknown type returns an empty list, so
     * synchronize sends nothing for it.
     */
    private List<CoreNode> getChangedChildren(CoreDataSession session, Constant type) {
        List<CoreNode> changedChildren = new ArrayList<CoreNode>();
        CoreNode base;
        if(type == DO_ROLES){            	            
            base = session.getExpectedNode("/trees/config/roles");                      
        } else if (type == DO_OPERATORS || type == DO_MY_SETTINGS_UP) {
            base = session.getExpectedNode("/trees/config/operators/operatorlist");
        } else if (type == DO_OPER_GROUPS) {
            base = session.getExpectedNode("/trees/config/operator_groups");
        } else {
            return changedChildren;
        }
        Iterator it = base.getUnfilteredChildren().iterator();

        //find modified or deleted children.                
        while(it.hasNext()) {
            CoreNode node = (CoreNode) it.next();
            
            // A node is kept if it or any descendant changed, or if it is marked for delete;
            // synchronize decides later which of these cases applies.
            if(node.isNodeOrDescendantModified() || node.getMarkedForDelete()){
            	changedChildren.add(node);
            }                
        }
        return changedChildren;
    }

    /**
     * All three conditions must hold: hierarchical servers are enabled, this server is a child,
     * and sync is not being ignored.
     */
    private boolean shouldSyncMySettingsOnHSParent(CoreDataSession session) {
        
        if (!HSUtil.isEnabled(session)) {
            return false;
        }
        
        if (!HSUtil.isChildHS(session)) {
            return false;
        }
        
        if (getIgnoreSyncFlag(session)) {
            return false;
        }
        
        return true;
    }

    /**
     * A general routine that synchronizes the roles, operators and operator groups
     */
    public void synchronize(CoreDataSession session, Constant type) {

        // Returns without sending when the product has no hierarchical servers or when sync is
        // ignored.
        if (!CoreProduct.doesHierServers() || getIgnoreSyncFlag(session)) {
            return;
        }

        List children = getChangedChildren(session, type);

        Iterator it2 = children.iterator();
        while(it2.hasNext()) {
            CoreNode node = (CoreNode) it2.next();
            if (type == DO_ROLES) {
                // Every branch tests modification first, so a node that is both modified and
                // marked for delete is sent as a change, not a delete.
                if(node.isNodeOrDescendantModified()){
                    changeRole(node);                    
                } else if (node.getMarkedForDelete()){
                    deleteRole(node);
                }
            } else if(type == DO_OPERATORS) {
                if(node.isNodeOrDescendantModified()){
                    changeOperator(node);
                } else if (node.getMarkedForDelete()) {
                    deleteOperator(node);
                }
            } else if(type == DO_OPER_GROUPS) {
                if (node.isNodeOrDescendantModified()) {
                    changeOperatorGroup(node);
                } else if (node.getMarkedForDelete()) {
                    deleteOperatorGroup(node);
                }
            } else if(type == DO_MY_SETTINGS_UP){
                // node type 16 is an operator node
                if (node.getNodeType() == 16 && node.isNodeOrDescendantModified()) {
                    // The send is deferred to an on-commit task added to the session, and the two
                    // flags record whether the password and the preferences subtrees changed.
                    // Operators that are only marked for delete send nothing in this mode.
                    if (shouldSyncMySettingsOnHSParent(node.getSession())) {
                        CoreNode pwNode = node.getExpectedChild("password");
                        CoreNode prefs = node.getExpectedChild("preferences");
                        boolean hasPasswordChanged = pwNode.isNodeOrDescendantModified();
                        boolean hasPrefsChanged = prefs.isNodeOrDescendantModified();
                        UpdateHSOperatorSettingsOnCommitHandler myHandler = 
                            new UpdateHSOperatorSettingsOnCommitHandler(node, hasPasswordChanged, hasPrefsChanged);
                        session.addNewOnCommitTask(myHandler);

                        if (trace.on) {
                            trace.info("Added new OnCommit Task to send settings for operator " + node.getDisplayName()
                                + " to parent server");
                        }
                    }
                }
            }                               
        }
    }
}
