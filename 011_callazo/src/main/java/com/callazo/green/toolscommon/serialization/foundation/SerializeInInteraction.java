package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

public interface SerializeInInteraction
{
	/**
	 * Prompts the user for a file to serialize-in.
	 * @param allowedFileTypes A list of the allowed file types.
	 * It is left up to the implementation (who could use a file
	 * chooser dialog) what to do with this list of types (e.g.
	 * how the user should be prompted for complex types).
	 * @return Once a file has been acquired from the user
	 * return the file and its type.  Return null to
	 * cancel the file acquisition operation.
	 * 
	 * TODO Should some directory necessarily be provided so the
	 * calling method can direct the file prompt to a particular
	 * location.
	 */
	public FileAndType promptUserForFile(FileType[] allowedFileTypes);
	
	
	/**
	 * Reports to the user that the file doesn't exist.  Once
	 * this method is finished executing, the serialize-in will be
	 * restarted, prompting for a new file.  The implementation
	 * may or may not need to implement this functionality as
	 * the promptUserForFile() function may have already prompted
	 * for a valid file (e.g. may using a file chooser).
	 * @param file The file selected that doesn't exist.
	 */
	public void reportFileDoesntExist(File file);
	
	/**
	 * Reports an error to the user, or prints it
	 * somewhere appropriate so the user will know about it.
	 * @param errorMessage The error message.
	 */
	public void reportError(String errorMessage);
}
