package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for creating menu entries.
 *
 * Each menu entry must contain a key, which should be a package style name
 * that is unique to the add-on. This is followed by an optional display name,
 * an optional accelerator and an optional action.
 *
 */
public class MenuEntryFactory {
    @NotNull
    private String key;
    @Nullable
    private String displayText;
    @Nullable
    private Accelerator accelerator;
    @Nullable
    private Action action;

    /**
     * The key is the only required part. Everything else stays null until its setter is called.
     */
    private MenuEntryFactory(@NotNull String key) {
        this.key = key;
    }

    @NotNull
    public static MenuEntryFactory newEntry(@NotNull String key) {
        return new MenuEntryFactory(key);
    }

    @NotNull
    public MenuEntryFactory display(@NotNull String displayText) {
        // Each setter overwrites the earlier value and returns this for chaining, so the last call
        // wins.
        this.displayText = displayText;
        return this;
    }

    @NotNull
    public MenuEntryFactory accelerator(@NotNull Accelerator accelerator) {
        this.accelerator = accelerator;
        return this;
    }

    @NotNull
    public MenuEntryFactory action(@NotNull Action action) {
        this.action = action;
        return this;
    }

    @NotNull
    public MenuEntry create() {
        // Unset optional parts are passed as null to the "menuEntry" bean. Fields are read at call
        // time, so setter calls made after a create affect only later creates.
        return ApplicationContextFactory.getBean(MenuEntry.class, "menuEntry", key, displayText, accelerator, action);
    }
}
