package com.callazo.green.common.ini;

//*****************************************************************************
//
//  Class INISetting
//
//  Description:
//		Class encapsulating a single INI setting.  I.e. all of the parts of a
//    INI line.
//
//*****************************************************************************

public class INISetting
{
	/**
	 * These default to empty strings, not null. extractSectionAndEntry returns them unchanged when
	 * the key has no '='. INISerializer and INISettingsTable read and write these fields directly.
	 */
	protected String section = new String();		//The section (i.e. inside the
												//[] brackets) that the setting is in.
	protected String entry = new String();		//The entry (i.e. to the left of
												//the = sign) that designates the setting.

	protected String value = new String();		//The value (i.e. to the right of
												//the = sign) is the data for the setting.


	//*****************************************************************************
	//
	//	Public member function setSection().
	//
	//	Description:
	//		Sets the section (name inside [] brackets) of the INI setting.
	//
	//*****************************************************************************

  public void setSection( String iSection )
  {
      // Accepts null. A null section or entry later makes the table's name check throw
      // NullPointerException.
      section = iSection;
  }

	//*****************************************************************************
	//
	//	Public member function getSection().
	//
	//	Description:
	//		Gets the section (name inside [] brackets) of the INI setting.
	//
	//*****************************************************************************

  public String getSection()
  {
      return section;
  }

	//*****************************************************************************
	//
	//	Public member function setEntry().
	//
	//	Description:
	//		Sets the entry field of the setting.  This is the name of the setting,
	//like the command name.
	//
	//*****************************************************************************

  public void setEntry( String iEntry )
  {
      entry = iEntry;
  }


	//*****************************************************************************
	//
	//	Public member function getEntry().
	//
	//	Description:
	//		Gets the entry field of the setting.  This is the name of the setting,
	//like the command name.
	//
	//*****************************************************************************

  public String getEntry()
  {
      return entry;
  }


	//*****************************************************************************
	//
	//	Public member function setValue().
	//
	//	Description:
	//		Sets the value field from the INI file.  This is the data from
	//from the INI file.
	//
	//*****************************************************************************

  public void setValue( String iValue )
  {
      value = iValue;
  }


	//*****************************************************************************
	//
	//	Public member function getValue().
	//
	//	Description:
	//		Gets the value field from the INI file.  This is the data from
	//from the INI file.
	//
	//*****************************************************************************

  public String getValue()
  {
      return value;
  }


	//*****************************************************************************
	//
	//	Public member function toString().
	//
	//	Description:
	//		Public member function for testing purposes that returns the section,
	// entry, and value as text.
	//
	//*****************************************************************************

    public String toString()
    {
    	// Section "a", entry "b" and value "c" give "Section = a Entry = bValue = c" followed by a
    	// newline.
    	return ( "Section = " + section +
    			" Entry = " + entry +
					 "Value = " + value + '\n' );
    }
}
