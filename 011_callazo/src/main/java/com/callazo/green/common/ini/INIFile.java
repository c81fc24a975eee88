package com.callazo.green.common.ini;

//*****************************************************************************
//
//  Class INIFile
//
//  Description:
//		This class provides all of the public methods to read and write from
//INI files.
//
//*****************************************************************************

public class INIFile
{
	/**
	 * Set to "Settings.INI" by the constructor and replaced by load. save uses the path the table
	 * got from load, not this field.
	 */
	protected String filePathAndName = new String();				//Complete path and name of INI file.
	/**
	 * All reads and writes go to this in-memory table. Nothing reaches disk until save.
	 */
	INISettingsTable table = new INISettingsTable();	//Table for all of the INI file data.

	//*****************************************************************************
	//
	//	Public Constructor INIFile
	//
	//	Description:
	//		This constructor sets the default INI file name.
	//
	//*****************************************************************************

  public INIFile()
  {
  	super();
  	filePathAndName = "Settings.INI";
  }

	//*****************************************************************************
	//
	//	Public Member Function load()
	//
	//	Description:
	//		This method reads the complete INI file into memory,
  //    and prepares an internal version of the INI file.
	//
  //  Inputs:
  //    iFilePathAndName: The directory and file name.
  //
	//*****************************************************************************

  public void load(String iFilePathAndName)
  {
  	// Entries already in the table are kept and merged with the file, and values in the file
  	// replace equal keys. If the file cannot be opened, the table is left as it was.
  	filePathAndName = iFilePathAndName;
  	table.initialize( filePathAndName );
  }

	//*****************************************************************************
	//
	//	Public Member Function setString()
	//
	//	Description:
	//		This method is for setting String value to the in-memory version
  // of the INI file.  If true is returned, then the call worked.  True is
  // only returned if the parameters are valid.
	//
  //  Inputs:
  //    iSection: The name of the section to put the value in.
  //    iEntry: The name of the entry to put the value in.
  //    iValue: The String to be put into the entry.
  //
  //  Outputs:
  //    TF: True if call worked, and false if the parameters themselves are
  //        invalid.
  //
	//*****************************************************************************

  public boolean setString(String iSection, String iEntry, String iValue)
  {
  	// Returns false and stores nothing when the section or entry contains '=', '[' or ']'. A null
  	// section or entry throws NullPointerException.
  	return table.set( iSection, iEntry, iValue );
  }
  
	//*****************************************************************************
	//
	//	Public Member Function getString()
	//
	//	Description:
	//		This method is for getting String value from the in-memory version
  // of the INI file.
	//
  //  Inputs:
  //    iSection: The name of the section to get the value from.
  //    iEntry: The name of the entry to get the value from.
  //    iDefaultValue: The default value returned only if the section and entry
  //                   do not exist.
  //
  //  Outputs:
  //    value: The value or the default if no value is found in the file.
  //
	//*****************************************************************************

  public String getString(String iSection, String iEntry, String iDefaultValue)
  {
	  // Returns null, not the default, when the section or entry name is invalid.
	  return table.get( iSection, iEntry, iDefaultValue );
  }

	//*****************************************************************************
	//
	//	Public Member Function setInt()
	//
	//	Description:
	//		This method is for setting Int value to the in-memory version
  // of the INI file.  If true is returned, then the call worked.  True is
  // only returned if the parameters are valid.
	//
  //  Inputs:
  //    iSection: The name of the section to put the value in.
  //    iEntry: The name of the entry to put the value in.
  //    iValue: The int to be put into the file.
  //
  //  Outputs:
  //    TF: True if call worked, and false if the parameters themselves are
  //        invalid.
  //
	//*****************************************************************************

  public boolean setInt(String iSection, String iEntry, int iValue)
  {
  	return setString( iSection, iEntry, Integer.toString( iValue ) );
  }

	//*****************************************************************************
	//
	//	Public Member Function getInt()
	//
	//	Description:
	//		This method is for getting Int value from the in-memory version
  // of the INI file.
	//
  //  Inputs:
  //    iSection: The name of the section to get the value from.
  //    iEntry: The name of the entry to get the value from.
  //    iDefaultValue: The default value returned only if the section and entry
  //                   do not exist.
  //
  //  Outputs:
  //    value: The value or the default if no value is found in the file.
  //
	//*****************************************************************************

	public int getInt(String iSection, String iEntry, int iDefaultValue)
	{
    String value = null;
	  value = getString(iSection, iEntry, Integer.toString( iDefaultValue ));
	  // Stored text that is not a whole number, for example "12.5", throws NumberFormatException.
	  // So does an invalid name, because the lookup then yields null.
	  return (Integer.valueOf(value)).intValue();
	}  

	//*****************************************************************************
	//
	//	Public Member Function setBoolean()
	//
	//	Description:
	//		This method is for setting Boolean value to the in-memory version
  // of the INI file.  If true is returned, then the call worked.  True is
  // only returned if the parameters are valid.
	//
  //  Inputs:
  //    iSection: The name of the section to put the value in.
  //    iEntry: The name of the entry to put the value in.
  //    iValue: The boolean to be put into the file.
  //
  //  Outputs:
  //    TF: True if call worked, and false if the parameters themselves are
  //        invalid.
  //
	//*****************************************************************************

	public boolean setBoolean(String iSection, String iEntry, boolean iValue)
	{
    // Stored as "true" or "false".
    Boolean boolDefaultValue = new Boolean(iValue);
    return setString( iSection, iEntry, boolDefaultValue.toString() );
	}
  
	//*****************************************************************************
	//
	//	Public Member Function getBoolean()
	//
	//	Description:
	//		This method is for getting Boolean value from the in-memory version
  // of the INI file.
	//
  //  Inputs:
  //    iSection: The name of the section to get the value from.
  //    iEntry: The name of the entry to get the value from.
  //    iDefaultValue: The default value returned only if the section and entry
  //                   do not exist.
  //
  //  Outputs:
  //    value: The value or the default if no value is found in the file.
  //
	//*****************************************************************************

	public boolean getBoolean(String iSection, String iEntry, boolean iDefaultValue)
	{
    String value = null;
    Boolean boolValue = new Boolean(iDefaultValue);
	  String booleanString = boolValue.toString();
	  
	  value = getString(iSection, iEntry, booleanString);
	  
	  // Only "true" in any letter case reads as true, so "yes" or "1" read as false. An invalid
	  // name makes value null and throws NullPointerException here.
	  if (value.compareToIgnoreCase("true") == 0)
	   	return true;
	  else 
	  	return false;
	}    

	//*****************************************************************************
	//
	//	Public Member Function setFloat()
	//
	//	Description:
	//		This method is for setting Float value to the in-memory version
  // of the INI file.  If true is returned, then the call worked.  True is
  // only returned if the parameters are valid.
	//
  //  Inputs:
  //    iSection: The name of the section to put the value in.
  //    iEntry: The name of the entry to put the value in.
  //    iValue: The float to be put into the file.
  //
  //  Outputs:
  //    TF: True if call worked, and false if the parameters themselves are
  //        invalid.
  //
	//*****************************************************************************

	public boolean setFloat(String iSection, String iEntry, float iValue)
	{
    return setString( iSection, iEntry, Float.toString( iValue ) );	
	}
  
	//*****************************************************************************
	//
	//	Public Member Function getFloat()
	//
	//	Description:
	//		This method is for getting Float value from the in-memory version
  // of the INI file.
	//
  //  Inputs:
  //    iSection: The name of the section to get the value from.
  //    iEntry: The name of the entry to get the value from.
  //    iDefaultValue: The default value returned only if the section and entry
  //                   do not exist.
  //
  //  Outputs:
  //    value: The value or the default if no value is found in the file.
  //
	//*****************************************************************************

	public float getFloat(String iSection, String iEntry, float iDefaultValue)
	{
    String value = null;
	  
	  value = getString(iSection, iEntry, Float.toString( iDefaultValue ));
	  // Non-numeric text throws NumberFormatException. An invalid name gives null, and parseFloat
	  // then throws NullPointerException.
	  return (Float.parseFloat(value));
	}      
	
	/**
	 * Rewrites the whole file from the table. Sections come out in sorted order, and blank lines
	 * and comments from the original file are lost.
	 */
	public void save()
	{
     //Save the settings table to disk.
    table.save();
	}

  /**
   * A section name containing '=', '[' or ']' is silently ignored.
   */
  public void delete( String iSection )
  {
        table.delete( iSection );
  }

  /**
   * Does nothing if the name is invalid or the entry is absent.
   */
  public void delete(String iSection, String iEntry)
  {
  	table.delete( iSection, iEntry );
  }
}
