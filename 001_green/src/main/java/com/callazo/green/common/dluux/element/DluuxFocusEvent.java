package com.callazo.green.common.dluux.element;

import java.awt.Component;
import java.awt.event.FocusEvent;

/**
 * A FocusEvent that also carries the id of the Dluux element it concerns.
 */
public class DluuxFocusEvent extends FocusEvent
{
	/**
	 * The Dluux id carried alongside the AWT event. It is not used in equals or identity.
	 */
	private String id;
	
	/**
	 * Constructs a FocusEvent object with the specified source component.
	 *
	 * @param source  the <code>Component</code> that originated the event
	 * @param id      the Dluux id of the element
	 */
	public DluuxFocusEvent(Component source, String id)
	{
		// The event id 0 is not one of the FocusEvent constants, so listeners should tell this
		// event apart by its type and not by getID.
		super(source, 0);
		this.id = id;
	}
	
	public String getDluuxId()
	{
		return id;
	}

}
