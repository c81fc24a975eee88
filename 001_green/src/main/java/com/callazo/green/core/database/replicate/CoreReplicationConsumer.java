/*
 * Consumes core data. Besides generic table rows it takes three special streams, each opened by
 * its own start call: attribute text by node id, history entries with time, owner, name and entry,
 * and link paths with from and to.
 */
package com.callazo.green.core.database.replicate;

import java.util.Date;

public interface CoreReplicationConsumer extends BaseReplicationConsumer {
    public void startNodeAttrs() throws Exception;
    public void consumeNodeAttrs(int nodeId, String attrs) throws Exception;
    public void startHistoryTable() throws Exception;
    public void consumeHistoryRow(Date historyTime, String owner, String name, String entry) throws Exception;
    public void startLinkPaths() throws Exception;
    public void consumeLinkPaths(int linkId, String from, String to) throws Exception;
}
