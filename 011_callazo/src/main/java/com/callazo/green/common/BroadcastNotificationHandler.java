package com.callazo.green.common;

/**
 * A user session that can show a message broadcast to all logged in operators.
 */
public interface BroadcastNotificationHandler
{
    /**
     * Called with a broadcast's text; how it is shown is up to the session.
     */
    void broadcastMessage(String messageText);
}
