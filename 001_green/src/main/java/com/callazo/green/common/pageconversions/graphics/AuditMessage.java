package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

/**
 * One entry of a graphics conversion audit: a level, a language key and the key's parameters. The
 * text is looked up only when the audit is written, in the language of the resource given then.
 */
class AuditMessage
{
	private final int level;
	private final String messageKey;
	private final Object[] messageParams;

	/**
	 * Constructor
	 * @param level the message level (2 warning, 3 error)
	 * @param messageKey the message key
	 * @param messageParams the message parameters, or null when the text takes none
	 */
	AuditMessage(int level, String messageKey, Object[] messageParams)
	{
		// The parameter array is kept as given. Changes made to it before the audit is written
		// show in the text.
		this.level = level;
		this.messageKey = messageKey;
		this.messageParams = messageParams;
	}

	int getLevel()
	{
		return level;
	}

	/**
	 * given a PropertyResource and a ProcessMemory, retrieve and format the message for the operator
	 * @param info the property resource
	 * @param memory the processmemory
	 * @return the formatted message
	 */
	String retrieveMessageForOperator(PropertyResource info, ProcessMemory memory)
	{
		// The key is resolved only now, so the resource passed in decides the language.
		return info.lookup(messageKey, messageParams);
	}
}
