/*
 * Converts between Properties files and Configuration objects. Reading accepts keys under prefix +
 * "config." or under the bare prefix, strips that prefix, and treats a leading '-' on the rest as
 * a disabled entry. Writing reloads the existing file and rewrites only the keys for the
 * configuration's local entries, using the "config." form. All other keys are kept, and the result
 * is stored back to the file.
 */
package com.callazo.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class ConfigurationFactory {
    /**
     * Marks a disabled entry inside the key, e.g. prefix + "config.-maxMemory" means maxMemory is
     * stored but switched off.
     */
    private static final char DISABLED_PREFIX = '-';
    private static final String PROPERTY_START = "config";


    public static Configuration createConfiguration(Properties props, String propPrefix) {
        return createConfiguration(props, propPrefix, null);
    }

    /**
     * The result is a new local layer over defaultConfig; only keys under this prefix become
     * entries.
     */
    public static Configuration createConfiguration(Properties props, String propPrefix, Configuration defaultConfig) {
        Configuration conf = new Configuration(propPrefix, defaultConfig);

        String configPrefix = getPropPrefixForConfig(propPrefix);

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = entry.getKey().toString();

            String propName = null;

            // check which prefix is used
            if (key.startsWith(configPrefix)) {
                // The "config." form must be tested first because it also starts with propPrefix.
                // With prefix "a.", the key "a.config.maxMemory" gives "maxMemory" here, where the
                // bare test would give "config.maxMemory". "a.maxMemory" also gives "maxMemory";
                // when both forms exist, the one iterated last wins, and Properties defines no
                // order.
                propName = key.substring(configPrefix.length());
            } else if (key.startsWith(propPrefix)) {
                propName = key.substring(propPrefix.length());
            }

            if (propName != null) {
                // Values are trimmed; a key equal to the prefix gives the empty name "".
                String propValue = entry.getValue().toString().trim();

                // The length check keeps charAt from failing on that empty name.
                if (propName.length() > 0 && propName.charAt(0) == DISABLED_PREFIX) {
                    conf.add(propName.substring(1), propValue, false);
                } else {
                    conf.add(propName, propValue, true);
                }
            }
        }

        return conf;
    }

    private static String getPropPrefixForConfig(String product) {
        return new StringBuilder().append(product).append(PROPERTY_START).append('.').toString();
    }

    /**
     * A missing file yields empty Properties, so reading gives a layer with only defaults, and
     * writing creates the file.
     */
    private static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();

        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                props.load(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        return props;
    }

    public static Configuration readConfiguration(File file, String product, Configuration defaultConfig) throws IOException {
        Properties props = loadProperties(file);
        return createConfiguration(props, product, defaultConfig);
    }

    public static void writeConfiguration(File file, Configuration config) throws IOException {
        String propPrefix = getPropPrefixForConfig(config.getPropPrefix());

        Properties props = loadProperties(file);

        // Existing keys from the file survive; only this configuration's local entries are
        // overwritten.
        updateProperties(props, config, propPrefix);

        // If we are writing out the webserver configuration, we should also write out the settings to both product prefixes
        if ("webserver.config".equals(file.getName())) {
            // For a file named webserver.config, the same entries are also written under the other
            // of two fixed prefixes, chosen by whether propPrefix equals the first one.
            String altPrefix = "cjgreen.app.config.".equals(propPrefix) ? "cjgreen.monitoredapp.config." : "cjgreen.app.config.";
            updateProperties(props, config, altPrefix);
        }

        // Missing parent directories are created before the writer opens the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            // store rewrites the whole file, so the original comments and key order are not kept.
            props.store(writer, null);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Each entry is put under one key form and the other form is removed, so a toggled entry never
     * appears as both. Example: a disabled maxMemory removes prefix + "maxMemory" and puts prefix
     * + "-maxMemory".
     */
    protected static void updateProperties(Properties props, Configuration config, String propPrefix) {
        for (Map.Entry<String, Configuration.ValueHolder> entry : config.getValueMap().entrySet()) {
            String enabledKey = propPrefix + entry.getKey();
            String disabledKey = propPrefix + DISABLED_PREFIX + entry.getKey();

            if (entry.getValue().enabled) {
                props.put(enabledKey, entry.getValue().value);
                props.remove(disabledKey);
            } else {
                props.remove(enabledKey);
                props.put(disabledKey, entry.getValue().value);
            }
        }
    }
}
