package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Hooks a host application supplies so scripts can open, save and close its documents and run
 * against them.
 */
public interface ScriptApplicationContext<F extends ScriptApplicationFileDocumentContext>
{
	//returns null if there is no current file open
	F getCurrentDocument();

	public FileType getScriptFileType();

	//includes the script file type, and any other file type that you want to support opening
	public List<FileType> getSupportedFileTypes();

	/**
	 * Errors opening the file are thrown to the caller, not handled here.
	 */
	F openFile(File fileToOpen) throws Exception;

	void saveFile(F document, File fileToSaveTo) throws Exception;

	void closeFile(F document);

	LanguageInfo getApplicationLanguageInfo();

	ScriptExecutor createScriptExecutor(OutputStream errorOutputStream);

	ScriptExecutionContext createExecuteContext();

	HTMLViewer getHTMLViewer();

	File getHelpIndexFile();
}
