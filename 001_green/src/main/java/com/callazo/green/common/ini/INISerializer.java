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

/**
 * Filename : INISerializer.java
 * <P>
 * Creates INISerializer class which loads and saves a INISettingsTable object.
 * <P>
 */

public class INISerializer {

	/** Keeps track of the current section when parsing. */
	protected String currentSection = new String();

	/**
	 * Getter for currentSection.
	 * @return String containing the current section heading.
	 */
	protected String getCurrentSection(){
		return currentSection;
	}

	/**
	 * Setter for currentSection.
	 * @param section String containing the current section heading.
	 */
	protected void setCurrentSection( String section ){
		currentSection = section;
	}

	/**
	 * Extracts the information from file and stores it in the settingsTable.
	 * @param filePathAndName String containing the path and file for loading in to the INISettingsTable object.
	 * @param table INISettingsTable object for storing the extracted information in.
	 * @return void.
	 */
	public void extract( String filePathAndName, INISettingsTable table ) {
		// control if open file was successful
		BufferedReader reader = openFile( filePathAndName );
		// A missing file leaves the table untouched with no error; the reader is closed once
		// reading ends.
		if ( reader == null ) return;

		String singleLine;

		try{

			// read through file contents and extract 1 line of information
			while ( ( singleLine = reader.readLine() )  != null ){
				singleLine = singleLine.trim();
				// Blank lines are skipped; a line that starts with '[' switches the section.
				if ( singleLine.length() <= 0 ) continue;
				// find the name of the section that is about to be parsed
				if ( singleLine.startsWith( "[" ) ) {
					parseSection( singleLine );
				} else {
					parseEntry( singleLine, table );
				}
			}	// end of while
		} catch (IOException e) {
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}  // end of extract


	/**
	 * Opens the file and creates a BufferedReader object to parse . If open was successful return a reference else null
	 * @param filePathAndName String containing the path and file name to open.
	 * @return BufferedReader object for parsing the file passed in.
	 */
	protected BufferedReader openFile( String filePathAndName ){
		// convert file path string into File object so it can be read
		File inFile = new File( filePathAndName );

		FileInputStream inputStream;
		// open file for reading
		try {
			inputStream = new FileInputStream( inFile );
		} catch ( FileNotFoundException e ) {
			return null;
		}

		return new BufferedReader( new InputStreamReader( inputStream ) );
	}  //end of openFile


	/**
	 * Checks the inFileContents for a section name and store it.
	 * @param sectionLine String containing the current line of data being scanned.
	 * @return void
	 */
	protected void parseSection( String sectionLine ){

		// strip the white space from section line
		sectionLine = sectionLine.trim();
		// strip the "["
		sectionLine = sectionLine.substring( 1 );
		// strip the "]"
		int positionOfClosingBracket = sectionLine.indexOf( ']' );
		if ( positionOfClosingBracket != -1 ) {
			sectionLine = sectionLine.substring( 0, positionOfClosingBracket );
		}
		// store this as the current section name
		setCurrentSection( sectionLine );

	}  // end of parseSection


	/**
	 * Parses the entryValue line and stores the information into the tree Map as an INISetting class object.
	 * @param entryValueLine String containing the current line of data being scanned.
	 * @param table INISettingsTable object for storing the extracted information in.
	 * @return void.
	 */
	protected void parseEntry( String entryValueLine, INISettingsTable table ){

		//if section is not set
		if ( "".equals( getCurrentSection() ) ) {
			return;
		}

		StringBuffer entryBuffer = new StringBuffer();
		StringBuffer valueBuffer = new  StringBuffer( entryValueLine );
		// insert entry before '=' into entryBuffer
		separateByDelimeter( '=', entryBuffer, valueBuffer );

		// insert entry key {section::entry} and value into table
		table.set( getCurrentSection(), entryBuffer.toString().trim(), valueBuffer.toString().trim() );

	}  // end of parseEntry


	/**
	 * Separates the string by the delimeter and places the piece before the delimeter into the BeforeDelimeter StringBuffer and places the remaining contents into the entireString StringBuffer.
	 * @param delimeter indicator for parsing information contained in entireString
	 * @param BeforeDelimeter is StringBuffer for storing the string before the delimeter
	 * @param entireString contains the entireString awaiting to be separated by the delimeter
	 * @return void
	 */
	protected void separateByDelimeter(char delimeter, StringBuffer BeforeDelimeter, StringBuffer entireString ) {

		// convert StringBuffer into String containing the line of data awaiting separation
		String fileContents = new String(entireString);
		int indexOfNewLine = fileContents.indexOf( delimeter );		//locate position of delimeter
		if (  indexOfNewLine != -1 ) {
			BeforeDelimeter.append( fileContents.substring( 0 , indexOfNewLine ) );
			fileContents = fileContents.substring( indexOfNewLine + 1, fileContents.length() );
		} else {
			// no delimeter found, clear both buffers
			BeforeDelimeter.setLength( 0 );
			fileContents = "";
		}
		entireString.setLength( 0 );							//clear the elder contents from the string
		entireString.append( fileContents );					//prepare to process in the new fileContents

	}  // end of separateByDelimeter


	/**
	 * Iterates through the settingsTable and writes the data as a section heading and all its information. Repeats this process for all records in settingsTable.
	 * @param filePathAndName String containing the path and name of the file.
	 * @param table INISettingsTable object containing the settings information.
	 * @return void
	 */
	public void save( String filePathAndName, INISettingsTable table ) {

		// If the file cannot be created this is null and nothing is saved.
		PrintWriter outWriter = getPrintWriter( filePathAndName );
		if ( outWriter == null ) return;

		String sectionAndEntry = new String();
		String lastSection = new String();

		// need a map iterator so it can step through the tree map
		Set set = table.SettingsMap.entrySet();
		Iterator iterator = set.iterator();
		INISetting nextSetting;
		while ( iterator.hasNext() ) {
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			// extract the section and entry out of the tree map
			sectionAndEntry = (String) mapEntry.getKey();
			nextSetting = table.extractSectionAndEntry( sectionAndEntry );
			// extract the value out of the tree map
			nextSetting.value = (String) mapEntry.getValue();

			//write a section heading if section is not repeated
			if ( !lastSection.equals( nextSetting.section ) ){
				lastSection = nextSetting.section;
				// Each header is preceded by a CRLF blank line, and that includes the first one at
				// the top of the file.
				outWriter.println( "\r\n[" + nextSetting.section + "]" );  //New section to the file
			}

			outWriter.println( nextSetting.entry + "=" + nextSetting.value );  //write the entry value pair to the file

		}	//end of while

		outWriter.flush();
		outWriter.close();

	}  // end of save


	/**
	 * Returns a PrinterWriter object for writing to the file represented by filePathAndName.
	 * @param filePathAndName String containing the path and name of the file.
	 * @return PrintWriter object for writing data to a file.
	 */
	protected PrintWriter getPrintWriter( String filePathAndName ){

		// convert file path string into File object so it can be written
		File outFile = new File( filePathAndName );
		PrintWriter outWriter = null;

		// creates a PrinterWriter for writing to the file passed in as filePathAndname
		try{
			FileOutputStream outStream = new FileOutputStream( outFile );
			outWriter = new PrintWriter( outStream );			//set the printWriter to a file
		} catch(  IOException e ){
		}

		return outWriter;
	} // end of getPrintWriter

}  // end of INISerializer
