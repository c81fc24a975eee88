package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * Stores a file and its {@link FileType} filter.
 */
public class FileAndType
{
	public File file;

	/*
	 * May be null when no type was determined for the file;
	 * {@link BasicFileSerializeOutAssistant} then falls back to the
	 * first allowed file type.
	 */
	public FileType fileType;

	public FileAndType(File file, FileType fileType)
	{
		this.file = file;
		this.fileType = fileType;
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException if file is null.
		return "File='" + file.getAbsolutePath() + "'"
			+ " FileType=" + fileType;
	}
}
