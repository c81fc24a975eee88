/*
 * Turns a properties file into Launcher objects. Each launch mode's settings live under a key
 * prefix; createLauncher reads those keys, adds arguments that point a child JVM back at the same
 * file, and attaches a Configuration. The Configuration starts from defaults built from the
 * properties and is replaced by a saved file when one can be read. saveConfiguration writes to
 * that same location, so saved values win on later launches.
 */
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
 * Builds instances of {@link Launcher} from both a properties file and
 * from a suite of conventions used across the system.
 */
public class LauncherBuilder
{
    /**
     * May be null when built by the package constructor; the null case switches
     * getConfigurationFile to a fixed relative path and stops createLauncher from adding the
     * properties path argument.
     */
    File propertiesFile;
    Properties properties;

    public LauncherBuilder(File propertiesFile) throws IOException {
        this.propertiesFile = propertiesFile;
        this.properties = fromPropertiesFile(propertiesFile);

    }

    LauncherBuilder(Properties properties, File propertiesFile) {
        this.properties = properties;
        this.propertiesFile = propertiesFile;
    }

    protected File getPropertiesFile() {
        return propertiesFile;
    }

    /**
     * With a file at app/bin/launchers/x.properties and a key value of System.config, the result
     * is app/bin/config/System.config, that is the grandparent directory of the properties file
     * plus config.
     */
    protected File getConfigurationFile(String propPrefix) {
        if (propertiesFile == null) {
            return new File("bin" + File.separator + "config" + File.separator + "System.config");
        }
        final File configFile = new File(propertiesFile.getParentFile().getParentFile(), "config" + File.separator + properties.get(propPrefix + "config.configFileName"));
        return configFile;
    }

    public List<String> getLaunchModes()
    {
        // Values are not trimmed, and an absent key yields a list holding one empty string, so one
        // mode with prefix cjgreen.. is still tried.
        return Arrays.asList(properties.getProperty("cjgreen.modes", "").split(","));
    }

    public Launcher createLauncher(String propPrefix)
    {
        final Launcher launcher = new Launcher();

        launcher.setName(properties.getProperty(propPrefix + "name"));
        launcher.setMainClass(properties.getProperty(propPrefix + "class"));
        launcher.setProcessName(properties.getProperty(propPrefix + "vmname", "java"));
        launcher.setDockName(properties.getProperty(propPrefix + "dockname"));
        launcher.setDockIconPath(properties.getProperty(propPrefix + "dockiconpath"));
        // Only the exact lowercase text true enables a new process; an absent key gives false.
        launcher.setLaunchNewProcess("true".equals(properties.getProperty(propPrefix + "new_process")));

        final List<String> paths = parseClassPaths(properties.getProperty(propPrefix + "cp"));
        launcher.setClassPath(paths);

        final List<String> args = getTokenizedValues(properties.getProperty(propPrefix + "args"));
        launcher.setArguments(args);

        final List<String> vmArgs = getTokenizedValues(properties.getProperty(propPrefix + "vmargs"));
        if (propertiesFile != null) {
            // Only the file name is kept, so the child finds the file relative to its working
            // directory under bin/launchers; the key matches Bootstrap.PROP_LOCATION.
            vmArgs.add("-Dcjgreen.properties.file.path=bin/launchers/" + propertiesFile.getName() + "");
        }

        // Extension and endorsed directories of the current JVM are forwarded when those system
        // properties are set.
        final String extArg = getJavaExtArg();
        if(extArg != null)
            vmArgs.add(extArg);

        final String endorsedArg = getJavaEndorsedArg();
        if(endorsedArg != null)
            vmArgs.add(endorsedArg);


        launcher.setVmArgs(vmArgs);

        launcher.setConfiguration(loadConfiguration(propPrefix));

        return launcher;
    }

   public Configuration loadConfiguration(String propPrefix)
   {
       // Load default configuration
       final Configuration defaultConfiguration = ConfigurationFactory.createConfiguration(properties, propPrefix);

       return loadConfigurationInternal(getConfigurationFile(propPrefix), propPrefix, defaultConfiguration);
   }

   /**
    * A missing file, or an IOException while reading it, gives the defaults; other exceptions
    * propagate.
    */
   protected Configuration loadConfigurationInternal(File configFile, String prefix, Configuration defaultConfiguration)
   {
       // Try to read the saved configuration for the application being launched
       if(configFile.exists())
       {
           try
           {
               return ConfigurationFactory.readConfiguration(configFile, prefix, defaultConfiguration);
           }
           catch (IOException e)
           {
               // Fall back to the default configuration
           }
       }

       return defaultConfiguration;
   }

    /**
     * Loads a set of properties from the given file, or returns the system
     * properties if no file is given.
     * @param propertiesFile the properties file to read, may be {@code null}
     * @return a {@code Properties} instance
     * @throws java.io.IOException if an error occurred reading {@code propertiesFile}
     */
    private Properties fromPropertiesFile(File propertiesFile) throws IOException
    {
        if (propertiesFile == null)
            return System.getProperties();

        final InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
        try
        {
            final Properties prop = new Properties();
            prop.load(is);
            return prop;
        }
        finally
        {
            // Closes the stream whether or not load succeeds.
            is.close();
        }
    }

    /**
     * Returns the entries of a semi-colon (;) delimited string of class paths.
     * @param classPath the list of class paths
     * @return the {@code List} of class paths
     */
    public List<String> parseClassPaths(String classPath)
    {
        final List<String> paths = new ArrayList<String>();

        if(classPath != null)
        {
            // split drops trailing empty entries but keeps inner ones: a.jar;;b.jar; gives a.jar,
            // an empty entry and b.jar.
            final String[] parts = classPath.split(";");

            paths.addAll(Arrays.asList(parts));
        }

        return paths;
    }

    public static List<String> getTokenizedValues(String values)
    {
        final List<String> list = new ArrayList<String>();
        if(values != null)
        {
            // Default delimiters are spaces, tabs and line breaks with no quote handling, so
            // -Dx="a b" becomes two tokens; the returned list is mutable, which createLauncher
            // relies on when appending VM arguments.
            final StringTokenizer tok = new StringTokenizer(values);
            while(tok.hasMoreElements())
                list.add(tok.nextToken());
        }

        return list;
    }

    public void saveConfiguration(Configuration config) throws IOException
    {
        ConfigurationFactory.writeConfiguration(getConfigurationFile(config.getPropPrefix()), config);
    }

    private String getJavaExtArg()
    {
        String result = null;

        final String extArg = System.getProperty("java.ext.dirs");
        if(extArg != null)
            result = "-Djava.ext.dirs=" + extArg;

        return result;
    }

    private String getJavaEndorsedArg()
    {
        String result = null;

        final String endorsedArg = System.getProperty("java.endorsed.dirs");
        if(endorsedArg != null)
            result = "-Djava.endorsed.dirs=" + endorsedArg;

        return result;
    }

}
