/*
 * Wraps a Configuration to read and write memory settings that are stored as complete JVM
 * switches. It extracts the megabyte number with a regex and rebuilds the switch text from that
 * regex's own source. Setting max memory also resets the perm size switch whenever one is visible
 * in the chain. Reading the perm size falls back to 64 MB when no layer has that entry.
 */
package com.callazo.launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigurationDecorator {

    private static final String MAX_MEMORY_NAME = "maxMemory";
    /**
     * The whole value must match, so "-Xmx512m" is accepted but "-Xmx1g" or "-Xmx512m -Xms64m" are
     * not.
     */
    private static final Pattern MAX_MEMORY_REGEX = Pattern.compile("-Xmx(\\d+)m");

    private static final String MAX_PERMSIZE_NAME = "maxPermMemory";
    private static final Pattern MAX_PERMSIZE_REGEX = Pattern.compile("-XX:MaxPermSize=(\\d+)m");
    private static final int JVM_DEFAULT_MAX_PERMSIZE = 64; // in MB
    private static final int NORMAL_MAX_PERM_SIZE = 128;    // in MB
    private static final int HIGH_MAX_PERM_SIZE = 256;      // in MB

    private Configuration configuration;

    public ConfigurationDecorator(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * getValue throws IllegalStateException when no layer has the name; a present value that does
     * not match the whole pattern gives IllegalArgumentException. Example: "-Xmx512m" yields group
     * 1 = "512".
     */
    private String getMatchedGroupFor(String name, Pattern regex, int groupNumber) {
        String value = configuration.getValue(name);
        Matcher matcher = regex.matcher(value);
        if (matcher.matches()) {
            return matcher.group(groupNumber);
        }
        throw new IllegalArgumentException("Unexpected value (" + value + ")"
                + " for configuration " + name);
    }

    public int getMaxMemory() {
        return Integer.parseInt(getMatchedGroupFor(MAX_MEMORY_NAME, MAX_MEMORY_REGEX, 1));
    }

    /**
     * The new value is built by putting the number in place of the group text in the pattern
     * source, so 1024 gives "-Xmx1024m". setValue copies an inherited entry locally and throws if
     * no layer has maxMemory.
     */
    public void setMaxMemory(int maxMemory) {
        // Set the overall memory
        String newValue = MAX_MEMORY_REGEX.pattern().replace("(\\d+)", String.valueOf(maxMemory));
        configuration.setValue(MAX_MEMORY_NAME, newValue);

        // If there is a custom perm-gen size value then change that too
        if (configuration.hasProperty(MAX_PERMSIZE_NAME)) {
            // Set the new perm gen size based on the new max memory size
            int permSizeToUse = (maxMemory >= 2048 ? HIGH_MAX_PERM_SIZE : NORMAL_MAX_PERM_SIZE);
            // Only two sizes are used: 2048 MB or more gives "-XX:MaxPermSize=256m", and anything
            // lower, such as 1024, gives "-XX:MaxPermSize=128m".
            String newPermGenSize = MAX_PERMSIZE_REGEX.pattern().replace("(\\d+)", String.valueOf(permSizeToUse));
            configuration.setValue(MAX_PERMSIZE_NAME, newPermGenSize);
        }
    }

    /**
     * Only a missing entry falls back to the default; a present but malformed value still throws
     * IllegalArgumentException.
     */
    public int getMaxPermSize() {
        try {
            return Integer.parseInt(getMatchedGroupFor(MAX_PERMSIZE_NAME, MAX_PERMSIZE_REGEX, 1));
        } catch (IllegalStateException e) {
            return JVM_DEFAULT_MAX_PERMSIZE;
        }
    }

}
