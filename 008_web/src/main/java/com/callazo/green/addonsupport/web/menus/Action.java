/*
 * Supplies the JavaScript source text for a menu action; it is never null.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public interface Action {
    @NotNull
    String getJavaScript();
}
