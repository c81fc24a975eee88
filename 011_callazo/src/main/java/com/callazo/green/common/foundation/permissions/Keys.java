package com.callazo.green.common.foundation.permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class keeps track of all the keys loaded from the keys directory.
 */
public class Keys
{

    /**
     * Shared static state with no synchronization; load clears and refills it in place.
     */
    private static ArrayList<Key> keys = new ArrayList<Key>();
    
    /**
     * Static initializer for keys.
     * Loads the keys from the default keys directory.
     */
    static
    {
        // Runs the first time the class is used and reads FoundationConstants.keysDir; a null
        // directory makes class initialization fail.
        load();
    }
    
    /**
     * This is the current list of keys for this product. Any keys
     * that have an expired state do not get returned. This list may
     * be modified by the caller.
     *
     * @return	returns all the valid keys for this product. If there
     *          are no keys then and empty list is returned.
     */
    public static List<Key> getKeys()
    {
		// get a copy of the list of keys
    	List<Key> copyOfKeys = new ArrayList<Key>(keys);
		// go through this copyOfKyes, and remove any expired keys.
		// this walks the copy of the keys list and removes an keys
		// that have an expired property set.
		Iterator<Key> iter = copyOfKeys.iterator();
		while (iter.hasNext())
		{
			Key key = iter.next();
			// Checking expiry can also save a newly expired key to disk, so this getter has side
			// effects.
			if (Key.hasExpired(key))
				iter.remove();
		}
		return copyOfKeys;
    }

    /**
     * The list of expired keys. This is
     * a copy of the list passing only those
     * keys that have expired.
     */
    public static List<Key> getExpiredKeys()
    {
        // get a copy of the list of keys
        List<Key> copyOfKeys = new ArrayList<Key>(keys);
        // go through this copyOfKyes, and remove any keys that have not expired.
        Iterator<Key> iter = copyOfKeys.iterator();
        while (iter.hasNext())
        {
            Key key = iter.next();
            if (!Key.hasExpired(key))
                iter.remove();
        }
        return copyOfKeys;
    }
    
    /**
     * Reloads all the keys in the keyDirectory.
     * 
     * @param keysDir Directory from which to load keys.
     */
	public static void reload(File keysDir)
	{
		load(keysDir);
	}
	
    /**
     * Reloads all the keys from the given key files.
     * 
     * @param keys Array of keys to be loaded.
     */
	public static void reload(File [] keys)
	{
		load(keys);
	}

	/**
	 * Reloads all the keys from the default keys directory.
	 */
	public static void reload()
	{
		load();
	}
	
	/*
	 * Loads all the keys from the default keys directory.
	 */
	static void load()
	{
		load(FoundationConstants.keysDir);
	}

	/*
	 * Loads all the keys from the specified directory.
	 * 
	 * @param keysDir Directory from which to load keys.
	 */
	static void load(File keysDir)
	{
		// listFiles returns null if the path is not a readable directory, and load(File[]) handles
		// that as no keys.
		File[] keyFiles = keysDir.listFiles(FoundationConstants.keyFileFilter);
		load(keyFiles);
	}

	/*
	 * Load all key files in the keyFiles array.
	 * 
	 * @param keyFiles Array of filenames of key files to be loaded
	 */
	static void load(File[] keyFiles)
	{
		// Clears first, so a failed or empty load leaves no keys at all.
		keys.clear();
		
		// Load all remaining valid keys and process them.
		if (keyFiles != null)
		{
			for (File keyFile : keyFiles)
			{
				try
				{
					// A file that fails to open is printed and skipped, and the rest still load.
					Key key = Manager.openKey(keyFile);
					keys.add(key);
					
					// Marks and saves any keys that have newly expired
					getKeys();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
