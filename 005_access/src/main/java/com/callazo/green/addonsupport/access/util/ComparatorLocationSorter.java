/*
 * Sorts locations by copying them into a new list and ordering it with the subclass's own compare
 * method, so a subclass only supplies the comparison.
 */
package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link LocationSorter} that uses a comparator to sort the locations..
 */
public abstract class ComparatorLocationSorter implements LocationSorter, Comparator<Location> {

    @NotNull
    public final Collection<Location> sort(@NotNull Collection<Location> locations) {
        // Sorting a copy leaves the caller's collection untouched and works even when that
        // collection cannot be modified.
        List<Location> locList = new ArrayList<Location>(locations);
        // Collections.sort is stable, so locations that compare as equal keep their input order.
        Collections.sort(locList, this);
        return locList;
    }

}
