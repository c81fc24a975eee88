package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the warnings (level 2) and errors (level 3) of the page being converted; the view file
 * gets them as errors.txt and warnings.txt, after which restart clears them for the next page.
 */
public class AuditManager
{
	private static final int WARNING = 2;
	private static final int ERROR = 3;

	/**
	 * The language resource holding the message texts.
	 */
	private static final String MESSAGE_RESOURCE = "GraphicsConversion";

	/**
	 * One audit is shared by every conversion. Messages pile up until restart is called.
	 */
	private static final AuditManager instance = new AuditManager();

	private final List messages = new ArrayList();

	private AuditManager()
	{
	}

	public static AuditManager getInstance()
	{
		return instance;
	}

	public void addMessage(int level, String messageKey)
	{
		addMessage(level, messageKey, null);
	}

	public synchronized void addMessage(int level, String messageKey, Object[] messageParams)
	{
		messages.add(new AuditMessage(level, messageKey, messageParams));
	}

	/**
	 * A message about an output element; its text is prefixed with the element's location. Callers
	 * pass the id of a parent that may have none, and such a message is kept without a location.
	 */
	public synchronized void addMessage(int level, String id, String messageKey, Object[] messageParams)
	{
		if(id == null)
			messages.add(new AuditMessage(level, messageKey, messageParams));
		else
			messages.add(new OutputAuditMessage(level, id, messageKey, messageParams));
	}

	public synchronized boolean hasErrors()
	{
		// Any level of 3 or above counts as an error.
		return hasMessages(ERROR, Integer.MAX_VALUE);
	}

	public synchronized boolean hasWarnings()
	{
		// Every level below 3 counts as a warning, including levels below 2.
		return hasMessages(Integer.MIN_VALUE, ERROR - 1);
	}

	/**
	 * Writes the errors, one a line. The writer is flushed, not closed, so the stream under it
	 * stays open.
	 */
	public void createErrorFile(ProcessMemory memory, PrintWriter out)
	{
		writeMessages(memory, out, ERROR, Integer.MAX_VALUE);
	}

	/**
	 * Writes the warnings, one a line; see createErrorFile.
	 */
	public void createAuditFile(ProcessMemory memory, PrintWriter out)
	{
		writeMessages(memory, out, Integer.MIN_VALUE, ERROR - 1);
	}

	public synchronized void restart()
	{
		messages.clear();
	}

	/**
	 * This method is not synchronized itself. Its callers hold the lock while it iterates.
	 */
	private boolean hasMessages(int minLevel, int maxLevel)
	{
		for(Iterator iterator = messages.iterator(); iterator.hasNext();)
		{
			int level = ((AuditMessage)iterator.next()).getLevel();
			if(level >= minLevel && level <= maxLevel)
				return true;
		}
		return false;
	}

	/**
	 * Synchronized so that messages added from another thread do not break the iteration.
	 */
	private synchronized void writeMessages(ProcessMemory memory, PrintWriter out, int minLevel, int maxLevel)
	{
		// The texts are looked up in the conversion's default locale, at write time.
		PropertyResource info = new PropertyResource(memory.getDefaultLocale(), MESSAGE_RESOURCE);
		for(Iterator iterator = messages.iterator(); iterator.hasNext();)
		{
			AuditMessage message = (AuditMessage)iterator.next();
			if(message.getLevel() >= minLevel && message.getLevel() <= maxLevel)
				out.println(message.retrieveMessageForOperator(info, memory));
		}
		// The writer is flushed but left open for the caller.
		out.flush();
	}
}
