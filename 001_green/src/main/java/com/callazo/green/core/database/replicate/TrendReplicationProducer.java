/*
 * Trend producer contract that replicates into a trend consumer while reporting progress through
 * feedback.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

public interface TrendReplicationProducer extends ReplicationProducer{
	void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;
}
