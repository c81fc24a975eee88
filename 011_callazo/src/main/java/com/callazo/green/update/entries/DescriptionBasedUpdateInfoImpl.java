package com.callazo.green.update.entries;

import org.jetbrains.annotations.NotNull;

/**
 * Stores information about applying a patch that is described by
 * a textual description of the update.
 * 
 */
public class DescriptionBasedUpdateInfoImpl extends UpdateInfoAbstract implements DescriptionBasedUpdateInfo
{
    /**
     * Text that identifies the update, in place of a version number.
     */
    String description;

    public void setDescription(String description)
    {
        this.description = description;
    }

    @NotNull
    public String getDescription()
    {
        return description;
    }
}
