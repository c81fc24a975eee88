package com.callazo.green.update.wrapper;

import java.io.File;

/**
 * Product environment supplied to the updater through WrapperManager.
 */
public interface CJProductWrapper 
{
	/**
     * Return the product base directory
     */
    public File getBaseDir();

    /**
     * Return the XML properties directory
     */
    public File getPropertiesDir();

    /**
     * Log a fault
     */
    public void logFault(String message, Throwable e);
    
    /**
     * Return the product Bin directory
     */
    public File getBinDir();
    
    /**
     * Accessors for product build and installation details.
     */
    public boolean isDeveloperIgnoreOverride();
	
	public int getServerRevision();
	
	public String getBuildVersion();
	
	public String getDistInstallPair();
}
