package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class FileUtility
{
	public static List<File> getMatchingFiles(File[] filesOrDirectories,
		List<FileType> allowedFileTypes)
	{
		List<File> matchingFiles = new ArrayList<File>();
		getMatchingFiles(filesOrDirectories, matchingFiles,
			new FileTypeFileMatcher(allowedFileTypes));
		return matchingFiles;
	}

	public static List<File> getMatchingFiles(File[] filesOrDirectories,
		FileFilter fileFilter)
	{
		List<File> matchingFiles = new ArrayList<File>();
		getMatchingFiles(filesOrDirectories, matchingFiles,
			new FileFilterFileMatcher(fileFilter));
		return matchingFiles;
	}

	private static interface FileMatcher
	{
		public boolean isAcceptedFile(File file);
	}

	private static class FileTypeFileMatcher implements FileMatcher
	{
		private List<FileType> allowedFileTypes;

		private FileTypeFileMatcher(List<FileType> allowedFileTypes)
		{
			this.allowedFileTypes = allowedFileTypes;
		}

		@Override
		public boolean isAcceptedFile(File file)
		{
			return FileUtility.isAcceptedFile(file, allowedFileTypes);
		}
	}

	private static class FileFilterFileMatcher implements FileMatcher
	{
		private FileFilter fileFilter;

		private FileFilterFileMatcher(FileFilter fileFilter)
		{
			this.fileFilter = fileFilter;
		}

		@Override
		public boolean isAcceptedFile(File file)
		{
			return fileFilter.accept(file);
		}
	}

	/**
	 * Recurses into subdirectories and collects matching plain files in listing order. Hidden
	 * entries are skipped, and the contents of hidden directories are skipped too. A null array,
	 * which listFiles gives for an unreadable directory, is ignored.
	 */
	private static void getMatchingFiles(File[] filesOrDirectories,
		List<File> resultingMatchingFiles, FileMatcher fileMatcher)
	{
		if (filesOrDirectories == null)
			return;
		for (int i = 0; i < filesOrDirectories.length; i++)
		{
			File file = filesOrDirectories[i];
			if (file.isHidden())
				continue;
			if (file.isFile())
			{
				if (fileMatcher.isAcceptedFile(file))
					resultingMatchingFiles.add(file);
			}
			else if (file.isDirectory())
				getMatchingFiles(file.listFiles(), resultingMatchingFiles, fileMatcher);
		}
	}

	public static boolean isAcceptedFile(File file, List<FileType> fileTypes)
	{
		for (FileType fileType : fileTypes)
			if (fileType.isAcceptedFile(file, false))
				return true;
		return false;
	}

	/**
	 * Gets a file name without its extension.
	 * @param fileName The name of the file, may include any path.
	 * @return A file name without its extension;  or the original
	 * file name if it has no extension.
	 */
	public static String getFileNameMinusExtension(String fileName)
	{
		String result = fileName;
		int indexOfDot = fileName.lastIndexOf('.');
		// A dot at index 0 isn't treated as an extension separator, so ".profile" comes back
		// unchanged. Because the path is included, a dot in a directory name counts, so
		// "dir.v1/file" becomes "dir".
		if (indexOfDot > 0)
			result = fileName.substring(0, indexOfDot);
		return result;
	}

	/**
	 * Gets a file name extension, without its period.
	 * @param fileName The name of the file, may include any path.
	 * @return the file name extension;  or the original file name
	 * if no extension found.
	 */
	public static String getFileNameExtension(String fileName)
	{
		String result = fileName;
		int indexOfDot = fileName.lastIndexOf('.');
		// If there is no extension, the whole name is returned rather than "". For example,
		// "a.b.txt" gives "txt".
		if (indexOfDot > 0)
			result = fileName.substring(indexOfDot + 1, result.length());
		return result;
	}
}
