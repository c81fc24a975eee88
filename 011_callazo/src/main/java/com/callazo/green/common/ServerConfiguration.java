package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.ConfigurationDecorator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server's settings a user may change: the web server's ports, TLS/SSL mode and address,
 * and the active system directory, kept in local.properties under the keys CJProduct reads
 * (webserver.port ...); and the server's memory, kept in the launcher configuration.
 * loadConfig reads both, writeConfig stores both.
 */
public class ServerConfiguration
{
    public static final String SSL_ON = "On";
    public static final String SSL_OFF = "Off";

    private static final String PROPERTIES_FILE = "local.properties";
    private static final String PORT = "webserver.port";
    private static final String SSL_PORT = "webserver.sslport";
    private static final String SSL_MODE = "webserver.sslmode";
    private static final String ADDRESS = "webserver.address";
    private static final String KEYSTORE_PASSWORD = "webserver.keystore.password";
    private static final String SYSTEM_DIRECTORY = "system_directory";

    private final Properties properties = new Properties();
    private ConfigurationDecorator memory;

    /**
     * Thrown when the settings cannot be read or written.
     */
    public static class CJConfigurationException extends CJException
    {
        public CJConfigurationException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Until loadConfig, the settings are those the product was started with.
     */
    public ServerConfiguration()
    {
        // Seeded from the running product so the getters answer before loadConfig; keys it lacks
        // stay absent so the getters fall back to their defaults.
        for (String key : new String[] { PORT, SSL_PORT, SSL_MODE, ADDRESS, KEYSTORE_PASSWORD, SYSTEM_DIRECTORY })
        {
            String value = CJProduct.getProperty(key);
            if (value != null)
                properties.setProperty(key, value);
        }
    }

    private static File getPropertiesFile()
    {
        return new File(CJProduct.getPropertiesDir(), PROPERTIES_FILE);
    }

    public void loadConfig() throws CJConfigurationException
    {
        File file = getPropertiesFile();
        try
        {
            if (file.exists())
            {
                InputStream in = new FileInputStream(file);
                try
                {
                    // The file's entries override the seeded ones; keys missing from the file keep
                    // their start-up values.
                    properties.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            // memory is set only here; the memory getters and setMaxMemory throw
            // NullPointerException before loadConfig.
            memory = new ConfigurationDecorator(MonitoredLauncher.loadConfiguration());
        }
        catch (IOException e)
        {
            // The message names the properties file whatever step failed.
            throw new CJConfigurationException("Cannot read " + file, e);
        }
    }

    /**
     * Writes the settings back, keeping the other entries of the file, and updates the product's
     * properties loaded from it.
     */
    public void writeConfig() throws CJConfigurationException
    {
        File file = getPropertiesFile();
        try
        {
            // The file is re-read so entries this class does not manage survive; its own values
            // win where keys overlap.
            Properties onFile = new Properties();
            if (file.exists())
            {
                InputStream in = new FileInputStream(file);
                try
                {
                    onFile.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            onFile.putAll(properties);
            // Rewrites the whole file; Properties.store keeps neither comments nor entry order.
            OutputStream out = new FileOutputStream(file);
            try
            {
                onFile.store(out, null);
            }
            finally
            {
                out.close();
            }
            // The product's properties are updated only after the file has been stored.
            for (String key : properties.stringPropertyNames())
                CJProduct.setPropertyForFile(PROPERTIES_FILE, key, properties.getProperty(key));
            // The memory settings are saved only if loadConfig ran.
            if (memory != null)
                MonitoredLauncher.saveConfiguration(memory.getConfiguration());
        }
        catch (IOException e)
        {
            throw new CJConfigurationException("Cannot write " + file, e);
        }
    }

    public int getPortNumber()
    {
        // Defaults to 80; surrounding spaces are allowed, but non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(properties.getProperty(PORT, "80").trim());
    }

    public int getSSLPortNumber()
    {
        // Defaults to 443; non-numeric text throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(SSL_PORT, "443").trim());
    }

    /**
     * @return SSL_ON, SSL_OFF or "Both"
     */
    public String getSSLString()
    {
        // Defaults to SSL_OFF when unset.
        return properties.getProperty(SSL_MODE, SSL_OFF);
    }

    public void setSSLString(String sslMode)
    {
        properties.setProperty(SSL_MODE, sslMode);
    }

    /**
     * @return the address the web server is bound to, or "" for all
     */
    public String getAddressString()
    {
        return properties.getProperty(ADDRESS, "");
    }

    public String getPasswordString()
    {
        // Gives "" when no keystore password is set.
        return properties.getProperty(KEYSTORE_PASSWORD, "");
    }

    public void setSystemString(String systemDirectory)
    {
        properties.setProperty(SYSTEM_DIRECTORY, systemDirectory);
    }

    /**
     * @return the server's maximum memory in MB; loadConfig must have been called
     */
    public int getMaxMemory()
    {
        return memory.getMaxMemory();
    }

    public void setMaxMemory(int maxMemory)
    {
        memory.setMaxMemory(maxMemory);
    }

    public int getMaxPermSize()
    {
        return memory.getMaxPermSize();
    }
}
