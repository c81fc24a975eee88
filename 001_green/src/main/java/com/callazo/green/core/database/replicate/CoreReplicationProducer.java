/*
 * Producer of core data, which writes into a CoreReplicationConsumer and reports progress through
 * the feedback object.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

public interface CoreReplicationProducer extends ReplicationProducer{
    public void replicateTo(CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;
}
