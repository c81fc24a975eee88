package com.callazo.green.core.sched;

import java.util.List;

/**
 * Represents the bookmark that we have arrived where the grouping stuff stops and the
 * bacnet specific information begins.
 */

public class ResolutionPoint {
    /**
     * Carries the list of applicable schedules together with the protocol-specific result a
     * Resolver produces.
     */
    public Object resolvedSchedules;
    public List applicableSchedules;

    public ResolutionPoint(List applicableSchedules, Object resolvedSchedules) {
        this.resolvedSchedules = resolvedSchedules;
        this.applicableSchedules = applicableSchedules;
    }
}
