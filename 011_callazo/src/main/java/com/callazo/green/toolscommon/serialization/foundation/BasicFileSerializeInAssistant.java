package com.callazo.green.toolscommon.serialization.foundation;

/**
 * A useful class to assist in getting a file to serialize in from.
 *
 * This class will use the user interaction object (the implementation of
 * {@link com.callazo.green.toolscommon.serialization.foundation.SerializeInInteraction}) to
 * perform the user interaction necessary to acquire the file.
 *
 */
public class BasicFileSerializeInAssistant {


	/**
	 * Prompts to user for a file, which will be the serialize-in file.
	 * @param serializeInInteraction The object to interact with the user
	 * to get the serialize-in file.  This object may use a file chooser dialog
	 * in this object's {@link SerializeInInteraction#promptUserForFile(FileType[])}
	 * method, but doesn't have to.
	 * @param allowedFileTypes The list of file types that may be used
	 * for the serialize-in file.
	 * @return The file, and file type, that will be the file to serialize-in
	 * from;  or null if no file was chosen and a serialize-in
	 * should be cancelled.  The user is asked again while the chosen
	 * file doesn't exist.
	 */
	public FileAndType getSerializeInFile(
		SerializeInInteraction serializeInInteraction, FileType... allowedFileTypes)
	{
		FileAndType fileAndType = null;
		boolean keepAsking = true;
		// Loops only while the chosen file doesn't exist; a cancel or a missing file ends the loop
		// with null.
		while (keepAsking)
		{
			keepAsking = false;
			fileAndType = serializeInInteraction.promptUserForFile(allowedFileTypes);
			// A null result or a result with no file means the user cancelled. Clearing keepAsking
			// before this check makes the continue end the loop.
			if (fileAndType == null || fileAndType.file == null)
			{
				fileAndType = null;
				continue;
			}
			
			if (!fileAndType.file.exists())
			{
				// The user is told and asked again, with no limit on the number of attempts.
				serializeInInteraction.reportFileDoesntExist(fileAndType.file);
				keepAsking = true;
				continue;
			}
		}
		return fileAndType;
	}
}
