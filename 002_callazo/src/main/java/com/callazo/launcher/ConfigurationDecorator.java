package com.callazo.launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigurationDecorator
{
    private static final String MAX_MEMORY_NAME = "maxMemory";
    private static final Pattern MAX_MEMORY_REGEX = Pattern.compile("-Xmx(\\d+)m");
    private static final String MAX_METASPACE_SIZE_NAME = "maxMetaspaceMemory";
    private static final Pattern MAX_METASPACE_SIZE_REGEX = Pattern.compile("-XX:MaxMetaspaceSize=(\\d+)m");
    private static final int JVM_DEFAULT_MAX_METASPACE_SIZE = 64;
    private static final int NORMAL_MAX_METASPACE_SIZE = 128;
    private static final int HIGH_MAX_METASPACE_SIZE = 256;

    private Configuration configuration;

    public ConfigurationDecorator(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Returns the {@code Configuration} object underlying this
     * {@code ConfigurationDecorator}.
     * @return the Configuration object underlying this ConfigurationDecorator
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Looks up the configuration with the given {@code name} in the
     * underlying {@code Configuration} object and extracts the requested
     * {@code group} from a match of the given {@code regex} for the value.
     * @param name the name of the configuration
     * @param regex the regex to match against the value
     * @param group the matching group to extract
     * @return the value of the matching {@code group} if a match for the
     * configuration was made
     * @throws IllegalArgumentException if no match was made
     * @throws IllegalStateException if the requested configuration does not exist
     */
    private String getMatchedGroupFor(String name, Pattern regex, int group)
    {
        final String value = configuration.getValue(name);

        // matches() requires the whole value to fit, so extra options around the size are rejected
        // rather than ignored.
        final Matcher matcher = regex.matcher(value);
        if(matcher.matches())
            return matcher.group(group);

        throw new IllegalArgumentException("Unexpected value (" + value + ") for configuration " + name);
    }

    public int getMaxMemory()
    {
        return Integer.parseInt(getMatchedGroupFor(MAX_MEMORY_NAME, MAX_MEMORY_REGEX, 1));
    }

    public void setMaxMemory(int maxMemory)
    {
        // Builds the value from the pattern text itself, so 1024 gives "-Xmx1024m" and it always
        // matches MAX_MEMORY_REGEX when read back.
        final String newValue = MAX_MEMORY_REGEX.pattern().replace("(\\d+)", String.valueOf(maxMemory));
        configuration.setValue(MAX_MEMORY_NAME, newValue);

        // Keeps the metaspace limit in step with the heap, but only when a metaspace setting
        // already exists.
        updateMetaspaceSize(maxMemory);
    }

    private void updateMetaspaceSize(int maxMemory)
    {
        if(configuration.hasProperty(MAX_METASPACE_SIZE_NAME))
        {
            int metaspaceSizeToUse = calculateMetaspaceSize(maxMemory);

            final String newMetaspaceSize = MAX_METASPACE_SIZE_REGEX.pattern().replace("(\\d+)", String.valueOf(metaspaceSizeToUse));
            configuration.setValue(MAX_METASPACE_SIZE_NAME, newMetaspaceSize);
        }
    }

    private int calculateMetaspaceSize(int maxHeapMemory)
    {
        // Heaps of 2048 MB or more get 256 MB of metaspace; anything smaller, including zero or
        // negative values, gets 128 MB.
        if(maxHeapMemory >= 2048)
            return HIGH_MAX_METASPACE_SIZE;
        else
            return NORMAL_MAX_METASPACE_SIZE;
    }

    public int getMaxMetaspaceSize()
    {
        try
        {
            return Integer.parseInt(getMatchedGroupFor(MAX_METASPACE_SIZE_NAME, MAX_METASPACE_SIZE_REGEX, 1));
        }
        catch(IllegalStateException e)
        {
            return JVM_DEFAULT_MAX_METASPACE_SIZE;
        }
    }
}
