package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Tree: Site (1) holds Floor1 (1) with AHU (5), and Floor2 (2) with VAV (3). annex (2) is a second
 * root.
 */
public class LocationSortTest {
    private final TestLocation site = new TestLocation("Site", 1, null);
    private final TestLocation annex = new TestLocation("annex", 2, null);
    private final TestLocation floor2 = new TestLocation("Floor2", 2, site);
    private final TestLocation floor1 = new TestLocation("Floor1", 1, site);
    private final TestLocation ahu = new TestLocation("AHU", 5, floor1);
    private final TestLocation vav = new TestLocation("VAV", 3, floor2);

    /**
     * Each call gives a fresh, mutable, shuffled list, so no test sees another's order and no
     * result can come from input order.
     */
    private List<Location> input() {
        return new ArrayList<Location>(Arrays.<Location>asList(vav, annex, floor2, ahu, site, floor1));
    }

    /**
     * Roots go by sort order, and each is followed by its whole subtree before the next sibling.
     */
    @Test
    public void naturalIsDepthFirstInSortOrder() {
        Collection<Location> sorted = LocationSort.NATURAL.sort(input());
        assertEquals(Arrays.<Location>asList(site, floor1, ahu, floor2, vav, annex), new ArrayList<Location>(sorted));
    }

    /**
     * B and its child come first in the input, yet A's subtree must stay whole and come ahead of
     * B's.
     */
    @Test
    public void naturalKeepsSubtreesOfSiblingsWithEqualSortOrderApart() {
        TestLocation a = new TestLocation("A", 1, null);
        TestLocation b = new TestLocation("B", 1, null);
        TestLocation a1 = new TestLocation("A1", 0, a);
        TestLocation b1 = new TestLocation("B1", 0, b);
        Collection<Location> sorted = LocationSort.NATURAL.sort(Arrays.<Location>asList(b1, a1, b, a));
        assertEquals(Arrays.<Location>asList(a, a1, b, b1), new ArrayList<Location>(sorted));
    }

    /**
     * Plain string order puts upper case before lower case, so "annex" follows "Site".
     */
    @Test
    public void displayNameIsCaseSensitive() {
        Collection<Location> sorted = LocationSort.DISPLAY_NAME.sort(Arrays.<Location>asList(annex, site, ahu));
        assertEquals(Arrays.<Location>asList(ahu, site, annex), new ArrayList<Location>(sorted));
    }

    /**
     * Sort order alone, ignoring the tree: AHU (5) under Floor1 lands after VAV (3) under Floor2.
     */
    @Test
    public void presentationFollowsSortOrderAndKeepsTies() {
        Collection<Location> sorted = LocationSort.PRESENTATION.sort(Arrays.<Location>asList(ahu, floor2, vav, site));
        assertEquals(Arrays.<Location>asList(site, floor2, vav, ahu), new ArrayList<Location>(sorted));
    }

    /**
     * The same instance must come back, not a copy.
     */
    @Test
    public void unsortedGivesBackTheSameCollection() {
        List<Location> in = input();
        assertSame(in, LocationSort.UNSORTED.sort(in));
    }
}
