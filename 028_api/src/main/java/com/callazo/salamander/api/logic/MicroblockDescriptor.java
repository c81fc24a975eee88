/*
 * Describes one microblock of a control program: its definition, display and reference names,
 * description, properties, trend, alarm and network settings, object ID instance and bounds.
 * Properties can be set or read either with no ValueSet or against a given ValueSet. Every setter
 * and enable method declares LogicRendererException, so a rejected change surfaces as a checked
 * exception.
 */
package com.callazo.salamander.api.logic;

import java.awt.Rectangle;

/*
 * Abstraction over a microblock of a control program.
 */
public interface MicroblockDescriptor {

    /*
     * Gets the underlying microblock definition name.
     */
    String getDefinitionName();

    String getDisplayName();

    void setDisplayName(final String name) throws LogicRendererException;

    String getDescription();

    void setDescription(final String description) throws LogicRendererException;

    /*
     * Sets the property for the given value set.
     */
    void setProperty(String propertyName, String propertyValue, ValueSet valueSet) throws LogicRendererException;

    /*
     * Sets the property.
     */
    void setProperty(String propertyName, String propertyValue) throws LogicRendererException;

    String getProperty(final String propertyName);

    String getProperty(final String propertyName, ValueSet valueSet);

    /**
     * This is the only query here that declares a broad Exception, so callers must handle it.
     */
    boolean isDigitial() throws Exception;

    /**
     * Alarm enable and network visibility are read against a ValueSet, while the trend and
     * historian flags take no ValueSet.
     */
    boolean isAlarmEnable(ValueSet valueSet);

    String getReferenceName();

    void setReferenceName(String referenceName) throws LogicRendererException;

    void enableTrend(boolean shouldEnable) throws LogicRendererException;

    boolean isTrendEnabled();

    void enableTrendHistorian(boolean shouldEnable) throws LogicRendererException;

    boolean isTrendHistorianEnabled();

    void setIsAlarmSource(boolean isAlarmSource) throws LogicRendererException;

    void setAlarmEnable(boolean shouldEnable) throws LogicRendererException;

    void setAlarmEnableLowLimit(boolean alarmEnable) throws LogicRendererException;

    void setAlarmEnableHighLimit(boolean alarmEnable) throws LogicRendererException;

    void setNetworkVisible(boolean isNetVisible) throws LogicRendererException;

    boolean isNetworkVisible(ValueSet valueSet);

    boolean hasUnits();

    void setObjectIDInstance(int equipmentInstance) throws LogicRendererException;

    Rectangle getBounds();

    ValueSet getDefaultValueSet();
}
