/*
 * Context a request was linked from: it turns a path into a compatible URL and finds the
 * originating Location in a Tree, or throws UnresolvableException.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;

import org.jetbrains.annotations.NotNull;

public interface WebContext
{
    @NotNull
    String createCompatibleUrl(@NotNull String path);

    @NotNull
    Location getLinkedFromLocation(@NotNull Tree tree) throws UnresolvableException;
}
