/*
 * Producer of event data, which writes into an EventReplicationConsumer and reports progress
 * through the feedback object.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

public interface EventReplicationProducer extends ReplicationProducer {
    public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;
}
