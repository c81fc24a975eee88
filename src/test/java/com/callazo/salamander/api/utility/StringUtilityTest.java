package com.callazo.salamander.api.utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilityTest {
    @Test
    public void numericEntitiesRoundTrip() {
        String text = "Temp \u00e9t\u00e9 & \"set\"\nend";
        String encoded = StringUtility.stringToNumericEntity(text, true);
        // é is code point 233. The quote comes out zero-padded as &#0034; while the newline is
        // &#10;.
        assertEquals("Temp &#233;t&#233; &amp; &#0034;set&#0034;&#10;end", encoded);
        // Decoding restores only numeric entities, so &amp; stays encoded.
        assertEquals("Temp \u00e9t\u00e9 &amp; \"set\"\nend", StringUtility.decodeNumericEntities(encoded));
    }

    @Test
    public void namesForFilesAndDisplay() {
        assertEquals("ahu_1_supply_fan", StringUtility.makeSafeFilename("AHU #1 -- Supply Fan"));
        assertEquals("Transactive Meter", StringUtility.convertReferenceNameToDisplayName("transactive_meter$2"));
    }
}
