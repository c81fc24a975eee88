package com.callazo.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Launcher Builder for reading and writing to properties file.
 */
public class LauncherBuilder {

    /**
     * Launcher properties File.
     */
    File propertiesFile;

    /**
     * Properties loaded.
     */
    Properties properties;

    /**
     *
     * @param propertiesFile file for Launcher properties
     * @throws IOException if there is an error reading the properties file
     */
    public LauncherBuilder(File propertiesFile) throws IOException {
        this.propertiesFile = propertiesFile;
        this.properties = fromPropertiesFile(propertiesFile);
    }

    /**
     *
     * @param properties already loaded Launcher properties
     * @param propertiesFile file the properties belong to
     */
    LauncherBuilder(Properties properties, File propertiesFile) {
        this.properties = properties;
        this.propertiesFile = propertiesFile;
    }

    /**
     *
     * @return path to Launcher properties File
     */
    protected File getPropertiesFile() {
        return this.propertiesFile;
    }

    /**
     *
     * @param propPrefix Launcher property name prefix
     * @return configuration file
     */
    protected File getConfigurationFile(final String propPrefix) {
        if (this.propertiesFile == null) {
            // With no properties file the path is relative to the working directory, so it only
            // resolves when the process starts from the install root.
            return new File("bin" + File.separator + "config" + File.separator + "System.config");
        } else {
            // The properties file is expected two levels below the install root (bin/launchers/x),
            // so the config file resolves to <root>/config/<configFileName>. A missing key gives
            // the file name "null".
            final File configFile = new File(this.propertiesFile.getParentFile().getParentFile(), "config" + File.separator + properties.get(propPrefix + "config.configFileName"));
            return configFile;
        }
    }

    /**
     *
     * @return available launch modes as a list of strings
     */
    public List<String> getLaunchModes() {
        // With no modes key the split of "" yields a one-element list holding "", never an empty
        // list.
        return Arrays.asList(properties.getProperty("cjgreen.modes", "").split(","));
    }

    /**
     * Creates a Launcher from the Properties File loaded into Launcher Builder.
     *
     * @param prop_prefix prefix used to indicate which prop mode to use to create a launcher
     * @return launcher created
     */
    public Launcher createLauncher(final String prop_prefix) {

        final Launcher launcher = new Launcher();

        launcher.setName(properties.getProperty(prop_prefix + "name"));
        launcher.setMainClass(properties.getProperty(prop_prefix + "class"));
        launcher.setProcessName(properties.getProperty(prop_prefix + "vmname", "java"));
        launcher.setDockName(properties.getProperty(prop_prefix + "dockname"));
        launcher.setDockIconPath(properties.getProperty(prop_prefix + "dockiconpath"));
        // Only the exact lowercase string "true" enables a new process; "TRUE", "yes" or an absent
        // key all mean false.
        launcher.setLaunchNewProcess("true".equals(properties.getProperty(prop_prefix + "new_process")));

        // Empty entries survive except at the end: "a;;b" gives [a, "", b], while String.split
        // drops trailing empties.
        List<String> paths = parseClassPaths(properties.getProperty(prop_prefix + "cp")); // class paths separated by ;

        launcher.setClassPath(paths);

        List<String> args = getTokenizedValues(properties.getProperty(prop_prefix + "args"));
        launcher.setArguments(args);

        // Add the -D properties, and other arguments for the command line
        List<String> vmArgs = getTokenizedValues(properties.getProperty(prop_prefix + "vmargs"));

        // Add a path to the properties file (if there was one)
        if (this.propertiesFile != null) {
            // The path is fixed to bin/launchers plus the file name, whatever directory the file
            // was really loaded from, so the child resolves it against its own working directory.
            vmArgs.add("-Dcjgreen.properties.file.path=bin/launchers/" + this.propertiesFile.getName() + ""); //NON-NLS
        }

        // Forwards this JVM's extension and endorsed directories so the child process sees the
        // same libraries; each is skipped when the running JVM does not define the property.
        String extArg = getJavaExtArg();
        if (extArg != null) {
            vmArgs.add(extArg);
        }

        String endorsedArg = getJavaEndorsedArg();
        if (endorsedArg != null) {
            vmArgs.add(endorsedArg);
        }

        launcher.setVmArgs(vmArgs);

        // Configuration is loaded last, after all launcher fields are set, and a read failure
        // falls back to defaults instead of failing the launch.
        launcher.setConfiguration(loadConfiguration(prop_prefix));

        return launcher;
    }

    /**
     * Loads build-in (default) configuration or a file-based configuration, specified by given
     * prefix.
     * @param prop_prefix prefix used to indicate which prop mode to use to create a launcher
     * @return configuration loaded from default or a file (if one exists)
     */
    public Configuration loadConfiguration(final String prop_prefix) {

        // Defaults are built from the properties first so a partial or unreadable config file can
        // still fall back to them.
        final Configuration defaultConfiguration = ConfigurationFactory.createConfiguration(properties, prop_prefix);

        return loadConfigurationInternal(getConfigurationFile(prop_prefix), prop_prefix, defaultConfiguration);
    }

    protected Configuration loadConfigurationInternal(final File configFile, final String prefix, final Configuration defaultConfiguration) {

        // A config file that exists but cannot be read is treated the same as a missing one: the
        // defaults are returned and the IOException is dropped.
        if (configFile.exists()) {
            try {
                return ConfigurationFactory.readConfiguration(configFile, prefix, defaultConfiguration);
            }
            catch (IOException e) {
                return defaultConfiguration;
            }
        } else {
            return defaultConfiguration;
        }
    }

    private Properties fromPropertiesFile(File propertiesFile) throws IOException {

        // With no file, System properties are used directly, so createLauncher reads keys from the
        // running JVM and skips the properties-file VM argument.
        if (propertiesFile == null) {
            return System.getProperties();
        }

        final InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
        try {
            final Properties prop = new Properties();
            prop.load(is);
            return prop;
        }
        finally {
            // Closing in finally releases the file handle even when load throws on malformed
            // input.
            is.close();
        }
    }

    /**
     *
     * @param classPath string containing classpath ";" separated elements
     * @return list of paths parsed from input
     */
    public List<String> parseClassPaths(final String classPath) {
        final List<String> paths = new ArrayList<String>();

        if (classPath != null) {
            String[] parts = classPath.split(";");
            paths.addAll(Arrays.asList(parts));
        }
        return paths;
    }

    /**
     * Parses a single line into a List of tokens delimited by white space.
     *
     * @param values line to be tokenized
     * @return tokenized list
     */
    public static List<String> getTokenizedValues(final String values) {
        final List<String> list = new ArrayList<String>();

        if (values != null) {
            // The default tokenizer splits on space, tab, newline, carriage return and form feed,
            // with no quoting, so an argument containing spaces is split into several tokens.
            StringTokenizer tok = new StringTokenizer(values);
            while (tok.hasMoreElements()) {
                list.add(tok.nextToken());
            }
        }
        return list;
    }

    /**
     * Write a configuration to a file.
     *
     * @param config Configuration to be written out
     * @throws IOException if the configuration could not be written
     */
    public void saveConfiguration(Configuration config) throws IOException {
        // The target file is chosen from the config's own prefix, so a config saved here is the
        // one loadConfiguration finds for that prefix.
        ConfigurationFactory.writeConfiguration(getConfigurationFile(config.getPropPrefix()), config);
    }

    /**
     * Gets a JVM argument string using the current platform's Java extensions path
     *
     * @return JVM arg string containing current platform's Java extensions path
     */
    private String getJavaExtArg() {
        String result = null;
        String extArg = System.getProperty("java.ext.dirs");
        if (extArg != null) {
            result = "-Djava.ext.dirs=" + extArg;
        }
        return result;
    }

    /**
     * Gets JVM argument for endorsed libraries for the current platform's Java endorsed libraries path
     *
     * @return JVM arg string containing current platform's Java endorsed libraries path (null if not available)
     */
    private String getJavaEndorsedArg() {
        String result = null;
        String endorsedArg = System.getProperty("java.endorsed.dirs");
        if (endorsedArg != null) {
            result = "-Djava.endorsed.dirs=" + endorsedArg;
        }
        return result;
    }
}
