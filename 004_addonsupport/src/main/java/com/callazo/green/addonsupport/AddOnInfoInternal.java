package com.callazo.green.addonsupport;

import org.jetbrains.annotations.NotNull;

/**
 * The add-on info with what the host's own add-on support (web menus) needs beyond the public API.
 */
public abstract class AddOnInfoInternal extends AddOnInfo {

    /**
     * The add-on info of the calling add-on, behind the same licence check as getAddOnInfo().
     */
    @NotNull
    public static AddOnInfoInternal getAddOnInfoInternal() {
        // The cast holds only while getAddOnInfo() returns an AddOnInfoInternal, as AddOnInfoImpl
        // is. Any other AddOnInfo fails here with ClassCastException.
        return (AddOnInfoInternal) getAddOnInfo();
    }

    /**
     * Turns a URI given relative to the add-on into one the browser can open.
     */
    @NotNull
    public abstract String convertURI(@NotNull String uri);
}
