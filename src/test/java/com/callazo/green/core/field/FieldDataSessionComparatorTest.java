package com.callazo.green.core.field;

import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.data.AccessSpecifier;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The order in which deferred CMnet accesses of one fb are sorted before they are batched.
 */
public class FieldDataSessionComparatorTest
{
    private static AccessSpecifier access(String type, int offset)
    {
        return new AccessSpecifierImpl(false, type + ",2,vlu8,0,0;cmnet,1,2,3,4," + offset);
    }

    @Test
    public void twoOtherTypesInOneFbAreOrderedOneWay()
    {
        AccessSpecifier par = access("par", 10);
        AccessSpecifier base = access("base", 20);
        FieldDataSession.RegularComparator comparator = new FieldDataSession.RegularComparator();
        assertEquals("par against base and base against par",
                -Integer.signum(comparator.compare(par, base)), Integer.signum(comparator.compare(base, par)));
    }

    @Test
    public void statusFirstAndProgramPointsTogetherByOffset()
    {
        List<AccessSpecifier> list = new ArrayList<AccessSpecifier>(Arrays.asList(
                access("par", 4), access("ospc", 8), access("base", 2), access("stat", 6),
                access("ispc", 12), access("par", 1), access("ospc", 3), access("core", 5)));
        Collections.sort(list, new FieldDataSession.RegularComparator());
        StringBuilder order = new StringBuilder();
        for (AccessSpecifier a : list)
            order.append(a.getTypeAsEnum()).append(a.getOffset()).append(' ');
        assertEquals("stat6 base2 core5 ospc3 ospc8 ispc12 par1 par4 ", order.toString());
    }
}
