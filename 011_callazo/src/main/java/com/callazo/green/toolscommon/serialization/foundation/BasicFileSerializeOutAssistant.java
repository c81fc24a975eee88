package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * A useful class to assist in getting a file to serialize out to.
 *
 * This class will use the user interaction object (the implementation of
 * {@link com.callazo.green.toolscommon.serialization.foundation.SerializeOutInteraction}) to
 * perform the user interaction necessary to acquire the file.
 *
 */
public class BasicFileSerializeOutAssistant <SOI extends SerializeOutInteraction>
{
	/**
	 * Get a file that will be the result of a serialize-out.
	 *
	 * @param originalFile The original file that would ordinarily be the result
	 * of the serialize-out if there was no "SaveAs" action.
	 * @param suggestedFileName If there is no original file (useful
	 * when {@code isSaveAs} is true) then the suggested
	 * file name to suggest to the user.
	 *
	 * @param isSaveAs True if this is a "SaveAs" operation, false if
	 * a simple "Save" operation is to be done.  If current serialized
	 * data is to be saved to the same file (i.e. "Save", not
	 * "Save As"), then a valid {@code originalFile} should always be supplied
	 * and {@code isSaveAs} must be false.
	 *
	 * @param serializeOutInteraction The object implementing the user interaction.
	 * @param allowedFileType The file type that will be used to do the save-out.
	 * User will be required to select a file with this extension (may be
	 * from originalFile, suggestedFileName, or a file chooser, as appropriate).
	 * @return The file, and its type, that will be saved to;  or null if
	 * a save should be interrupted because an appropriate serialize-out
	 * file cannot be confirmed.
	 */
	public FileAndType getSerializeOutFile(File originalFile, String suggestedFileName, boolean isSaveAs,
		SOI serializeOutInteraction, FileType allowedFileType)
	{
		// The single allowed type serves both as the initially selected type and as the only
		// allowed type.
		return getSerializeOutFile(originalFile, suggestedFileName, isSaveAs, serializeOutInteraction,
			allowedFileType, allowedFileType);
	}

	/**
	 * Get a file that will be the result of a serialize-out.
	 *
	 * @param originalFile The original file that would ordinarily be the result
	 * of the serialize-out if there was no "SaveAs" action.
	 * @param suggestedFileName If there is no original file (useful
	 * when {@code isSaveAs} is true) then the suggested
	 * file name to suggest to the user.
	 *
	 * @param isSaveAs True if this is a "SaveAs" operation, false if
	 * a simple "Save" operation is to be done.  If current serialized
	 * data is to be saved to the same file (i.e. "Save", not
	 * "Save As"), then a valid {@code originalFile} should always be supplied
	 * and {@code isSaveAs} must be false.  If the original file doesn't match
	 * an allowed type, the user is prompted for a file.
	 *
	 * @param serializeOutInteraction The object implementing the user interaction.
	 * @param suggestedFileType The file type that will be used to do the save-out.
	 * If the user is prompted for a file before an initial real selection of a
	 * file type then this type will be the one that is initially-selected.
	 *
	 * @param otherAllowedFileTypes A list of other file types that the user may
	 * select for their the serialize-out file.  This file type list
	 * may contain the {@code suggestedFileType} type and it
	 * doesn't matter if there are duplicate
	 * entries in the list of types.  The only thing that matters
	 * about the input file types is that if one or more of the
	 * files types match the selected save-out file name by
	 * returning true from {@link com.callazo.green.toolscommon.serialization.foundation.FileType#isAcceptedFile(java.io.File, boolean)}
	 * then that file type will be the returned as the {@link FileAndType#fileType}.
	 * The order of the array of types allows its partial use as a "priority" list.
	 * The first matching type in the list will be the selected once (i.e. returned in
	 * {@link FileAndType#fileType}).
	 *
	 * TODO Revisit the parameter-handling of this method to write unit
	 * tests.
	 *
	 * @return The file, and its type, that will be saved to;  or null if
	 * a save should be interrupted because an appropriate serialize-out
	 * file cannot be confirmed.
	 */
	public FileAndType getSerializeOutFile(File originalFile, String suggestedFileName, boolean isSaveAs,
		SOI serializeOutInteraction, FileType suggestedFileType, FileType... otherAllowedFileTypes)
	{
		/*
		 * For "Save As" operations, the original file should be ignored because
		 * it is presumed to be a new name that the file is going to be
		 * saved under, not necessarily the one to save to.
		 */
		if (!isSaveAs)
		{
			// For a plain "Save", the original file is used without prompting when it matches an
			// allowed type and passes isValidSerializeOutFile; otherwise the user is prompted as
			// for "Save As".
			FileAndType fileAndType = getExistingFileType(originalFile, serializeOutInteraction,
				otherAllowedFileTypes);
			if (fileAndType != null)
				return fileAndType;
		}

		return promptUserForFile(originalFile, suggestedFileName, serializeOutInteraction,
			suggestedFileType, otherAllowedFileTypes);
	}

	private FileAndType promptUserForFile(File originalFile, String suggestedFileName,
		SOI serializeOutInteraction, FileType suggestedFileType, FileType[] otherAllowedFileTypes)
	{
		/*
		 * The number of prompts is limited so the loop can't run forever.
		 */
		int promptCount = 0;
		FileAndType fileAndType = null;
		boolean keepAsking = true;
		// The loop runs at most 100 times. If every attempt asks again, the result from the last
		// attempt is returned, and that may be null.
		while (keepAsking && promptCount < 100)
		{
			keepAsking = false;
			promptCount++;
			fileAndType = serializeOutInteraction.promptUserForFile(originalFile, suggestedFileName,
				suggestedFileType, otherAllowedFileTypes);
			// Cancel from the prompt ends the loop at once with null.
			if (fileAndType == null || fileAndType.file == null)
			{
				fileAndType = null;
				continue;
			}

			// This may change the file by appending an extension, so the existence check below
			// runs against the file that will actually be written.
			ensureValidSerializeOutFileExtension(fileAndType, otherAllowedFileTypes);

			/*
			 * If the file exists and it wasn't the original file, check to
			 * be sure that it is OK to use the file (e.g. OK to overwrite it).
			 */
			if (fileAndType.file.exists() && !fileAndType.file.equals(originalFile))
			{
				SerializeOutInteraction.OverwriteResult overwriteResult = serializeOutInteraction.confirmFileOverwrite(fileAndType);
				// Cancel gives up with null. DoNoOverwrite prompts again. Overwrite keeps the
				// file.
				if (overwriteResult == SerializeOutInteraction.OverwriteResult.Cancel)
					fileAndType = null;
				else if (overwriteResult == SerializeOutInteraction.OverwriteResult.DoNoOverwrite)
				{
					fileAndType = null;
					keepAsking = true;
				}
			}

			// Skipped after Cancel or DoNoOverwrite because fileAndType is null there, and the
			// validity hook must never see null from this path.
			if (!keepAsking && fileAndType != null)
			{
				/*
				 * If the file can't be saved-out to, prompt the user again.
				 */
				if (!isValidSerializeOutFile(fileAndType, serializeOutInteraction))
					keepAsking = true;
			}
		}

		return fileAndType;
	}

	/**
	 * Returns a non-null value if the original file matches one of the
	 * file types and is a valid serialize-out file.
	 * @param originalFile The candidate original file.
	 * @param otherAllowedFileTypes Allowed file types.
	 * @return A valid file type and its match, or null if the original
	 * file cannot be processed as a serialize out file.
	 */
	private FileAndType getExistingFileType(File originalFile,
		SOI serializeOutInteraction, FileType[] otherAllowedFileTypes)
	{
		if (originalFile == null)
			return null;
		// Takes the first allowed type that accepts the name, so the order of
		// otherAllowedFileTypes decides which type is returned.
		FileType fileType = FileType.getMatchingFileFilter(originalFile, otherAllowedFileTypes);
		if (fileType == null)
			return null;

		FileAndType fileAndType = new FileAndType(originalFile, fileType);

		if (!isValidSerializeOutFile(fileAndType, serializeOutInteraction))
			return null;

		return fileAndType;
	}

	/**
	 * Ensure that the file in {@code fileAndType} has a correct extension for a
	 * "serialize-out" operation.  The following rules will be used, in order:
	 * <ol>
	 *     <li>If {@code fileAndType.fileType} is null, the first item of
	 *     {@code allowedFileTypes} will be used as {@code fileAndType.fileType}.</li>
	 *     <li>If a matching extension is found then the file in {@code fileAndType}
	 *     is accepted and further handling is not required.</li>
	 *     <li>If an alternative matching {@link FileType} is found in the
	 *     {@code allowedFileTypes} then {@code fileAndType.fileType} is updated
	 *     to that new type.</li>
	 *     <li>If a valid extension is still not found then the default extension
	 *     specified as the first element in the array {@code fileAndType.fileType}
	 *     (i.e. {@code fileAndType.fileType.getExtensions()[0]}) is appended
	 *     to the file.</li>
	 * </ol>
	 *
	 * @param fileAndType The file and type being validated.  This object
	 * may be altered to have a different {@link FileType} and/or {@link FileAndType#file} used.
	 * @param allowedFileTypes A list of all file types that are permitted for the file.
	 */
	protected void ensureValidSerializeOutFileExtension(FileAndType fileAndType,
		FileType[] allowedFileTypes)
	{
		// With a null fileType, allowedFileTypes must be non-empty, or this throws
		// ArrayIndexOutOfBoundsException.
		if (fileAndType.fileType == null)
			fileAndType.fileType = allowedFileTypes[0];
		if (fileAndType.fileType.isAcceptedFile(fileAndType.file, false))
			return;

		FileType fileType = FileType.getMatchingFileFilter(fileAndType.file, allowedFileTypes);
		if (fileType != null)
		{
			fileAndType.fileType = fileType;
			return;
		}

		// The extension is appended to the full name, so "report.txt" with default ".xml" becomes
		// "report.txt.xml". Extensions are expected to include the leading dot.
		String newExtension = fileAndType.fileType.getExtensions()[0];
		fileAndType.file = new File(fileAndType.file.getAbsolutePath() + newExtension);
	}

	/**
	 * Checks a final serialize-out file before it is used, and
	 * gives a chance for the user to select a new file (or cancel).
	 * @param fileAndType The file and type being validated.
	 * @param serializeOutInteraction The object implementing the user interaction.
	 * @return True if the file may be used for the serialize-out.
	 */
	protected boolean isValidSerializeOutFile(FileAndType fileAndType,
		SOI serializeOutInteraction)
	{
		// Always true here. Subclasses override it to reject a file, which makes promptUserForFile
		// ask again.
		return true;
	}
}
