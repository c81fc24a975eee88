package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Wraps one ResourceBundle per file name and locale, kept in a static cache shared by every
 * instance. Lookups never throw for a missing file or key; they log and return a marked key
 * instead.
 */
public class PropertyResource {

    private static final CJTrace trace = new CJTrace(PropertyResource.class);

    /**
     * These are the pre-defined property files
     */
    public static final String MAIN = "main";
    public static final String STATICTEXT = "StaticText";
    /**
     * SYSTEM and MAIN name the same file, so both load the one "main" bundle.
     */
    public static final String SYSTEM = "main";
    public static final String TIMEZONE = "TimeZone";
    public static final String LINUXTIMEZONE = "LinuxTimeZone";
    public static final String BUTTONTEXT = "ButtonText";
    public static final String HOVERTEXT = "HoverText";
    public static final String SMALLTEXT = "SmallText";
    public static final String DIALOG = "DialogText";
    public static final String MESSAGE_LANGUAGE = "MessageLanguageResource"; // For language translation of event messages and alarm/return note text
    public static final String DATABASE = "database"; // For ADN database resources
    public static final String CORE = "core";
    public static final String NETWORK_MESSAGES = "network-messages";
    // All browser languages resource files are cached here
    static Hashtable hash = new Hashtable();

    private Locale currentLocale = null;
    private String propertyFilename = null;
    ResourceBundle res = null;
    /**
     * Never set true in this class, so isDefault() always returns false.
     */
    private boolean def = false;
    
    private PropertyClassLoader loader = null;
    
    /**
     * Filled at most once, by getKeysByOrderInFile, and only while it is still empty.
     */
    private Vector sortedKeyList = new Vector();

    /**
     * A single loader is shared by all instances that are not given their own loader.
     * clearCache(myLoader) therefore drops cached bundles for every file loaded through it.
     */
    private static LangPackClassLoader myLoader = new LangPackClassLoader();
    
	/**
	 * 
	 * @param currentLocale
	 * @param propertyFilename --> name of the file without the .properties
	 */
    public PropertyResource(Locale currentLocale, String propertyFilename) {
        this(currentLocale,propertyFilename,null);
    }
    
    /**
     * 
     * @param currentLocale
     * @param propertyFilename --> name of the file without the .properties
     * @param loader if not null, this classloader will be used to load the resource 
     */
    public PropertyResource(Locale currentLocale, String propertyFilename, PropertyClassLoader loader) {
        this(currentLocale, propertyFilename, loader, false);
    }
    
	/**
	 * 
	 * @param currentLocale
	 * @param propertyFilename --> name of the file without the .properties
	 * @param loader if not null, this classloader will be used to load the resource 
	 */
    public PropertyResource(Locale currentLocale, String propertyFilename, PropertyClassLoader loader, boolean removeIt) {
        this.currentLocale = currentLocale;
        this.propertyFilename = propertyFilename;
        this.loader = loader;
        getBundle(removeIt);
    }

    /**
     * On any MissingResourceException, res stays null and nothing is cached, so the next instance
     * for the same key tries the file system again. Every lookup has to cope with a null res.
     */
    private void getBundle(boolean removeBeforeGet) {
        try {
        	// The key is built from the same en_GB to en_INT mapping used below, so the cache key
        	// and the file that gets loaded always agree.
        	String key = generateKey();
        	
        	//check if we have already opened this file
        	res = (ResourceBundle) hash.get(key);

        	if (res == null) {
        		
        		Locale useLocale = currentLocale;
        		
                //normalize en_UK to en_INT only for getting the old UK files
        		if (currentLocale.equals(Locale.UK)) {
        			// Locale.UK is en_GB. The older files are named for en_INT, so for example
        			// "StaticText" is resolved as StaticText_en_INT.
        			useLocale = new Locale("en","INT");
        		}        

        		if (loader==null) {
        			// helplinks files are read straight from the help directory, not from the
        			// classpath. A missing locale file falls back to helplinks.properties.
        			if (propertyFilename.equals("helplinks")) {
        				//help links are loaded from the help properties directory
                        InputStream stream = null;
        				try {
                            File helpProperties = new File(HelpUtility.helpPropertiesDir, "helplinks_" + useLocale + ".properties");
                            if (!helpProperties.exists())
                                // fall back on the default file
                                helpProperties = new File(HelpUtility.helpPropertiesDir, "helplinks.properties");
                            stream = FileHelper.getStreamFromFile(helpProperties);
                            res = new PropertyResourceBundle(stream);
        				} catch (IOException e) {
        					throw new MissingResourceException("Could not find help links", "helplinks.properties", null);
                        } finally {
                            FileHelper.closeQuiet(stream);
                        }
        			} else if (propertyFilename.contains(".view")) {
                        // properties files for graphics that are in the graphics folder
                        String langFilename = "translation_"+currentLocale+".properties";
                        InputStream stream = null;
                        try {
                            trace.info("loading "+ langFilename + " for " + propertyFilename);
                            String systemDirectory = CJProduct.getProperties().getSourceFile().getParent();

                            File langFile = new File(systemDirectory + File.separator + "generated" + File.separator +
                                        "graphics" + File.separator + propertyFilename + File.separator + "lvl5" +
                                        File.separator + "languages" + File.separator, langFilename);

                            stream = FileHelper.getStreamFromFile(langFile);
                            res = new PropertyResourceBundle(stream);
                        } catch (IOException e) {
                            if(trace.general)
                                trace.error(e.getMessage(), e);
                            throw new MissingResourceException("Could not find property file", langFilename + " for " + propertyFilename, null);
                        } finally {
                            FileHelper.closeQuiet(stream);
                        }
        			} else {
                        // optionally drop bundles cached for this loader so the files are read again
                        if(removeBeforeGet)
                            ResourceBundle.clearCache(myLoader);

                        //get a resource bundle using the resource loader for the old files
                        res = ResourceBundle.getBundle(propertyFilename, useLocale, myLoader);

        			}
        		} else {
                    // optionally drop bundles cached for the given loader so the files are read again
                    if(removeBeforeGet)
                        ResourceBundle.clearCache(loader);

        			//get a resource bundle using loader we were passed
                    res = ResourceBundle.getBundle(propertyFilename, useLocale, loader);
        		}

        		//and finally save the resource as we get it so we only have to hit the filesystem one time
        		hash.put(key, res);

        	}
        } catch (MissingResourceException e) {
        	trace.error("The property file " + propertyFilename + " is missing");
        }
    }

    /**
     * Returns true if a key exists in a property file.
     * */
    public boolean hasKey(String key) {
        // A null res (file not loaded) surfaces here as a NullPointerException and is treated as
        // "no key".
        try {
            // test to see if the key exists
            res.getString(key);
        } catch (MissingResourceException e) {
            // no key exists
            return false;
        } catch(NullPointerException e) {
            //the property file does not exist
            return false;
        }
        // key exists
        return true;
    }

    /**
     * Returns an uncustomized, unformatted string value for a Key from a property file.
     * */
    public String lookup(String key) {
        try {
        	if (res!=null) {
                return res.getString(key);
            } else {
        		trace.error("The property file keyed to "+ generateKey() + " is missing ");
            }
    	} catch (MissingResourceException e) {
    		trace.error("The key:- "+ key + " was not found in the property file \"" + generateKey() +"\"");
    	} 
    	
    	// helplinks misses are marked "**key**" and all other misses "??key??", so a missing entry
    	// stays visible on screen instead of throwing.
    	if (propertyFilename.equals("helplinks"))
    		return "**" + key + "**";
    	
        return "??" + key + "??";
    }

    /**
     * Returns a formatted string for a Key from a property file
     * using one Object value as a parameter.
     * */
    public String lookup(String key, Object param) {
        Object[] params = { param };
        return lookup(key, params);
    }

    /**
     * Returns a formatted string for a Key from a property file
     * using set of Object values as parameters.
     * */
    public String lookup(String key, Object[] params) {
        // MessageFormat applies its own quoting rules, so a single quote in the stored text must
        // be doubled to appear. A null res is reported as a missing file.
        try {
            return MessageFormat.format(res.getString(key), params);
        } catch (MissingResourceException e) {
            trace.error("The key:- " + key + " was not found in the property file \"" + generateKey() +"\"");
        } catch (NullPointerException e) {
            trace.error("The property file keyed to "+ generateKey() + " is missing ");
        }
        
    	if (propertyFilename.equals("helplinks"))
    		return "**" + key + "**";
        
        return "??" + key + "??";
    }

    public boolean isDefault()
    {
        return def;
    }

    public String getName() {
        return propertyFilename;
    }

    public String getCountry() {
        return currentLocale.getCountry();
    }

    public String getLanguage() {
        return currentLocale.getLanguage();
    }

    public Locale getLocale() {
        return currentLocale;
    }

    public PropertyClassLoader getLoader() {
    	return loader;
    }
    
    public Enumeration getKeys() {
    	//be sure to handle the case where this file does not exist
    	if (res==null) {
    		return new Vector().elements();
    	} else {
    		return res.getKeys();
    	}
    }

    /**
     * Returns keys in file order, read straight from the locale-specific file on disk. If the file
     * cannot be read, the list stays empty and the file is tried again on the next call.
     */
    public Enumeration getKeysByOrderInFile() {
        //only do the following if currently empty
        if ((res != null) && (sortedKeyList.isEmpty())) {
            //get the file to read from
            StringBuffer fileName = new StringBuffer(propertyFilename);
            // res.getLocale() is the locale of the bundle that was actually found, which can
            // differ from the requested one after fallback. A root bundle gives an empty locale,
            // which names the base file with no "_" suffix.
            String localeSuffix = String.valueOf(res.getLocale());  //includes country if present
            if (localeSuffix.length() > 0) {
                fileName.append("_");
                fileName.append(localeSuffix);
            }
            fileName.append(".properties");

            // The default uses Windows separators. It can be replaced by the languageresources.dir
            // property.
            String classesFolder = "webroot\\WEB-INF\\classes\\";

            File resFile;
            if (loader==null) {
            	classesFolder = CJProduct.getProperties().getProperty("languageresources.dir",classesFolder);
            	File base = CJProduct.getBaseDir();
            	resFile = new File(base,classesFolder+fileName.toString());
            } else {
            	resFile = new File(loader.getResourceDirectory(), fileName.toString());
            }
            //open file and only return in order sorted list of keys found
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(resFile));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Only "key=value" lines are taken. Keys are not trimmed, and lines using ':'
                    // or whitespace as the separator, or continuation lines, are not parsed the
                    // way Properties would parse them.
                    if ((line.length() > 0) && (line.charAt(0) != '#')) {
                        int index = line.indexOf('=');
                        if (index != -1) {
                            //build a vector of sorted keys
                            String key = line.substring(0,index);
                            sortedKeyList.add(key);
                        }
                    }
                }
            }
            catch (IOException ioex) {
                trace.error("Problem creating sorted key list",ioex);
            }
            finally {
                if (reader != null) {try {reader.close();} catch (IOException ioex) {}}
            }
        }
        return sortedKeyList.elements();
    }

    /**
     * Returns true if a property file was found, else returns false
     */
    public boolean hasBundle() {
    	return res != null;
    }
    
    private String generateKey() {
		Locale useLocale = currentLocale;
		
        //normalize en_UK to en_INT only for getting the old UK files
		if (currentLocale.equals(Locale.UK)) {
			useLocale = new Locale("en","INT");
		}
		
		if (loader != null && loader.getResourceDirectory() != null) {
			// Bundles from a loader with a resource directory are keyed by that directory, so the
			// same file name in two directories stays separate in the cache.
			return loader.getResourceDirectory() + File.separator + propertyFilename + "_" + useLocale.toString();
		} else {
			return propertyFilename + "_" +  useLocale.toString();
		}
    }
    
    /**
     * Clears the JDK's private "cacheList" field by reflection, then our own cache. If the
     * reflection fails, the error is logged and our cache is still cleared.
     */
    public static void clearAllBundles() {
    	try {
    		// clear the JDK's internal ResourceBundle cache through reflection
    		Field cacheListField = ResourceBundle.class.getDeclaredField("cacheList");
    		cacheListField.setAccessible(true);
    		Map cacheList = (Map) cacheListField.get(null);
    		cacheList.clear();
    	} 
    	catch(Throwable ex) {
    		trace.error("Error clearing all bundles from PropertyResource");
    	}
    	hash.clear();
    }
    
    /**
     *  this method removes an already loaded resourcebundle from
     *  the cache.
     */
    public static void clearBundle(String bundleName) {
    	// This is a prefix match on the cache key, so "Static" also removes "StaticText_*". Keys
    	// from loaders with a directory start with that directory, so a bare bundle name does not
    	// match them.
    	Enumeration keys = hash.keys();
    	String key = "";
    	while (keys.hasMoreElements()) {
    		key = (String)keys.nextElement();
    		if (key.startsWith(bundleName)) {
    			hash.remove(key);
    			trace.info("removing bundle - " + key + " from PropertyResource");
    		}
    	}
    }
    
    /**
     * Used when you need to create a property resource on the fly and you don't already have one
     * @param locale
     * @param key
     * @return the small text value, or html encoded key
     */
    public static String lookupSmallText(Locale locale, String key) {
    	// The bundle is cached, so only the first call for a locale touches the file system. A
    	// miss returns the key HTML-encoded by CJIO.html, not the "??key??" form.
    	PropertyResource pr = new PropertyResource(locale, SMALLTEXT);
    	
    	try {
        	return pr.res.getString(key);
    	} catch (MissingResourceException e) {
    		trace.error("The key:- "+ key + " was not found in the property file \"" + pr.generateKey() +"\"");
    	} catch (NullPointerException e) {
    		trace.error("The property file keyed to "+ pr.generateKey() + " is missing ");
    	}
    	
		return CJIO.html(key);
    }
    
}
