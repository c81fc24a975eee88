/*
 * Declares the read-only view of one microblock: its point classification (physical, network,
 * BACnet, totalizer, input, output, parameter, status), its backing CoreNode and related value,
 * units, alarm-status and I/O nodes, its calibration and range values as strings, its lock state
 * and times, and its BACnet identifiers.
 */
package com.callazo.green.core.data;

import java.util.Date;

public interface MicroblockAdapter {
    /**
     * The point checks return a boxed Boolean, unlike the primitive checks below, so callers that
     * unbox the result must handle null.
     */
    public Boolean isPoint();

    Boolean isPhysicalPoint();

    Boolean isNetworkPoint();

    Boolean isBacnetPoint();

    boolean isEnabledPoint();

    Boolean isTotalizer();

    boolean isBacnet();

    boolean isCMnet();

    boolean isAlarmEnabled();

    boolean isNetworkVisible();

    boolean isInput();

    boolean isOutput();

    boolean isParameter();

    boolean isStatus();

    String getMicroblockType();

    CoreNode getNode();

    CoreNode getAlarmStatusNode();

    CoreNode getUnitsNode();

    String getExpander();

    String getUnits();

    String getOffset();

    String getGain();

    String getSensorActuatorType() throws CoreNotFoundException;

    String getMinimum();

    String getMaximum();

    String getResolution();

    String getPolarity() throws CoreNotFoundException;

    String getLockType();

    /**
     * Both lock times declare the general checked Exception, so each caller must catch or rethrow
     * it.
     */
    Date getLockStartTime() throws Exception;

    Date getLockExpirationTime() throws Exception;

    Boolean getLocked();

    String getLockedValue();

    CoreNode getIONode();

    String getIOType();

    String getChannel();

    String getReferenceName();

    String getDisplayName();

    String getSysLangDisplayName();

    CoreNode getValueNode();

    Short getValueNodeType();

    String getType();

    String getObjectId();

    String getDeviceId();

    String getObjectName();

    boolean hasNestedAdapters();
}
