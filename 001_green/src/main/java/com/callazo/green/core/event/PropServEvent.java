package com.callazo.green.core.event;

import java.util.Date;

/**
 * A data class used to hold important pieces of an event received from PropServ.
 */
public class PropServEvent {
    /**
     * Plain public fields with no validation; fromState and toState hold raw state codes as
     * received.
     */
    public String systemLocationPath;
    public Date generationTime;
    public String alarmCategory;
    public int fromState;
    public int toState;
    public boolean critical;
    public String eventText;
}
