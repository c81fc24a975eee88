package com.callazo.green.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CJIOUnescapeTest {
    @Test
    public void decodesEachEscapeOnlyOnce() {
        // %253F gives %3F. A second pass would turn it into a question mark.
        assertEquals("%3F", CJIO.urlQueryToString("%253F"));
    }
}
