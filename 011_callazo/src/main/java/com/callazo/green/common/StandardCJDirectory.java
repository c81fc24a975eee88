/*
 * Resolves a fixed layout of installation directories against the process working directory, taken
 * from the user.dir system property, when an instance is created, and returns them through
 * getters. Field initializers run in declaration order, so baseDir and resourcesDir are set before
 * the fields resolved against them. Only propertiesDir can be changed afterwards; the other paths
 * stay as computed at construction.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.IOException;

public class StandardCJDirectory implements CJDirectory
{
    /**
     * A null parent makes canonicalize use user.dir as the whole path; every other field is built
     * beneath this one.
     */
    private File baseDir = canonicalize(null, System.getProperty("user.dir"));         //$NON-NLS-1$
    private File addonsDir = canonicalize(baseDir, "addons");                          //$NON-NLS-1$
    private File logsDir = canonicalize(baseDir, "logs");                              //$NON-NLS-1$
    private File webrootDir = canonicalize(baseDir, "webroot");                        //$NON-NLS-1$

    private File binDir = canonicalize(baseDir, "bin");                                //$NON-NLS-1$
    private File launchersDir = canonicalize(baseDir, "bin/launchers");                //$NON-NLS-1$
    private File launchConfigDir = canonicalize(baseDir, "bin/config");                //$NON-NLS-1$

    private File resourcesDir = canonicalize(baseDir, "resources");                    //$NON-NLS-1$
    private File propertiesDir = canonicalize(resourcesDir, "properties");             //$NON-NLS-1$
    private File xmlfilesDir = canonicalize(resourcesDir, "xmlfiles");                 //$NON-NLS-1$
    private File extrasDir = canonicalize(baseDir, "extras");                           //$NON-NLS-1$
    private File langpacksDir = canonicalize(resourcesDir, "langpacks");               //$NON-NLS-1$
    private File factoryApplicationsDir = canonicalize(resourcesDir, "factory_applications"); //$NON-NLS-1$
    private File diagDir = canonicalize(baseDir, "logs/diag");                          //$NON-NLS-1$

    /**
     * The canonical form resolves '.', '..' and symbolic links. If that lookup throws IOException,
     * the plain parent-plus-path File is returned instead, so a failure never leaves a field
     * unset.
     */
    private File canonicalize(File parent, String path)
    {
        File file = new File(parent, path);
        try
        {
            return file.getCanonicalFile();
        }
        catch(IOException e)
        {
            // fall back on the non-canonical file
        }
        return file;
    }

    public File getBaseDir()
    {
        return baseDir;
    }

    public File getAddonsDir()
    {
        return addonsDir;
    }

    public File getLogsDir()
    {
        return logsDir;
    }

    public File getWebrootDir()
    {
        return webrootDir;
    }

    public File getBinDir()
    {
        return binDir;
    }

    public File getLaunchersDir()
    {
        return launchersDir;
    }

    public File getLaunchConfigDir()
    {
        return launchConfigDir;
    }

    public File getResourcesDir()
    {
        return resourcesDir;
    }

    public File getPropertiesDir()
    {
        return propertiesDir;
    }
    
    /**
     * The given File is stored as is, without canonicalizing, and replaces the value
     * getPropertiesDir returns from then on.
     */
    public void setPropertiesDir(File p) {
    	propertiesDir = p;
    }

    public File getXmlfilesDir()
    {
        return xmlfilesDir;
    }

    public File getLangpacksDir()
    {
        return langpacksDir;
    }

    public File getExtrasDir()
    {
        return extrasDir;
    }

    public File getFactoryApplicationsDir()
    {
        return factoryApplicationsDir;
    }

	public File getDiagDir() {
		return diagDir;
	}
}
