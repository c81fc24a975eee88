package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The "action", "accelerator" and "menuEntry" beans of this package's context, which Actions,
 * Accelerators and MenuEntryFactory ask for with their arguments; a new one for each request.
 */
@Configuration
public class MenuBeans {
    /**
     * Prototype scope builds a new bean for each call's arguments. As a singleton, later arguments
     * would be ignored and the first bean handed back.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Action action(final String javaScript) {
        return new Action() {
            @NotNull
            public String getJavaScript() {
                return javaScript;
            }

            @Override
            public String toString() {
                return javaScript;
            }
        };
    }

    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Accelerator accelerator(final char keyChar, final Accelerator.Modifier modifier) {
        return new Accelerator() {
            public char getKeyChar() {
                return keyChar;
            }

            @NotNull
            public Modifier getModifier() {
                return modifier;
            }

            @Override
            public String toString() {
                // The text is the modifier's text, a '+', then the key character.
                return modifier + "+" + keyChar;
            }
        };
    }

    /** Without display text an entry shows its key. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public MenuEntry menuEntry(final String key, @Nullable final String displayText, @Nullable final Accelerator accelerator, @Nullable final Action action) {
        return new MenuEntry() {
            @NotNull public String getKey() { return key; }
            // With no display text, the key is shown.
            @NotNull public String getDisplayText() { return displayText != null ? displayText : key; }
            public boolean hasAccelerator() { return accelerator != null; }
            // Callers check hasAccelerator first; without an accelerator this throws
            // IllegalStateException.
            @NotNull public Accelerator getAccelerator() {
                if (accelerator == null)
                    throw new IllegalStateException("Menu entry " + key + " has no accelerator");
                return accelerator;
            }
            public boolean hasAction() { return action != null; }
            // Callers check hasAction first; without an action this throws IllegalStateException.
            @NotNull public Action getAction() {
                if (action == null)
                    throw new IllegalStateException("Menu entry " + key + " has no action");
                return action;
            }
        };
    }
}
