/*
 * Paste context for sync requests: it turns a JDOM document into a proxy handle, hands the sync
 * rules' paste rules to the base context, and keeps the SyncRules for callers. auditChange opens
 * an audit transaction as the root operator only when the given node or a descendant was modified.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import org.jdom.Document;

/**
 * Represents that context for performing a "paste" operation for Sync requests.
 */
public class SyncContextImpl extends PasteContextImpl implements SyncContext {

    private SyncRules syncRules;
    
    public SyncContextImpl(SyncRules rule, ProxyConflict conflictReporter, Document jDomDoc, LongOperationInteractionInterface feedback) throws XMLInputException {
        super(rule.getPasteRules(), conflictReporter, toProxyHandle(jDomDoc), feedback);
        this.syncRules = rule;
    }

    /**
     * The cast requires ProxyManager to return a ProxyHandleImpl; a conversion failure surfaces as
     * XMLInputException from the constructor.
     */
    public static ProxyHandleImpl toProxyHandle(Document jdomDoc) throws XMLInputException {
        ProxyHandleImpl handle = (ProxyHandleImpl)ProxyManager.convertDocumentToHandle(jdomDoc);
        return handle; 
    }

    public SyncRules getSyncRules() {
        return syncRules;
    }

    @Override
    public ProxyHandle getProxyHandle() {
        return handle;
    }

    public void auditChange(String detail, CoreNode location){
        BaseNode node = (BaseNode)location;
        // Unmodified locations produce no audit entry; otherwise the transaction is opened on the
        // location's parent and attached to its session.
        if(node.isNodeOrDescendantModified()) {
            AuditLog audit = AuditLog.beginTransaction(Operator.getRootOperator(), location.getParent(), "Sync request from parent server");
            audit.addDetail(detail);
            location.getSession().setAuditLog(audit);
        }
        
    }
}
