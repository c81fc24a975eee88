/*
 * Names a page action by a name, display text and hover text. It also predefines six common
 * actions, each built as a SimplePageAction.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an action within a {@link PageCategory}.
 *
 * A set of pre-defined simple actions is provided.
 *
 */
public interface PageAction {
    PageAction GRAPHICS = new SimplePageAction("graphics", "Graphics", "Graphics");
    PageAction PROPERTIES = new SimplePageAction("properties", "Properties", "Properties");
    PageAction SCHEDULES = new SimplePageAction("schedules", "Schedules", "Schedules");
    /**
     * This action's name is events while it displays as Alarms; since SimplePageAction compares by
     * name only, equality and hashing go by events.
     */
    PageAction ALARMS = new SimplePageAction("events", "Alarms", "Alarms");
    PageAction TRENDS = new SimplePageAction("trends", "Trends", "Trends");
    PageAction REPORTS = new SimplePageAction("reports", "Reports", "Reports");

    @NotNull String getName();
    @NotNull String getDisplay();
    @NotNull String getHover();
}
