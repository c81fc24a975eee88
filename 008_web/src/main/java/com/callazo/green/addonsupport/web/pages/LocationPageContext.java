/*
 * Bundles the location, the viewing operator and the page manager that are handed to a
 * LocationPageProvider.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;

import org.jetbrains.annotations.NotNull;

public interface LocationPageContext {
    @NotNull LocationPageManager getLocationPageManager();

    @NotNull Location getLocation();

    @NotNull Operator getOperator();
}
