/*
 * Holds named values, each with an enabled flag, for one property prefix, layered over an optional
 * default Configuration. Reads fall through the chain of defaults when a name is missing locally.
 * Writes first copy the inherited entry into the local map, so the default object is not altered.
 * getCombinedMap merges the chain with nearer layers winning, and getEnabledVMArgs turns enabled
 * values that begin with "-" into JVM switches. ConfigurationFactory creates these objects and
 * saves them through getValueMap.
 */
package com.callazo.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores information about the Java process such as JVM switches, prop values etc.
 */
public class Configuration {
    /**
     * Read by ConfigurationFactory when it writes this configuration back to a file.
     */
    private final String propPrefix;
    private final Configuration defaultConfig;

    /**
     * Local entries only; an inherited entry appears here only after add or a setter copies it in.
     */
    private final Map<String, ValueHolder> valueMap;

    Configuration(String propPrefix, Configuration defaultConfig) {
        this.propPrefix = propPrefix;
        this.defaultConfig = defaultConfig;
        this.valueMap = new HashMap<String, ValueHolder>();
    }

    public String getPropPrefix() {
        return propPrefix;
    }

    /**
     * Walks the default chain nearest-first and throws IllegalStateException when no layer has the
     * name; ConfigurationDecorator.getMaxPermSize relies on that exception.
     */
    private ValueHolder getValueHolder(String name) {
        ValueHolder valueHolder = valueMap.get(name);
        if (valueHolder != null)
            return valueHolder;
        if (defaultConfig == null)
            throw new IllegalStateException("No config named \"" + name + '"');
        return defaultConfig.getValueHolder(name);
    }

    private ValueHolder getValueHolderForModification(String name) {
        ValueHolder valueHolder = valueMap.get(name);

        if (valueHolder != null)
            return valueHolder;

        if (defaultConfig == null)
            throw new IllegalStateException("No config named \"" + name + '"');

        // Copy-on-write: the change lands on a local copy, so the default layer keeps its value.
        // From then on this name no longer follows later changes in the default.
        valueHolder = new ValueHolder(defaultConfig.getValueHolder(name));
        valueMap.put(name, valueHolder);
        return valueHolder;
    }

    public boolean hasProperty(String name) {

        if (valueMap.containsKey(name)) {
            return true;
        }

        return null != defaultConfig && defaultConfig.hasProperty(name);
    }

    public boolean isEnabled(String name) {
        return getValueHolder(name).enabled;
    }

    public String getValue(String name) {
        return getValueHolder(name).value;
    }

    /**
     * Checks hasProperty first to avoid the exception; a name that is present with a null value
     * still returns null, not defaultValue.
     */
    public String getValue(String name, String defaultValue) {
        if (!hasProperty(name)) {
            return defaultValue;
        }
        return getValueHolder(name).value;
    }

    public void setEnabled(String name, boolean enabled) {
        getValueHolderForModification(name).enabled = enabled;
    }

    public void setValue(String name, String value) {
        getValueHolderForModification(name).value = value;
    }

    /**
     * Replaces any existing local entry and shadows a default entry of the same name.
     */
    public void add(String name, String value, boolean enabled) {
        valueMap.put(name, new ValueHolder(enabled, value));
    }

    /**
     * True only when every layer in the chain has no entries.
     */
    public boolean isEmpty() {
        return valueMap.isEmpty() && (defaultConfig == null || defaultConfig.isEmpty());
    }

    /**
     * Recursion reaches the root layer (the one with no default), which creates a TreeMap; each
     * layer then overlays its entries on the way back. Example: default {a:x, b:y} plus local
     * {b:z} gives {a:x, b:z}, iterated in name order.
     */
    private Map<String, ValueHolder> getCombinedMap() {
        Map<String, ValueHolder> combinedMap;

        if (defaultConfig != null) {
            combinedMap = defaultConfig.getCombinedMap();
        } else {
            combinedMap = new TreeMap<String, ValueHolder>();
        }

        combinedMap.putAll(valueMap);
        return combinedMap;
    }

    public List<String> getEnabledVMArgs() {
        Map<String, ValueHolder> combinedMap = getCombinedMap();
        List<String> args = new ArrayList<String>();

        // Disabled entries and values not starting with "-" are skipped. A value such as "-Xmx512m
        // -Xms64m" is split on single spaces into two arguments, in name order.
        for (ValueHolder holder : combinedMap.values()) {
            if (holder != null && holder.enabled && holder.value.startsWith("-")) {
                args.addAll(Arrays.asList(holder.value.split(" ")));
            }
        }

        return args;
    }

    /**
     * Read-only view of the local layer only, so inherited values are not written out with this
     * configuration.
     */
    Map<String, ValueHolder> getValueMap() {
        return Collections.unmodifiableMap(valueMap);
    }

    static class ValueHolder {
        public boolean enabled;
        public String value;

        private ValueHolder(boolean enabled, String value) {
            this.enabled = enabled;
            this.value = value;
        }

        /**
         * Copy constructor used for copy-on-write in getValueHolderForModification.
         */
        private ValueHolder(ValueHolder valueHolder) {
            this(valueHolder.enabled, valueHolder.value);
        }
    }
}
