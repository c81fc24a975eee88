/*
 * Trend consumer contract that adds a sink for the last-tid value.
 */
package com.callazo.green.core.database.replicate;

public interface TrendReplicationConsumer extends BaseReplicationConsumer {
	void consumeLastTid(int tid) throws Exception;
}
