/*
 * A document context that is backed by a file and exposes that file.
 */
package com.callazo.green.toolscommon.script.foundation;

import java.io.File;

public interface ScriptApplicationFileDocumentContext extends ScriptApplicationDocumentContext
{
	File getFile();
}
