package com.callazo.green.addonsupport.access.pmt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A LonWorksMapping is the interface used to access and modify the data associated with a
 * LonWorks mapping.
 */
public interface LonWorksMapping
{
    /**
     * Gets the network variable number for this LonWorks mapping.
     * @return The network variable number.
     */
    int getNetworkVariableNumber();

    /**
     * Sets the network variable number for this LonWorks mapping.
     * @param networkVariableNumber The new network variable number.
     * @return This LonWorks mapping after the network variable number has been set.
     */
    @NotNull
    LonWorksMapping setNetworkVariableNumber(int networkVariableNumber);

    /**
     * Gets the SNVT type field for this LonWorks mapping.
     * @return The {@link SnvtTypeField}.
     */
    @NotNull
    SnvtTypeField getSnvtType();

    /**
     * Gets the network variable name for this LonWorks mapping.
     * @return The network variable name.
     */
    @NotNull
    String getNetworkVariableName();

    /**
     * Gets the maximum allowed length for the network variable name.
     * @return The maximum allowed number of characters for the network variable name.
     */
    int getMaxNetworkVariableNameLength();

    /**
     * The maximum allowed length of a network variable name.
     */
    public static final int MAX_NETWORK_VARIABLE_NAME_LENGTH = 16;

    /**
     * Sets the network variable name for this LonWorks mapping.
     * @param networkVariableName The new network variable name.
     * @return This LonWorks mapping after the network variable name has been set.
     */
    @NotNull
    LonWorksMapping setNetworkVariableName(@NotNull String networkVariableName);

    /**
     * Gets the {@link DirectionField} for this LonWorks mapping.
     * @return The {@link DirectionField}.
     */
    @NotNull
    DirectionField getDirectionField();

    /**
     * Sets the {@link DirectionField} for this LonWorks mapping.
     * @param direction The new {@link DirectionField}.
     * @return This LonWorks mapping after the direction has been set.
     */
    @NotNull
    LonWorksMapping setDirectionField(@NotNull DirectionField direction);

    /**
     * Gets the maximum refresh time (expressed in seconds) of this LonWorks mapping.
     * @return The refresh time in seconds.
     */
    long getRefreshTime();

    /**
     * Sets the maximum refresh time (expressed in seconds) of this LonWorks mapping.
     * @param refreshTimeInSeconds The maximum refresh time in seconds.
     * @return This LonWorks mapping after the refresh time has been set.
     */
    @NotNull
    LonWorksMapping setRefreshTime(long refreshTimeInSeconds);

    /**
     * Gets the priority of this LonWorks mapping.
     * @return The priority.
     */
    boolean getPriority();

    /**
     * Sets the priority of this LonWorks mapping.
     * @param priority True for high priority.
     * @return This LonWorks mapping after the priority has been set.
     */
    @NotNull
    LonWorksMapping setPriority(boolean priority);

    /**
     * Gets the acknowledge value of this LonWorks mapping.
     * @return The acknowledge value.
     */
    boolean getAcknowledge();

    /**
     * Sets the acknowledge value of this LonWorks mapping.
     * @param acknowledge True to acknowledge.
     * @return This LonWorks mapping after the acknowledge value has been set.
     */
    @NotNull
    LonWorksMapping setAcknowledge(boolean acknowledge);

    /**
     * Gets a list of {@link ElementMapping ElementMappings} associated with this LonWorks mapping.
     * @return The list of element mappings.
     */
    @NotNull
    List<? extends ElementMapping> getElements();
}
