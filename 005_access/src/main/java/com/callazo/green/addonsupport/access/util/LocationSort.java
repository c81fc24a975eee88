package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Simple access for the standard {@link com.callazo.green.addonsupport.access.LocationSorter}s.
 */
public class LocationSort {

    /**
     * No instances; the sorters are reached through the static fields.
     */
    private LocationSort() {
    }
    /**
     * A sorter that leaves the sequence unsorted.
     */
    public static final LocationSorter UNSORTED = new LocationSorter() {
        // Implements LocationSorter directly; no comparator is involved.
        @NotNull
        public Collection<Location> sort(@NotNull Collection<Location> locations) {
            // Returns the same collection instance it was given, not a copy, so later changes to
            // the input are visible through the result.
            return locations;
        }
    };

    /**
     * A sorter that puts the top level Locations first, the descendant Locations in with their parents (depth-first).
     * The parents and children are ordered according to {@link Location#getSortOrder()}
     */
    public static final LocationSorter NATURAL =
            ApplicationContextFactory.getBean(LocationSorter.class, "naturalSorter", new Object[0]);

    /**
     * A sorter that sorts the locations in "presentational order" (matches the same sorter found in the UI).
     */
    public static final LocationSorter PRESENTATION =
            ApplicationContextFactory.getBean(LocationSorter.class, "presentationSorter", new Object[0]);

    /**
     * A sorter that sorts the locations in a case-sensitive alphabetical order by display name.
     */
    public static final LocationSorter DISPLAY_NAME =
            ApplicationContextFactory.getBean(LocationSorter.class, "displayNameSorter", new Object[0]);
    
}
