package com.callazo.green.toolscommon.script.foundation;

import java.util.Map;

/**
 * A document that scripts can run against.
 */
public interface ScriptApplicationDocumentContext
{
	/**
	 * @param scriptEngineName the name of the script engine the bindings are for
	 * @return the bindings to make available to scripts run on this document
	 */
	Map<String, Object> getScriptBindings(String scriptEngineName);

	/**
	 * Reports whether the document has changes that have not been saved.
	 */
	boolean isModified();
}
