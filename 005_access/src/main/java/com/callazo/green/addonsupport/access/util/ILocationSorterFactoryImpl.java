package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The standard location sorters behind {@link LocationSort}.
 */
class ILocationSorterFactoryImpl implements ILocationSorterFactory {

    @NotNull
    public LocationSorter createPresentationSorter() {
        return new PresentationSorter();
    }

    @NotNull
    public LocationSorter createDisplayNameSorter() {
        return new DisplayNameSorter();
    }

    @NotNull
    public LocationSorter createNaturalSorter() {
        return new NaturalSorter();
    }

    /**
     * Orders locations as the tree shows siblings: by their sort order.
     */
    static class PresentationSorter extends ComparatorLocationSorter {
        public int compare(Location one, Location two) {
            // Integer.compare rather than subtraction, which could overflow for sort orders far
            // apart.
            return Integer.compare(one.getSortOrder(), two.getSortOrder());
        }
    }

    /**
     * Case-sensitive alphabetical order of the display names.
     */
    static class DisplayNameSorter extends ComparatorLocationSorter {
        public int compare(Location one, Location two) {
            // String.compareTo goes by character code, so "Zone" sorts before "area".
            return one.getDisplayName().compareTo(two.getDisplayName());
        }
    }

    /**
     * Depth-first order of the tree: a location comes right before its descendants, and siblings
     * follow their sort order (then reference name, so that each subtree stays together).
     */
    static class NaturalSorter extends ComparatorLocationSorter {
        public int compare(Location one, Location two) {
            // Paths run root first, so index i holds the ancestors at the same depth.
            List<Location> path1 = pathOf(one);
            List<Location> path2 = pathOf(two);
            int common = Math.min(path1.size(), path2.size());
            for (int i = 0; i < common; i++) {
                Location a = path1.get(i);
                Location b = path2.get(i);
                // Shared ancestors are skipped. The first differing pair are siblings, and their
                // order decides for both whole subtrees.
                if (a.equals(b)) continue;
                int bySort = Integer.compare(a.getSortOrder(), b.getSortOrder());
                if (bySort != 0) return bySort;
                // Siblings with the same sort order and the same reference name compare as 0.
                return a.getReferenceName().compareTo(b.getReferenceName());
            }
            // One path is the start of the other: the ancestor comes first.
            return Integer.compare(path1.size(), path2.size());
        }

        private static List<Location> pathOf(Location location) {
            List<Location> path = new ArrayList<Location>();
            for (Location l = location; l != null; l = l.getParent()) {
                // Inserting at index 0 puts the root first. The path is rebuilt for every
                // comparison.
                path.add(0, l);
            }
            return path;
        }
    }
}
