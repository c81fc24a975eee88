/*
 * Describes a keyboard shortcut as one key character paired with exactly one modifier.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public interface Accelerator {
    enum Modifier {
        CTRL,
        ALT,
        SHIFT
    };

    char getKeyChar();

    @NotNull
    Modifier getModifier();
}
