/*
 * Consumes event data. Besides generic rows it takes event record titles and texts keyed by event
 * id, and RA texts with name and origin, each stream opened by its own start call.
 */
package com.callazo.green.core.database.replicate;

public interface EventReplicationConsumer extends BaseReplicationConsumer {
    public void startEventRecordText() throws Exception;

    public void consumeEventRecordText(long eventId, String title, String text) throws Exception;

    public void startRAText() throws Exception;

    public void consumeRAText(long raId, String name, String text, String origin) throws Exception;
}
