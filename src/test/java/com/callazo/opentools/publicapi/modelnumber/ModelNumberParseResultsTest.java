package com.callazo.opentools.publicapi.modelnumber;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A model number taken apart with ParseHelper, as an outside parser does, into ParseResults: the
 * option and override sets keep one copy of an equal entry.
 */
public class ModelNumberParseResultsTest {
    @Test
    public void modelNumberIntoResults() {
        String modelNumber = "30rb,060,M,";
        // The trailing comma gives no empty fourth field, so three tokens come back.
        String[] fields = ParseHelper.tokenizeString(modelNumber, ",");
        assertArrayEquals(new String[]{"30rb", "060", "M"}, fields);
        // Index 2 holds a lower-case 'r', so this match ignores case. The character may be a char
        // or a one-letter string, and an index past the end gives false rather than throwing.
        assertTrue(ParseHelper.isCharacterAtIndex(modelNumber, 2, 'R'));
        assertTrue(ParseHelper.isCharacterAtIndex(modelNumber, 3, "B"));
        assertFalse(ParseHelper.isCharacterAtIndex(modelNumber, 40, 'R'));
        assertTrue(ParseHelper.isCharacterAtIndexADigit(fields[1], 2));

        ParseResults results = new ParseResults();
        results.setIsValid(true);
        results.addOption(fields[2]);
        results.addOption("M");
        results.addOverride("capacity", fields[1], UnitConversion.convertTonsRefrigerationToKw);
        // These are the same name, value and conversion as the line above, so the set keeps one.
        // The null conversion below makes a second entry, hence two overrides.
        results.addOverride("capacity", "060", UnitConversion.convertTonsRefrigerationToKw);
        results.addOverride("capacity", "060", null);
        assertEquals(1, results.getOptions().size());
        assertEquals(2, results.getOverrides().size());
    }
}
