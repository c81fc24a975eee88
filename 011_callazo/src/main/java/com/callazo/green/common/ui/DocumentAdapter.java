/*
 * Routes insert, remove and attribute-change document events to one hook, actUponChange, which
 * does nothing unless a subclass overrides it.
 */
package com.callazo.green.common.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentAdapter implements DocumentListener
{
	public void changedUpdate(DocumentEvent e)
	{
		actUponChange(e);
	}

	public void insertUpdate(DocumentEvent e)
	{
		actUponChange(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		actUponChange(e);
	}

	public void actUponChange(DocumentEvent e)
	{
	}
}
