package com.callazo.green.common;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InfoNumberTest {
    @Test
    public void notEnoughInfoDiffersFromTheGenericTrendCode() {
        assertNotEquals(InfoNumber.TREND_SERVLET, InfoNumber.TREND_NOT_ENOUGH_INFO);
    }
}
