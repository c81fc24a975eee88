package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

public interface SerializeOutInteraction
{
	/**
	 * Cancel abandons the save, DoNoOverwrite asks for a different file, and Overwrite accepts the
	 * existing file.
	 */
	public static enum OverwriteResult
	{
		Overwrite, DoNoOverwrite, Cancel
	}

	/**
	 * Prompts the user for a file to serialize-out.
	 * @param originalFile The original file may be supplied,
	 * if this is a "Save" operation where there is a
	 * previously the file to save to.
	 * @param suggestedFileName A suggested file name (e.g. "Save As")
	 * operation, where an original file doesn't exist).
	 * @param suggestedFileType The extension that will be added
	 * to the suggested file name in the "Save As" operation.
	 * @param allowedFileTypes A list of the allowed "save-out" file types.
	 * It is left up to the implementation (who could use a file
	 * chooser dialog) what to do with this list of types (e.g.
	 * how the user should be prompted for complex types).
	 * @return Once a file has been acquired from the user
	 * return the file and its type.  May return a type/file
	 * combination that is not in {@code allowedFileTypes}.
	 * Return null to indicate that the user cancelled or didn't/couldn't
	 * assign a file, at which point
	 * the serialize-out/save operation should be halted.
	 */
	public FileAndType promptUserForFile(File originalFile, String suggestedFileName,
		FileType suggestedFileType, FileType[] allowedFileTypes);
	
	
	/**
	 * Reports to the user that a file they have chosen exists.
	 * The calling method can ask for the user for a different file
	 * if needed.
	 */
	public OverwriteResult confirmFileOverwrite(FileAndType fileAndType);

	/**
	 * Reports an error to the user, or prints it
	 * somewhere appropriate so the user will know about it.
	 * @param errorMessage The error message.
	 */
	public void reportError(String errorMessage);
}
