package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.access.SystemException;

import org.jetbrains.annotations.NotNull;

/**
 * Adds pages for one location through the context's LocationPageManager.
 */
public interface LocationPageProvider {
    /**
     * Adds tabs and actions to associate with a {@link com.callazo.green.addonsupport.access.Location}.
     *
     * @param context A context with appropriate information for this location. Must not be null.
     * @throws SystemException
     */
    void updateLocationPages(@NotNull LocationPageContext context) throws SystemException;
}
