/*
 * Static helpers for turning labels into reference names, display names, resource keys and file
 * names, escaping and decoding numeric character entities, abbreviating text, and reading and
 * writing whole files and streams. The only state is the public static CURRENT_FILE field; each
 * method works only from its arguments and the file system. Reference names come from the private
 * convert pipeline, and the database form runs it twice with a display-name pass in between.
 * Stream copying goes through bufferedRead, which never closes either stream, so each caller
 * closes what it opened.
 */
package com.callazo.salamander.api.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class StringUtility
{

	public static String CURRENT_FILE = "(untitled)";


	/**
	 * Hard cut that keeps maxWidth - 3 characters plus "...", so a long result is exactly maxWidth
	 * long; maxWidth must be at least 3 when the string is longer, or substring throws.
	 */
	public static String abbreviate(String string, int maxWidth)
	{
		return (string.length() > maxWidth) ? string.substring(0, maxWidth - 3) + "..." : string;
	}


	/**
	 * Cuts at a word boundary instead of mid-word. If the kept window holds no space, the string
	 * comes back unchanged.
	 */
	public static String abbreviate(String string, int maxWidth, boolean leftToRight)
	{
		String abbreviated = string;
		if (string.length() > maxWidth) {
			// Keeps the tail. Example: "the quick brown fox", width 10: the last 10 characters are
			// " brown fox", the first space is at 0, so the result is "... brown fox", which can
			// be longer than maxWidth.
			if (!leftToRight) {
				String newString = string.substring(string.length() - maxWidth);
				int space = newString.indexOf(" ");
				if (space > -1)
					abbreviated = "..." + newString.substring(space);
			} else {
				String newString = string.substring(0, maxWidth - 3);
				int space = newString.lastIndexOf(" ");
				if (space > -1)
					abbreviated = newString.substring(0, space) + "...";
			}
		}
		return abbreviated;
	}


	/**
	 * splitIndex must lie between 0 and the length. The left part keeps its tail and the right
	 * part keeps its head, so the text around the split point stays visible.
	 */
	public static String abbreviateAsSubstring(String string, int splitIndex, int maxWidth)
	{
		String leftPart = string.substring(0, splitIndex);
		String rightPart = string.substring(splitIndex, string.length());
		// Each half gets half the width, rounded down; for width 21 each side is abbreviated to
		// 10.
		int totalWidth = maxWidth / 2;
		String abbreviatedLeft = abbreviate(leftPart, totalWidth, false);
		String abbreviatedRight = abbreviate(rightPart, totalWidth, true);
		return abbreviatedLeft + abbreviatedRight;
	}


	/**
	 * Returns the first index where the strings differ. Examples: "abc" vs "abd" gives 2, "ab" vs
	 * "abcd" gives 2. A null on either side also gives -1, the same as equal strings.
	 */
	public static int compareStrings(String string1, String string2)
	{
		int index = -1;

		if (string1 != null && string2 != null) {
			boolean differenceFound = false;
			for (int pos = 0; !differenceFound && pos < string1.length(); pos++) {
				try {
					char c1 = string1.charAt(pos);
					char c2 = string2.charAt(pos);
					if (c1 != c2) {
						differenceFound = true;
						index = pos;
					}
				} catch (Exception e) {
					differenceFound = true;
					// The only exception here comes when string2 is shorter, and it reports the
					// end of string2. Example: "abcd" against "ab" gives 2. If string1 is the
					// shorter prefix, the end of string1 is reported after the loop.
					index = pos;
				}
			}
			// Reached when string1 is a prefix of string2; equal strings leave index at -1.
			if (!differenceFound && string1.length() < string2.length())
				index = string1.length();
		}

		return index; // returns -1 if the strings match, else index of difference
	}


	/**
	 * Pads with one "&nbsp;" per missing character so labels of different lengths line up.
	 * Example: "ab" with length 5 gives "ab&nbsp;&nbsp;&nbsp;".
	 */
	public static String fixedLengthHTMLLabel(String string, int length)
	{
		String label = abbreviate(string, length);
		for (int i = label.length(); i < length; i++)
			label += "&nbsp;";
		return label;
	}


    /**
     * Any failure, such as a null argument, yields null rather than an exception.
     */
    public static String convertReferenceNameToDisplayName(String stringToConvert)
    {
        String displayName = null;

        try {

        	//
            // convert references names to display names:  transactive_meter to Transactive Meter
            //
            displayName = stringToConvert.trim();
            displayName = displayName.replaceAll("_", " ");

            // Splitting on spaces collapses runs of spaces or underscores, so "a__b" becomes "A
            // B".
            StringTokenizer tokenizer = new StringTokenizer(displayName, " ");

            displayName = "";
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                token = token.substring(0, 1).toUpperCase() + token.substring(1, token.length());
                displayName += token + " ";
            }

            // drop everything from the first '$' onward
            if(displayName.indexOf('$') > 0)
            {
            	// The test is > 0, so a '$' at index 0 cuts nothing. Example:
            	// "transactive_meter$2" becomes "Transactive Meter$2 " and is cut to "Transactive
            	// Meter".
            	displayName = displayName.substring(0,displayName.indexOf('$'));
            }
            displayName = displayName.trim();

        } catch (Exception e) {
           displayName = null;
        }

        return displayName;
    }



    public static String convertStringValueToValidReferenceName(String stringToConvert)
    {
    	return convert(stringToConvert);
    }

    /**
     * The round trip collapses runs of underscores and drops leading and trailing ones. Example:
     * "Hello World!" converts to "hello_world_", displays as "Hello World" and converts again to
     * "hello_world". A null stays null through all three steps.
     */
    public static String convertStringValueToValidReferenceNameForDb(String stringToConvert)
    {
    	// round-trip through the display name form before converting again
    	String initial = convertReferenceNameToDisplayName(convert(stringToConvert));
        return convert(initial);
    }

    /**
     * lastIndexOf('.') > 0 means a name starting with its only dot, such as ".cfg", keeps it.
     * "Site Plan.v2.xml" becomes "Site Plan.v2" and then "site_plan_v2".
     */
    public static String dbReference( String parameter)
    {
    	// strip any file extension
    	int dotIndex = parameter.lastIndexOf('.');
    	if ( dotIndex > 0 )
    		parameter = parameter.substring(0,dotIndex);

    	//
    	// return a reference name for the db
    	//
    	return StringUtility.convertStringValueToValidReferenceNameForDb(parameter);
    }

    /**
     * Trace for "2 Transactive Meter!": lowercased and trimmed, "!" becomes "_", the leading "2"
     * is removed, the trim drops the exposed space, and the remaining space becomes "_", giving
     * "transactive_meter_". Null input returns null.
     */
    private static String convert(String stringToConvert)
    {
        String refValue = null;

        try {
            //
            // convert input to a valid reference name:  Transactive Meter to transactive_meter
            //
            refValue = stringToConvert.toLowerCase();

            refValue = refValue.trim();

            // convert punctuation to _
            refValue = refValue.replaceAll("\\p{Punct}", "_");


            // remove leading digits
            refValue = refValue.replaceFirst("\\d*+", "");
            // The second trim is needed because removing leading digits can expose a space, as in
            // "2 x".
            refValue = refValue.trim();

            //convert - and white space to _
            refValue = refValue.replaceAll("-", "_");
            refValue = refValue.replaceAll("\\s","_");

        } catch (Exception e) {
           refValue = null;
        }

        return refValue;
    }


	/**
	 * Example: "Total (kWh)" becomes "total_(kwh)" and then "total_kwh". Underscores count as word
	 * characters, so they survive the \W pass.
	 */
	public static String convertStringToResourceKey(String string)
	{
		String resourceKey = null;
		if (string != null) {

			// convert string to valid key:  replace spaces with underscores
			// and strip out all non-word characters
			resourceKey = string.toLowerCase().trim();
			resourceKey = resourceKey.replaceAll("\\s", "_");
			resourceKey = resourceKey.replaceAll("\\W", "");
		}
		return resourceKey;
	}


	/**
	 * Returns everything before the first digit, wherever it is: "abc12def" gives "abc", and
	 * "12abc" gives "".
	 */
	public static String stripTrailingDigits(String string)
	{
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			if (!Character.isDigit(string.charAt(i)))
				value.append(string.charAt(i));
			else
				break;
		}
		return value.toString();
	}


	public static String getDirectoryPathFromFile(File file)
		throws IOException
	{
		String path = file.getCanonicalPath();
		return getDirectoryPathFromFullPath(path);
	}


	/**
	 * The path must contain File.separatorChar, or lastIndexOf returns -1 and substring throws.
	 */
	public static String getDirectoryPathFromFullPath(String path)
	{
		return path.substring(0, path.lastIndexOf(File.separatorChar));
	}


	/**
	 * Returns the last path segment; a path with no separator comes back whole.
	 */
	public static String getDirectoryNameFromPath(String path)
	{
		return path.substring(path.lastIndexOf(File.separatorChar)+1, path.length());
	}


	public static String getFileNameFromPath(String path)    {
		return getDirectoryNameFromPath(path);
	}


	public static String getFileNameWithoutExtension(String path)    {
		String filename = new File(path).getName();
		String prefix = filename;

		int index = filename.lastIndexOf('.');
		// With or without a dot in the name, only the bare file name is returned.
		if (index > -1)
			prefix = filename.substring(0, index);

		return prefix;
	}


    /**
     * The result includes the dot and is taken from the last one: "a.tar.gz" gives ".gz". A name
     * without a dot makes substring throw.
     */
    public static String getFileExtensionFromName(String fileName)
    {
    	return fileName.substring(fileName.lastIndexOf('.'));
    }


	/**
	 * A null value matches none of the words and gives false.
	 */
	public static boolean stringToBoolean(String value)
	{
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)  || "1".equalsIgnoreCase(value);
	}


	public static boolean checkboxToBoolean(String value)
	{
		boolean bool = false;
		if ("on".equalsIgnoreCase(value))
			bool = true;

		return bool;
	}


	/**
	 * An unparsable or null string gives -1, which callers cannot tell apart from a real "-1".
	 */
	public static int stringToInt(String string)
	{
		int number;
		try {
			number = (new Integer(string)).intValue();
		} catch (NumberFormatException e) {
			number = -1;
		}
		return number;
	}


    /**
     * StringTokenizer skips empty fields, so "a,,b" gives [a, b], but a field of only spaces is
     * kept as "". A null argument is caught, printed, and gives an empty list.
     */
    public static List<String> convertCommaDelimitedStringToList(String commaDelimited)
    {
        List<String> tokens = new ArrayList<String>();
        try {
            StringTokenizer tokenizer = new StringTokenizer(commaDelimited, ",");
            while (tokenizer.hasMoreTokens())
                tokens.add(tokenizer.nextToken().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tokens;
    }


    public static String stringToNumericEntity(String text)
    {
    	return stringToNumericEntity(text, false);
    }


    public static String stringToNumericEntity(String text, boolean convertQuotes)
    {
    	return stringToNumericEntity(text, convertQuotes, false);
    }


    /**
     * Character 10 becomes "&#10;" or is dropped when removeNewLine is set. Printable codes 32 to
     * 126 pass through, apart from the optional quote escapes. Other codes, including tab and 160,
     * become decimal entities, except that 194 and codes 55297 to 57343 are dropped.
     */
    public static String stringToNumericEntity(String text, boolean convertQuotes, boolean removeNewLine)
    {
        final StringBuilder builder = new StringBuilder(text.length());
        final StringCharacterIterator iterator = new StringCharacterIterator(text);
        char c = iterator.first();
        while (c != CharacterIterator.DONE) {
            int character = c;
            if (character == 10) {
            	if (!removeNewLine)
            		builder.append("&#10;");
            } else if (character == 38) {
            	// Peeks one character ahead so that only an ampersand followed by a space becomes
            	// &amp;; any other ampersand is kept as is, so existing entities such as &#10; are
            	// not escaped twice. previous() then steps back so the peeked character is still
            	// handled.
            	char nextCharacter = iterator.next();
            	if (nextCharacter==' ')
            		builder.append("&amp;");
            	else
            		builder.append("&");
            	// After the peek, the next call to next() returns the same character again. If the
            	// ampersand ends the text, the peek returns DONE, "&" is kept, and the loop then
            	// ends normally.
            	iterator.previous();
            }
            else if (character >= 32 && character < 127) {
            	if (convertQuotes && character == 39)
            		builder.append("&#0039;");  // '
            	else if (convertQuotes && character == 34)
            		builder.append("&#0034;");  // "
            	else
            		builder.append(c);
            }
            else if (character < 1114111 && (character <= 55296 || character > 57343) && character != 194) {
                // Example: 'é' (233) becomes "&#233;".
                builder.append("&#").append(Integer.toString(character)).append(";");
            }
            c = iterator.next();
        }
        String  unicodeString = builder.toString();
        // Runs after the loop, but 160 is already turned into &#160; above, so this only matters
        // if a raw non-breaking space survives the loop.
        unicodeString = unicodeString.replaceAll("\u00A0", "&#160;");
        return unicodeString;
    }


    /**
     * Decodes decimal and hex forms. Example: "a&#65;b&#x42;" gives "aAbB". A token that does not
     * parse becomes "???", and an "&#" with no later ';' is copied unchanged.
     */
    public static String decodeNumericEntities(String str)
    {
    	StringBuilder  stringBuilder = new StringBuilder();
    	int entityStart = 0;

    	for (int i = 0; i < str.length(); i++) {

    		entityStart = str.indexOf("&#", i);
    	    if (entityStart == -1) {
    	        stringBuilder.append(str.substring(i));
    	        break;
    	    }
    	    stringBuilder.append(str.substring(i, entityStart));

    	    // i is moved to the ';' so the loop's i++ resumes just after the entity.
    	    i = str.indexOf(";", entityStart);
    	    if (i == -1) {
    	        stringBuilder.append(str.substring(entityStart));
    	        break;
    	    }

    	    String tok = str.substring(entityStart + 2, i);
    	    try {
    	        int radix = 10;
    	        if (tok.charAt(0) == 'x' || tok.charAt(0) == 'X') {
    	            radix = 16;
    	            tok = tok.substring(1);
    	        }
    	        // The parsed value is cast to char, so values above 65535 keep only their low 16
    	        // bits.
    	        stringBuilder.append((char) Integer.parseInt(tok, radix));
    	    } catch (NumberFormatException exp) {
    	        stringBuilder.append("???");
    	    }
    	}

    	return stringBuilder.toString();
    }



    /**
     * Example: "My File (1).txt" becomes "My_File__1__txt", then "My_File_1_txt", then
     * "my_file_1_txt".
     */
    public static String makeSafeFilename(String filename)
    {
    	// Entities are removed first so their digits do not leak into the name as text.
    	filename = replaceNumericEntity(filename, "_");
		StringBuffer buffer = new StringBuffer(filename.length());
		StringCharacterIterator iterator = new StringCharacterIterator(filename);
		char c = iterator.first();
		while (c != CharacterIterator.DONE) {
			if (Character.isLetterOrDigit(c))
				buffer.append(c);
			else
				buffer.append('_');
			c = iterator.next();
		}
		String safeName = buffer.toString();

		// One stringReplace pass can leave "__" behind, since "___" yields "__", so the loop
		// repeats until no double underscore remains.
		while (safeName.indexOf("__") > -1)
			safeName = stringReplace(safeName, "__", "_");
		return safeName.toLowerCase();
    }


    // If the file name begins with a digit, prepend "_"; the result is limited to 40 characters
    public static String makeSafeFilenameThatDoesntStartWithDigit( String fileName )
    {
    	// Null or blank input is returned unchanged rather than converted.
    	if (fileName == null || "".equals(fileName.trim()))
    		return fileName;

    	String safeName = makeSafeFilename(fileName);
        if( safeName != null ){

            if( Character.isDigit( safeName.charAt(0) ) )
                safeName = "_" + safeName;

            if(safeName.length()>40)
            	safeName = safeName.substring(0,40);
        }

    	return safeName;
    }


    public static String makeSafeFileNameWithVersion( String fileName, String version )
    {
    	String safeName = makeSafeFilenameThatDoesntStartWithDigit(fileName);

    	// 30 is the base limit. Example: version "1.2.3" becomes "1_2_3" (5 characters), the limit
    	// drops to 24, and the result is at most 24 + "-1_2_3" = 30 characters.
    	int characterLimit = 40 - 10;	// keep 10 characters in reserve
    	if(version!=null)
    	{
    		version = version.replaceAll("\\.", "_");	// use _ instead of . in versions

    		// Only a leading "_", such as from ".5", is removed, giving "5".
    		if(version.startsWith("_"))
        		version = version.replaceFirst("_", "");

    		characterLimit = characterLimit - (version.length() + 1);	// +1 for the "-" which will join name-version
    	}
    	if( safeName.length() > characterLimit )
               safeName = safeName.substring( 0, characterLimit );

    	// An empty version still lowers the limit by one but adds no suffix.
    	if(version!=null && version.length()>0)
    		safeName += "-" + version;

    	return safeName;
    }

    public static String replaceNumericEntity(String text, String replacementString)
    {
    	return text.replaceAll("&#\\d*;", replacementString);
    }


    /**
     * Empty original or search returns the original untouched, which avoids an endless match on
     * "".
     */
    public static String stringReplace(String original, String search, String substitute)
    {
		if (original.length() == 0 || search.length() == 0)
			return original;

		int offset = 0;
		int i;
		do {
			i = original.indexOf(search, offset);
			if (i != -1) {
		    	String result = original.substring(0, i);
				result += substitute;
				// The search restarts after the inserted substitute, so a substitute that contains
				// the search text is not replaced again.
				offset = result.length();
				result += original.substring(i + search.length());
		    	original = result;
			}
		} while (i != -1);
		return original;
    }


    /**
     * mkdirs runs before the write so that missing parent folders do not make FileOutputStream
     * fail.
     */
    public static String saveString(String stringToSave, File folder, String filename)
        throws IOException
    {
    	File destinationPath = new File(folder, filename);
    	folder.mkdirs();
    	return saveString(stringToSave, destinationPath);
    }


    public static String saveString(String stringToSave, File file)
    	throws IOException
    {
    	// getBytes uses the platform default charset.
    	return saveByteArray(stringToSave.getBytes(), file);
    }


	/**
	 * Overwrites any existing file and returns its canonical path.
	 */
	public static String saveByteArray(byte[] bytesToSave, File file)
	    throws IOException
	{
		OutputStream outStream = new FileOutputStream(file);
		outStream.write(bytesToSave);
		outStream.close();
		return file.getCanonicalPath();
	}


    public static String saveToFolder(InputStream inputStream, String destinationPath, boolean overwrite)
    	throws Exception
	{
	    File tempFile = new File(destinationPath);
	    File parentFolder = tempFile.getParentFile();
	    if (parentFolder != null)
	    	parentFolder.mkdirs();
	    // With overwrite false, an existing file is left as is and the input stream is not read.
	    if (tempFile.exists()) {
	    	if (!overwrite)
	    		return destinationPath;
	    	else
	    		tempFile.delete();
	    }
	    FileOutputStream outputStream = new FileOutputStream(tempFile);
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		bufferedRead(inputStream, bufferedOutputStream);
	    outputStream.flush();
	    // The buffered stream must be closed before the method returns, or bytes still in its
	    // buffer never reach the file; the input stream is left open for the caller.
	    bufferedOutputStream.close();
	    outputStream.close();
	    return destinationPath;
	}


    public static InputStream readFileToStream(String filePath)
    	throws Exception
    {
        FileInputStream fileInputStream = new FileInputStream(filePath);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bufferedRead(fileInputStream, outputStream);
		return new ByteArrayInputStream(outputStream.toByteArray());
    }


    public static byte[] readFileToByteArray(String filePath)
    	throws Exception
    {
        FileInputStream fileInputStream = new FileInputStream(filePath);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bufferedRead(fileInputStream, outputStream);
		return outputStream.toByteArray();
    }


    /**
     * Copies until read returns -1 and flushes the output, but closes neither stream.
     */
    public static void bufferedRead(InputStream inStream, OutputStream outStream)
    	throws Exception
    {
 		BufferedInputStream bufferedIn = new BufferedInputStream(inStream);
 		int size = bufferedIn.available();
 		// The buffer is never smaller than 8192 bytes, and it grows to available() when more is
 		// reported at once.
 		byte[] buffer = new byte[Math.max(size, 8192)];

 		// Reads until the end of the stream, writing only the bytes each read returned.
 		int bytesRead;
 		while ((bytesRead = bufferedIn.read(buffer, 0, buffer.length)) != -1) {
    		outStream.write(buffer, 0, bytesRead);
 		}
 		outStream.flush();
    }


	/**
	 * A null stream gives a null array rather than an empty one.
	 */
	public static byte[] getBytesFromInputStream(InputStream inStream)
	    throws Exception
	{
		byte[] bytes = null;

		if (inStream != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	 		bufferedRead(inStream, outputStream);
	 		bytes = outputStream.toByteArray();
		}
		return bytes;
	}


    public static String readFile(String filePath)
    	throws Exception
    {
		// utility function to turn a file into a string; works
		// for files that contain strings only, not binary data
		BufferedReader bReader = new BufferedReader(new FileReader(filePath));

		String result = "";
		String textLine;
		try {
			// readLine strips "\r\n" or "\n", and each line gets "\n" back. Line endings are
			// therefore normalized, a last line without a newline gains one, and an empty file
			// gives "".
			while ((textLine = bReader.readLine()) != null) {
				result += textLine + "\n";
			}
		} finally {
			bReader.close();
		}

		return result;
    }


    /**
     * null and values outside the int range both give false.
     */
    public static boolean isStringAnInteger(String string)
    {
	    boolean isInteger = true;
	    try {
	    	Integer.parseInt(string);
	    } catch(NumberFormatException e) {
	    	isInteger = false;
	    }
	    return isInteger;
    }


    /**
     * epoch is in milliseconds; the format uses the default locale and time zone.
     */
    public static String formatDate(long epoch, String dateFormat)
    {
        Date date = new Date(epoch);
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(date);
    }


	public static String booleanToString(boolean value)
	{
        if (value) {
            return "true";
        } else {
            return "false";
        }
	}


	/**
	 * Splits on spaces outside double quotes. Example: red "big dog" cat gives [red, big dog,
	 * cat]. Quoted phrases are added untrimmed, so inner and edge spaces stay.
	 */
	public static List<String> getSearchParameters(String searchText) {
		List<String> paramList = new ArrayList<String>();
		String parameter = "";
		boolean inQuotes = false;
		for (int i = 0; i < searchText.length(); i++) {
			// On the last character with a pending term, the term is closed here, appending the
			// character unless it is a closing quote.
			if (i == searchText.length() -1 && !"".equalsIgnoreCase(parameter.trim())) {
				if (searchText.charAt(i) != '"') {
					parameter += searchText.charAt(i);
					paramList.add(parameter.trim());
					parameter = "";
				} else {
					paramList.add(parameter);
					parameter = "";
				}
			} else {
				if (searchText.charAt(i) == ' ' && !"".equalsIgnoreCase(parameter.trim()) && inQuotes == false) {
					paramList.add(parameter.trim());
					parameter = "";
				} else if (searchText.charAt(i) == '"') {
					inQuotes = !inQuotes;
					if (!"".equalsIgnoreCase(parameter.trim())) {
						paramList.add(parameter);
						parameter = "";
					}
				} else {
					parameter += searchText.charAt(i);
				}
			}
		}
		// Adds whatever is left untrimmed, for example a final one-character term that followed a
		// space.
		if (!"".equalsIgnoreCase(parameter))
			paramList.add(parameter);
		return paramList;
	}

	public static String getCurrentDate(String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(Calendar.getInstance().getTime());
	}

	public static String getDateAsString(Date date, String formatString, Locale locale) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, locale);
    	return dateFormat.format(date);
	}

	/**
	 * printStackTrace writes through println, and the autoflush PrintWriter flushes it into the
	 * byte buffer before toString reads it.
	 */
	public static String getStackTrace(Throwable error) {
		String trace = "Stack trace not available.";
		if(error != null) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			error.printStackTrace(new PrintWriter(outStream, true));
			trace = outStream.toString();
		}
		return(trace);
	}


	public static boolean isEmpty(String string)
	{
		return (string == null) || (string.length() <= 0);
	}


	/**
	 * Returns "" when the character is absent, not the whole string.
	 */
	public static String leftOf(String string, char c)
	{
		int index = string.indexOf(c);
		if (index > -1)
			return string.substring(0, index);
		else
			return "";
	}

	/**
	 * Creates the folder first, then returns an absolute path that does not exist yet.
	 */
	public static String getTempPathName(String tempFolder, String equipmentFilename, String extension) throws Exception{
		File file = new File(tempFolder);
		file.mkdirs();
		String path = tempFolder + File.separator + equipmentFilename + extension;
		// determine whether this file name already exists in the temp folder;
		// if so, change its name to something unique
		return makeUniqueEntryName(equipmentFilename, extension, tempFolder);
	}


	/**
	 * Only checks whether a file exists and creates nothing. Example: if report.csv exists, it
	 * tries report_2.csv, report_3.csv and so on until a name is free.
	 */
	public static String makeUniqueEntryName(String equipmentFilename, String extension, String tempFolder)
    {
        int index = 2;  // first numbered suffix to try
        File file = new File(tempFolder + File.separator + equipmentFilename + extension);
        while (file.exists()) {
            String newName = equipmentFilename + "_" + index;
            String uniquePath = tempFolder + File.separator + newName + extension;
            file = new File(uniquePath);
            ++index;
        }
        return file.getAbsolutePath();
    }

	/**
	 * Returns the given string, or an empty string if it is null.
	 * @param dirtyString
	 * @return
	 */
	public static String displayCleanString( String dirtyString )
	{
		if( dirtyString != null )
			return dirtyString;
		else
			return "";
	}

    /**
     * Splits at whichever of the first '/' or '.' comes first; a separator at index 0 is ignored.
     */
    public static String[] parseGqlExpression( String expression )
    {
        int slashIndex = expression.length();
        int dotIndex = expression.length();
        int tempIndex = expression.indexOf('/');
        if( tempIndex > 0 )
            slashIndex = tempIndex;
        tempIndex = expression.indexOf('.');
        if( tempIndex > 0 )
            dotIndex = tempIndex;

        String[] result;
        if( slashIndex < dotIndex )
        {
            // The slash is dropped and the rest stays whole: "a/b/c" gives ["a", "b/c"].
            result = expression.split("/", 2);
        }
        else
        {
            // The dot stays with the second part: "a.b" gives ["a", ".b"]. With no separator,
            // dotIndex equals the length and the result is [expression, ""].
            result = new String[] { expression.substring(0, dotIndex), expression.substring(dotIndex, expression.length()) };
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the text does not match the format.
     */
    public static Date parseDate( String dateString, DateFormat dateFormat )
    {
        try
        {
            Date versionDate = dateFormat.parse( dateString );
            return versionDate;
        }
        catch (ParseException e)
        {
            return null;
        }
    }

}
