/*
 * Marks a consumer of audit data; it adds nothing to the generic table and row callbacks.
 */
package com.callazo.green.core.database.replicate;

public interface AuditReplicationConsumer extends BaseReplicationConsumer {
}
