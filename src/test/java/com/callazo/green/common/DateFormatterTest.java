package com.callazo.green.common;

import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import org.junit.Test;

public class DateFormatterTest {
    @Test
    public void nullDateWritesNoNullText() throws Exception {
        PropertyResourceImpl.hash.put("main_en_US", new PropertyResourceBundle(new StringReader(
                "Date_Position=1\nMonth_Position=0\nYear_Position=2\nafter_month=/\n")));
        DateFormatter formatter = new DateFormatter(Locale.US);
        formatter.setHasDayOfWeek(true);
        String text = formatter.toDisplayString(null);
        assertFalse(text, text.contains("null"));
    }
}
