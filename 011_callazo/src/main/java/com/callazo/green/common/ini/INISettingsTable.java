package com.callazo.green.common.ini;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

//*****************************************************************************
//
//  Class INISettingsTable
//
//  Description:
//		This class encapsulates the logic to add and retreive entries
//from the table of INI settings.
//
//*****************************************************************************

public class INISettingsTable
{
	/**
	 * Maps the key "section=entry" to the value text. Its sort order is also the order save writes
	 * in.
	 */
	protected TreeMap SettingsMap = new TreeMap( new StringComparitor() );	//TreeMap containing INI settings. 
	/**
	 * Stays null until initialize. A save before that passes null to new File, which throws
	 * NullPointerException.
	 */
	protected String filePathAndName = null;
    
    
    //*****************************************************************************
	//
	//	Public member function initialize()
	//
	//	Description:
	//		This method loads the ini settings for this object from the file.
	//
	//*****************************************************************************    
    public void initialize( String iFilePathAndName )
    {   	
    	//Declare an instance of the INISerializer class.
        INISerializer serializer = new INISerializer();
        
        // Existing entries are not cleared first, so loading merges the file into what is already
        // held.
        filePathAndName = iFilePathAndName;
        
        //Load all the data from the file into the settings map.
        serializer.extract( filePathAndName, this );
    }
    
    public void save()
    {
    	//Declare an instance of the INISerializer class.
        INISerializer serializer = new INISerializer();
        
        //Save the data from the settings map to a disk.
        serializer.save( filePathAndName, this );
    }    
   
    
    //*****************************************************************************
	//
	//	Public member function set()
	//
	//	Description:
	//		Sets the settings data within the TreeMap.
	//
	//  Inputs:
	//    iSection: The section of the setting.
	//    iEntry: The entry of the setting.
	//    iValueAsString: The value to store.
	//
	//  Outputs:
	//    false if the section or entry is invalid, otherwise true.
	//
	//*****************************************************************************

	public boolean set( String iSection, String iEntry, String iValueAsString )
	{
		//Verify the parameters are valid.
		if ( isValidSectionAndEntry(iSection, iEntry) == false )
			return false;
		
		//Concatenate the section and entry into one key.
		String sectionAndEntry = combineSectionAndEntry( iSection, iEntry );
		
		//Add the key and object into the TreeMap.		
		SettingsMap.put( sectionAndEntry, iValueAsString );
		
		// A null value is stored as given, but get then treats the entry as missing and returns
		// the default.
		return true;

	}
	
	public boolean set( INISetting iSetting )
	{
		// Reads the fields directly, so a null field throws NullPointerException during
		// validation.
		return set( iSetting.section, iSetting.entry, iSetting.value );
	}


	//*****************************************************************************
	//
	//	Public member function get().
	//
	//	Description:
	//		Gets the setting data within the settings map.
	//
	//  Inputs:
	//    iSection: The section of the setting.
	//    iEntry: The entry of the setting.
	//    iDefaultValue: Returned if no value is stored.
	//
	//  Outputs:
	//    The stored value, the default value if none is stored, or null if
	//    the section or entry is invalid.
	//
	//*****************************************************************************


	public String get( String iSection, String iEntry, String iDefaultValue )
	{
		//Validate the input parameters.
		if ( isValidSectionAndEntry(iSection, iEntry) == false )
			return null;
		
		//Concatenate the section and entry into one key.
		String sectionAndEntry = combineSectionAndEntry( iSection, iEntry );
		
		//Get the value from the settings map.
		String value = (String) SettingsMap.get( sectionAndEntry );
		
		//If no value existed in the map.
		if ( value == null )
			//Use the default value.
			return iDefaultValue;
			
		// An empty stored string is returned as is, not replaced by the default.
		return value; 
	}
	
	/**
	 * The setting's current value is the default. It is overwritten with the result, which is null
	 * for invalid names.
	 */
	public String get( INISetting io_Setting )
	{		
		io_Setting.setValue( get( io_Setting.getSection(), io_Setting.getEntry(), io_Setting.getValue() ) );
			
		//Place only the value into the input/output parameter.
		return io_Setting.getValue(); 
	}

	
	//*****************************************************************************
	//
	//	Protected member function combineSectionAndEntry()
	//
	//	Description:
	//		This method is used to combine the section name and the entry name
	// to create a single string that will be used as the key to the settings
	// map.
	//
	//  Inputs:
	//    iSection: The INI section name that is placed in [] braces.
	//    iEntry: The name of the entry for the value.
	//
	//  Outputs:
	//    The combined "section=entry" key.
	//
	//*****************************************************************************

	protected String combineSectionAndEntry(String iSection, 
												String iEntry)
	{
		//Combine the section, equal, and entry, into a single string.
		String sectionAndEntry = new String(iSection + '=' + iEntry);
		// Section "General" and entry "Width" give "General=Width". Because '=' is banned in both
		// names, the first '=' always marks the split.
		return sectionAndEntry; 
		
	}
	
	/**
	 * Splits at the first '=', so "General=Width" gives section "General" and entry "Width".
	 */
	protected INISetting extractSectionAndEntry(String iSectionAndEntry)
	{
		INISetting setting = new INISetting();

		//Find the '=' sign that separates the section from the entry.
		int positionOfDelimeter = iSectionAndEntry.indexOf('=');
		
		//If the delimiter could not be found.
		if(positionOfDelimeter == -1)
			//Return an empty INISetting object.
			return setting;

        //Extract the section and entry from the concatenated String.
        setting.section = iSectionAndEntry.substring(0, positionOfDelimeter);
        setting.entry = iSectionAndEntry.substring(positionOfDelimeter + 1);	
        
        return setting;
	}
	
	//**********************************************************************
	//
	//	Public  member function isValidSectionAndEntry()
	//
	//	Description:
	//		This method is used to insure that a section and an entry have
	// valid charracters in them.
	//
	//**********************************************************************

	public boolean isValidSectionAndEntry( String iSection, String iEntry )
	{
		// A null name throws NullPointerException inside isValidSectionOrEntry.
		if ( isValidSectionOrEntry( iSection ) == false )
			return false;
		
		if ( isValidSectionOrEntry( iEntry ) == false )
			return false;
		
		return true;
		
	}

	//**********************************************************************
	//
	//	Private  member function isValidSectionOrEntry()
	//
	//	Description:
	//		This method is used to determine if a section or an entry have
	// valid charracters in them.
	//
	//**********************************************************************

	private boolean isValidSectionOrEntry( String iSectionOrEntry )
	{
		//Entries, and settings may not have the '=' or '[' or ']' 
		//characters in them.
		if ( iSectionOrEntry.indexOf('=') != -1 )
			return false;
			
		if ( iSectionOrEntry.indexOf('[') != -1 )
			return false;
			
		if ( iSectionOrEntry.indexOf(']') != -1 )
			return false;
		
		//All other strings are valid for INI settings.
		return true;
	}

	//*****************************************************************************
	//
	//	Public member function delete().
	//
	//	Description:
	//		Delete a specific section and entry from the in memory TreeMap.
	//
	//  Inputs:
	//    iSection: The section of the setting to delete.
	//    iEntry: The entry of the setting to delete.
	//
	//*****************************************************************************

	public void delete(String iSection, String iEntry)
	{
		//Validate the parameters.
		if ( isValidSectionAndEntry( iSection, iEntry ) == false )
			return;
			
		//Obtain the key to the settings map.
		String sectionAndEntry = combineSectionAndEntry( iSection, iEntry );
		
		//Remove the setting from memory.
        SettingsMap.remove( sectionAndEntry );
	}


	//*****************************************************************************
	//
	//	Public member function delete().
	//
	//	Description:
	//		Delete a complete section from the settings map.
	//
	//  Inputs:
	//    iSection: The name of the section to delete.
	//
	//*****************************************************************************

	public void delete(String iSection )
	{
		// Matching keys are collected first and removed afterwards. Removing while iterating the
		// key set would throw ConcurrentModificationException.
		if ( isValidSectionOrEntry( iSection ) == false )
			return;

		//Obtain a list of all of the entries with the same section.
		List entriesToDeleteList = getAllSectionEntries( iSection );

		Iterator entriesToDeleteIterator = entriesToDeleteList.iterator();
		INISetting entryToDelete;

		//For all the entries that have the same section.
		while ( entriesToDeleteIterator.hasNext() )
		{
			entryToDelete = (INISetting) entriesToDeleteIterator.next();

			//Obtain the key to the settings map.
			String sectionAndEntry = combineSectionAndEntry( entryToDelete.getSection(), entryToDelete.getEntry() );

			//Remove the setting from memory.
	        SettingsMap.remove( sectionAndEntry );
		}
	}

	
	//*****************************************************************************
	//
	//	Private member function getAllSectionEntries().
	//
	//	Description:
	//		Used to obtain a list of all of the entries that have the
  // same section as iSection.
	//
	//  Inputs:
	//    iSection: The name to match the section on.
	//
	//  Returns:
	//    EntryList:  A List containing all of the entries with the same section.
	//
	//*****************************************************************************

	private List getAllSectionEntries( String iSection )
	{
		// Scans every key, so the cost grows with the whole table, not the section size.
		List matchingEntryList = new Vector();

			//Loop through the entire settings map.
		    Iterator iterator = SettingsMap.keySet().iterator();
		    INISetting setting;
		    String sectionAndEntry;

		    while ( iterator.hasNext() )
		    {
		    		//Get the key.
		    		Object keyObj = iterator.next();

		    		sectionAndEntry = (String) keyObj;

		    		//Extract the section and entry values from the key.
		    		setting = extractSectionAndEntry( sectionAndEntry );

		    		//If the entry belongs to the same section.
		    		if ( setting.getSection().equals(iSection) )
		    		{
		    			//Add the entry into the list of entries.
		    			matchingEntryList.add( setting );
		    		}
		    }

			return matchingEntryList;
	}	
}
