package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Accelerators to hold an alt, ctrl or shift keyboard accelerator for a menu entry
 *
 */

public class Accelerators {
    /**
     * Only a holder for static factory methods, so it is never instantiated.
     */
    private Accelerators() {
    }

    /**
     * Returns an Accelerator with the given <code>keyChar</code> and the <code>ctrl</code> modifier
     */
    @NotNull
    public static Accelerator ctrl(char keyChar){
        // Each instance comes from the application context bean named "accelerator", which is
        // given the key character and the modifier. Combined modifiers such as ctrl plus shift
        // cannot be expressed.
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", keyChar, Accelerator.Modifier.CTRL);
    }

    /**
     * Returns an Accelerator with the given <code>keyChar</code> and the <code>alt</code> modifier
     */
    @NotNull
    public static Accelerator alt(char keyChar){
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", keyChar, Accelerator.Modifier.ALT);
    }

    /**
     * Returns an Accelerator with the given <code>keyChar</code> and the <code>shift</code> modifier
     */
    @NotNull
    public static Accelerator shift(char keyChar){
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", keyChar, Accelerator.Modifier.SHIFT);
    }
}
