package com.callazo.green.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CJTidyXhtmlTest {
    @Test
    public void quotesUnquotedValuesAndClosesAFontLeftOpenBeforeTd() {
        // Only the unquoted values gain double quotes, and align keeps its single quotes. The open
        // font is closed before </td>.
        assertEquals("<td width=\"76\" align='left'><font size=\"2\"> </font></td>",
                     CJTidy.toXhtml(new StringBuffer("<td width=76 align='left'><font size=2> </td>")).toString());
    }
}
