/*
 * Holds the shared icons the trace list renderer uses, each loaded through IconsBase from a
 * resource path.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.IconsBase;

public class Icons extends IconsBase {
    public static final Icons ERROR = new Icons("/resources/general/error.gif");
    public static final Icons NO_ERROR = new Icons("/resources/general/noerror.gif");
    public static final Icons COLLAPSED = new Icons("/resources/general/collapsed.gif");
    /**
     * Built from COLLAPSED through the other IconsBase constructor; it must come after COLLAPSED,
     * because static fields are set in order.
     */
    public static final Icons COLLAPSED_DISABLED = new Icons(COLLAPSED);
    public static final Icons EXPANDED = new Icons("/resources/general/expanded.gif");

    private Icons(String filename)
    {
        super(filename);
    }

    private Icons(IconsBase disabledFrom)
    {
        super(disabledFrom);
    }
}
