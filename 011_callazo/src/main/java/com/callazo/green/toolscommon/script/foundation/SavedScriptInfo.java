package com.callazo.green.toolscommon.script.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A script file kept in the favourite script list, with the name shown for it in menus.
 */
public class SavedScriptInfo
{
	private final File file;
	private final String displayName;

	/**
	 * The display name is the file name without its extension.
	 */
	public SavedScriptInfo(File file)
	{
		this(file, displayNameOf(file));
	}

	public SavedScriptInfo(File file, String displayName)
	{
		this.file = file;
		this.displayName = displayName;
	}

	private static String displayNameOf(File file)
	{
		String name = file.getName();
		int indexOfDot = name.lastIndexOf('.');
		return indexOfDot > 0 ? name.substring(0, indexOfDot) : name;
	}

	public File getFile()
	{
		return file;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String readScriptFileText() throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A write error goes to the caller, so a failed save is not taken for a saved one.
	 */
	public void writeScriptFileText(String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
