package com.callazo.green.core.data;

import com.callazo.green.common.CJTimeContent;

/**
 * One band of a schedule's display: the transition type (value name) in force from start to end.
 * A null start or end means the band reaches the start or end of the day.
 */
public class ScheduleDisplayBand
{
    private final String transitionType;
    private final CJTimeContent start;
    private final CJTimeContent end;

    /**
     * Values are kept as given, with no checks; a null start or end is a legal value, not an
     * error.
     */
    public ScheduleDisplayBand(String transitionType, CJTimeContent start, CJTimeContent end)
    {
        this.transitionType = transitionType;
        this.start = start;
        this.end = end;
    }

    public String getTransitionType()
    {
        return transitionType;
    }

    /**
     * Null when the band begins at the start of the day.
     */
    public CJTimeContent getStart()
    {
        return start;
    }

    /**
     * Null when the band runs to the end of the day.
     */
    public CJTimeContent getEnd()
    {
        return end;
    }
}
