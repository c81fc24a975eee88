package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The Group aspect exists for microblocks that are or are generated from a group. This aspect
 * provides access to all group members.
 */
public interface Group extends Aspect
{
    /**
     * The members of the group.
     *
     * @return list of Location of a Microblock object with associated Aspect.
     * @see #getExplodedMembers()
     */
    @NotNull List<Location> getMembers();

    /**
     * The members of the group and any subgroups.
     *
     * If any members are groups themselves, their members are also included in this list.
     *
     * @return locations of all members of this group or the group of any member.
     * @see #getMembers()
     */
    @NotNull List<Location> getExplodedMembers();


    /**
     * Get the equipment affected by this group.
     *
     * @return list of Location of affected equipment.
     */
    @NotNull List<Location> getAffectedEquipment();
}
