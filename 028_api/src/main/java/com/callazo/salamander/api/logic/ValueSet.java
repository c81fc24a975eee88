package com.callazo.salamander.api.logic;

import java.util.Locale;

/*
 * A named set of property values for a locale and unit system.
 */
public interface ValueSet {

    /**
     * A ValueSet is looked up by this name through ControlProgramDescriptor.getValueSet. Renaming
     * changes that lookup.
     */
    String getName();

    void setName(String name);

    Locale getLocale();

    void setDescription(String description);

    void setMetric(boolean metric);
}
