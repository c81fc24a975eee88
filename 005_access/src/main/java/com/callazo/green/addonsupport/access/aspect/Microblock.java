package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

import org.jetbrains.annotations.NotNull;

/**
 * Base aspect extended by PhysicalPoint; gives the Location of the owning microblock.
 */
public interface Microblock extends Aspect
{
    /**
     * Get the microblock that this microblock is within. This can be used to
     * tell if a microblock is part of a group. See {@link Group#getExplodedMembers()}
     *
     * @return the owner
     */
    public @NotNull Location getMicroblock();
}
