package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * A LonWorksConfiguration is the interface used to access and modify LonWorks configuration
 * settings.
 */
public interface LonWorksConfiguration
{
    /**
     * Gets the program ID for this LonWorks configuration.
     * @return The program ID 
     */
    @NotNull
    String getProgramID();

    /**
     * Gets the maximum allowed length for the program ID.
     * @return The maximum number of character allowed for the program ID.
     */
    int getMaxProgramIDLength();

    /**
     * Sets the program ID for this LonWorks configuration.
     * @param programID The new program ID.
     * @return This LonWorks configuration after the program ID has been changed.
     */
    @NotNull
    LonWorksConfiguration setProgramID(@NotNull String programID);

    /**
     * Gets the self documentation string for this LonWorks configuration.
     * @return The self documentation for this LonWorks configuration.
     */
    @NotNull
    String getSelfDocString();

    /**
     * Gets the maximum allowed length for the self documentation string.
     * @return The maximum allowed number of characters in self documentation string.
     */
    int getMaxSelfDocStringLength();

    /**
     * Sets the self documentation string for this LonWorks configuration.
     * @param selfDocString The new self documentation string.
     * @return This LonWorks configuration after the self documentation string has been set.
     */
    @NotNull
    LonWorksConfiguration setSelfDocString(@NotNull String selfDocString);
}
