/*
 * Producer of audit data, which writes into an AuditReplicationConsumer and reports progress
 * through the feedback object.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

public interface AuditReplicationProducer extends ReplicationProducer{
    public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;
}
