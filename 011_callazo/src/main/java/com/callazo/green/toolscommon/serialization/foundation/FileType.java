package com.callazo.green.toolscommon.serialization.foundation;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;

public class FileType
{
	private String[] extensions;
	private InternationalizedText descriptionResourceKey;

	/**
	 * Constructor.
	 * @param extensions A list of extensions (e.g. ".txt", ".text"), all lower -case.
	 * The first item in the list will be used as the default save-out extension.
	 * @param descriptionResourceKey The description text.
	 */
	public FileType(String[] extensions,
		InternationalizedText descriptionResourceKey)
	{
		this.extensions = extensions;
		this.descriptionResourceKey = descriptionResourceKey;
	}

	/**
	 * Constructor.
	 * @param extension A single extension, e.g. .txt, all lower-case.
	 * @param descriptionResourceKey The description text.
	 */
	public FileType(String extension, InternationalizedText descriptionResourceKey)
	{
		this.extensions = new String[]{extension};
		this.descriptionResourceKey = descriptionResourceKey;
	}

	public String[] getExtensions()
	{
		return extensions;
	}

	public String getDescription(LanguageInfo languageInfo)
	{
		return descriptionResourceKey.getText(languageInfo);
	}

	/**
	 * Directories are judged only by acceptDirectories, never by their names.
	 */
	public boolean isAcceptedFile(File file, boolean acceptDirectories)
	{
		if (file.isDirectory())
			return acceptDirectories;

		String fileName = file.getName();
		for (int i = 0; i < extensions.length; i++)
		{
			String extension = extensions[i];
			if (hasExtension(fileName, extension))
				return true;
		}
		return false;
	}

	public static boolean hasExtension(String fileName, String extension)
	{
		// The extension is compared from the last dot, case-insensitively. For example, "a.tar.gz"
		// gives ".gz", so a type listing ".tar.gz" never matches it.
		int indexOfDot = fileName.lastIndexOf('.');
		if (indexOfDot < 0) 
			return false;
		return extension.equalsIgnoreCase(fileName.substring(indexOfDot,
			fileName.length()));
	}

	/**
	 * Extension order doesn't matter, and neither does case. Note that duplicates can make lists
	 * of equal length compare equal even when their contents differ. hashCode is not overridden.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof FileType))
			return false;
		FileType otherFileType = (FileType)other;

		if (!descriptionResourceKey.equals(otherFileType.descriptionResourceKey))
			return false;

		if (extensions.length != otherFileType.extensions.length)
			return false;
		boolean matchesAllExts = true;
		for (int i = 0; i < extensions.length && matchesAllExts; i++)
		{
			String ext = extensions[i];
			matchesAllExts = containsExtension(ext, otherFileType.extensions);
		}
		return matchesAllExts;
	}

	private static boolean containsExtension(String extension, String[] extensions)
	{
		boolean found = false;
		for (int i = 0; i < extensions.length && !found; i++)
		{
			String otherExt = extensions[i];
			if (otherExt.equalsIgnoreCase(extension))
				found = true;
		}
		return found;
	}

	/**
	 * Gets the first matching {@link FileType} a file passes (i.e. any extension on any one
	 * of the list of filters {@code fileTypes} passed into the method).  Note: If multiple
	 * filters are matched then only the first one will be return;  i.e. the order of
	 * the array items may therefore be a priority-determining factor.
	 */
	public static FileType getMatchingFileFilter(File file, FileType[] fileTypes)
	{
		// The first match in array order wins. A null array throws.
		for (int i = 0; i < fileTypes.length; i++)
		{
			FileType fileType = fileTypes[i];
			if (fileType.isAcceptedFile(file, false))
				return fileType;
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Shows a single extension bare, and several extensions as a list joined with ", ".
		if (extensions.length == 1)
			return extensions[0];

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < extensions.length; i++)
		{
			String extension = extensions[i];
			builder.append(extension);
			if (i + 1 < extensions.length)
				builder.append(", ");
		}
		return builder.toString();
	}
}
