/*
 * Records one connection-state change: the event type, the row count the evaluator was asked for,
 * and the serial port involved, none of which change after construction. Each constructor fills a
 * different optional detail, so getOpenType is set only for events built with an OpenType and
 * getFailureType only for those built with a FailureType; the other returns null.
 */
package com.callazo.green.virtualbacview.comm;

import gnu.io.CommPortIdentifier;

public class BacviewConnectionEvent
{
    public enum EventType {
        ConnectionOpen,
        ConnectionClosed,
        ConnectionFailure,
        NetworkFound
    }

    public enum OpenType {
        DynamicRowCount,
        StandardRowCount
    }

    public enum FailureType {
        InitializationError,
        InvalidRNETConnection
    }

    /**
     * BacviewConnection uses this form for NetworkFound, leaving both optional details null.
     */
    public BacviewConnectionEvent(EventType eventType,  int preferredRowCount, CommPortIdentifier commPortIdentifier)
    {
        this.eventType = eventType;

        this.preferredRowCount = preferredRowCount;

        this.commPortIdentifier = commPortIdentifier;
    }

    /**
     * BacviewConnection uses this form for ConnectionOpen.
     */
    public BacviewConnectionEvent(EventType eventType, OpenType openType, int preferredRowCount, CommPortIdentifier commPortIdentifier)
    {
        this.eventType = eventType;

        this.openType = openType;

        this.preferredRowCount = preferredRowCount;

        this.commPortIdentifier = commPortIdentifier;
    }

    /**
     * BacviewConnection uses this form for ConnectionFailure.
     */
    public BacviewConnectionEvent(EventType eventType, FailureType failureType, int preferredRowCount, CommPortIdentifier commPortIdentifier)
    {
        this.eventType = eventType;

        this.failureType = failureType;

        this.preferredRowCount = preferredRowCount;

        this.commPortIdentifier = commPortIdentifier;
    }

    private EventType eventType;
    public EventType getEventType() {
        return eventType;
    }

    private OpenType openType;
    public OpenType getOpenType() {
        return openType;
    }

    private FailureType failureType;
    public FailureType getFailureType() {
        return failureType;
    }

    private int preferredRowCount = 0;

    public int getPreferredRowCount()
    {
        return preferredRowCount;
    }

    private CommPortIdentifier commPortIdentifier;

    public CommPortIdentifier getCommPortIdentifier()
    {
        return commPortIdentifier;
    }
}
