package com.callazo.green.common.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//*****************************************************************************
//
//  Class INISerializer
//
//  Description:
//		This class is responsible for writing and reading the INI settings
//to a disk.
//
//*****************************************************************************

public class INISerializer
{
    /**
     * Stays empty until the first "[...]" line, and entries read while it is empty are dropped.
     */
    protected String currentSection = new String();  //the current [] section that is being read from disk.

    //*****************************************************************************
    //
    //	Protected member function getCurrentSection
    //
    //	Description:
    //		This method is used to read the currently selected section name.
    //
    //  Outputs:
    //    section: The name of the current section.  If no section is current, a
    //             an empty string is returned.
    //*****************************************************************************

    protected String getCurrentSection()
        {
        return currentSection;
        }


    //*****************************************************************************
    //
    //	Protected member function setCurrentSection
    //
    //	Description:
    //		This method is used to set the current section name.
    //
    //  Inputs:
    //    iSection: The name of the section to select.
    //*****************************************************************************

    protected void setCurrentSection(String iSection)
        {
        currentSection = iSection;
        }


    //*****************************************************************************
    //
    //	Public member function extract()
    //
    //	Description:
    //		This method is the public entry point for extracting the file on
    //disk into a settings table.
    //
    //  Inputs:
    //    iFileName: The name and complete path of the file to read from.
    //    outTable: The table that all of the settings are written to
    //
    //*****************************************************************************

    public void extract(String iFileName, INISettingsTable outTable)
        {
        BufferedReader inFileReader = null;

        //Open up the file.
    	inFileReader = openFile(iFileName);
        // A missing or unreadable file leaves the table exactly as it was.
        if ( inFileReader == null )
            //If the file could not be opened for reading, do not bother
            //trying to read from it.  Instead, return, and keep all of the
            //default values intact.
            return;

        
        //Read from the file.
        String singleLine;
        try
        {
	        while((singleLine = inFileReader.readLine()) != null)
	            {
	            // Trimming lets indented lines parse. Every other non-blank line is treated as an
	            // entry, including lines starting with ';'. A line without '=' stores an empty
	            // entry name with an empty value.
	            singleLine = singleLine.trim();
	
	            //If there is something on the line.
	            if(singleLine.length() > 0)
	                {
	                //If it is the name of a section.
	                if(singleLine.startsWith("["))
	                    parseSection(singleLine);
	
	                //Else if it is an entry.
	                else
	      	            parseEntry(singleLine, outTable);
	                }
	            }
        }
        catch (IOException e)
        {
        	//Stop reading and keep whatever was read so far.
        }
        finally
        {
        	try
        	{
        		// inFileReader is non-null here because the null case returned before the try.
        		inFileReader.close();
        	}
        	catch (IOException e)
        	{
        	}
        }
        
        }


    //*****************************************************************************
    //
    //	Protected member function openFile()
    //
    //	Description:
    //		This method is used to open the file for reading.
    //
    //  Inputs:
    //    iFileName: The name and complete path of the file to be open.
    //
    //  Outputs:
    //    Returns the BufferedReader, or null if there is an error opening
    //        the file
    //
    //*****************************************************************************

    protected BufferedReader openFile(String iFileName)
        {
        FileInputStream iniFile;
        File inFile = new File(iFileName);

        //Try to open the file.
        try
            {
            iniFile = new FileInputStream(inFile);
            }

        //Else, the file could not be opened for reading, so return null.
        catch(FileNotFoundException error)
            {
            return null;
            }
        // Bytes are decoded with the platform default charset.
        BufferedReader inFileReader = new BufferedReader(new InputStreamReader(iniFile));
        return inFileReader;
        }


    //*****************************************************************************
    //
    //	Protected member function parseSection()
    //
    //	Description:
    //		This method is used to parse the section string.  I.e. it strips off
    // the delimiting "[" and "]" tokens and sets the result in an internal member
    // variable.
    //
    //  Inputs:
    //    sectionLine: The string containing the section name that has "[" ]"
    //                 characters around it.
    //
    //*****************************************************************************

    protected void parseSection(String sectionLine)
        {
        //Strip the extra characters off the section name.
        sectionLine = sectionLine.trim();
        // Drops the leading '['.
        sectionLine = sectionLine.substring(1);

        //Find the delimeting "]".
        int positionOfClosingBracket = sectionLine.indexOf(']');

        // "[abc" with no ']' gives section "abc". "[a] x" gives "a", dropping the text after the
        // bracket. "[]" gives an empty section, so the entries after it are dropped.
        if(positionOfClosingBracket != -1)
            sectionLine = (sectionLine.substring(0, positionOfClosingBracket));

        //Set the new section name.
        setCurrentSection(sectionLine);
        }


    //*****************************************************************************
    //
    //	Protected member function parseEntry()
    //
    //	Description:
    //		This method is used to parse an "entry = value" pair.  It extracts
    // the entry and the value strings and puts them into the settings table.  The
    // method also strips away the excess whitespace around the entry and the
    // value.
    //
    //  Inputs:
    //    entryValueLine: The complete line with entry and value.
    //    outTable: The table that will contain the entry and value.
    //
    //*****************************************************************************

    protected void parseEntry(String entryValueLine, INISettingsTable outTable)
        {
        //If no section has been read, the entry has no section to go into.
        if("".equals(getCurrentSection()))
            //For now, just return and DO NOT save the entry.
            return;

        StringBuffer entryBuffer = new StringBuffer();
        // A repeated key in the same section keeps the last value read, because set replaces the
        // earlier one.
        StringBuffer valueBuffer = new StringBuffer(entryValueLine);

        //Get the entry.
        separateByDelimeter('=', entryBuffer, valueBuffer);

        //Set any type of data.
        outTable.set( getCurrentSection(), entryBuffer.toString().trim(),  valueBuffer.toString().trim() );
        }


    //*****************************************************************************
    //
    //	Protected member function separateByDelimeter()
    //
    //	Description:
    //		This method is used to get the substring that is formed by going from
    // the start of the string to the first occurance of the delimiter.
    //
    //  Inputs:
    //    delimeter: The character that delimits (disconects) the substring from
    // the rest of the string.
    //    BeforeDelimeter: Receives the substring formed between the beginning of
    // the string and the first occurance of the delimiter character.
    //    entireString: The string to split.  It is replaced by the remaining
    // characters after the delimiter.  If the delimiter is not found, both
    // buffers are left empty.
    //
    //*****************************************************************************

    protected void separateByDelimeter(char delimeter,
    		StringBuffer BeforeDelimeter,
    		StringBuffer entireString)
        {
        String fileContents = new String(entireString);

        //Get the location of the delimiter.
        int indexOfNewLine = fileContents.indexOf(delimeter);

        //If the delimiter was found.
        if(indexOfNewLine != -1)
            {
            //Read the entry name.
            BeforeDelimeter.append(fileContents.substring(0, indexOfNewLine));
            // Only the first '=' splits the line, so "a = b=c" gives entry "a " and value " b=c"
            // before trimming.
            fileContents = fileContents.substring(indexOfNewLine + 1, fileContents.length());
            }

        //Else, there must be no value.
        else
        	{
            //Clear the entry name.
        	BeforeDelimeter.setLength( 0 );
            fileContents = "";
            }


        // The caller's buffer is changed in place, so it now holds only the value part.
        entireString.setLength( 0 );
        entireString.append( fileContents );
        }


    //*****************************************************************************
    //
    //	Public member function save()
    //
    //	Description:
    //		This method is used to save the INI settings table to a file.
    //
    //  Inputs:
    //    iFileName: The file name and complete directory of where the file should
    //               be saved.
    //    iSettingsTable: The table with all of the string settings.
    //
    //	Notes:
    //    Blank lines and comments are not preserved.
    //
    //*****************************************************************************

	public void save(String iFileName, INISettingsTable iSettingsTable)
        {
        // Opening truncates the file. If it cannot be opened, nothing is written and no error is
        // reported.
        PrintWriter outWriter = getPrintWriter(iFileName);
        if ( outWriter == null )
            return;

        String sectionAndEntry = new String();
        // Starts empty, so the first section gets a header. Entries whose section is the empty
        // string get no header at all.
        String lastSection = new String();

        //Obtain a Set view of the mappings contained in the settings map.
        Set set = iSettingsTable.SettingsMap.entrySet();

        //Obtain an Iterator for the Set.
        Iterator iterator = set.iterator();
        INISetting setting;

        //Read through the entire settings map.
        while(iterator.hasNext())
            {
            // Keys sort as "section=entry", and all keys of one section share the prefix
            // "section=". They are therefore adjacent, and each header is written once.
            Map.Entry mapEntry = (Map.Entry) iterator.next();

            //Get the encoded section and entry key.
           	sectionAndEntry = (String) mapEntry.getKey();

           	//Extract the section and entry names from the key.
           	setting = iSettingsTable.extractSectionAndEntry(sectionAndEntry);

            //Get the value of the chunk of data.
            setting.value = (String) mapEntry.getValue();

            //If we are reading from a new section of the file.
            if( !lastSection.equals( setting.section ) )
                {
                //Remember the new section name.
                lastSection = setting.section;

                //Write the new section name.
                outWriter.println("\r\n[" + setting.section + "]");
                }

            //Write the entry and value.
            if( setting.value != null)
                outWriter.println(setting.entry + "=" + setting.value);

            }

        //Flush the writer.
        outWriter.flush();

        //Close the output print writer.
        outWriter.close();
        }


    //**********************************************************************
    //
    //	Protected member function getPrintWriter()
    //
    //	Description:
    //		This method is used to get a PrintWriter for writing to a file.
    // Returns null if the file cannot be opened.
    //
    //**********************************************************************

    protected PrintWriter getPrintWriter(String iFileName)
        {
        File outFile = new File(iFileName);
        PrintWriter outWriter = null;

        //Try to open the file for writing.
        try
            {
            // FileNotFoundException is an IOException, so a missing directory or read-only file
            // ends in null.
            FileOutputStream outStream = new FileOutputStream(outFile);
            // PrintWriter does not throw on write errors. Failures after this point show only
            // through checkError.
            outWriter = new PrintWriter (outStream);
            return outWriter;
            }

        catch(IOException error)
            {
            return null;
            }

        }
}
