/*
 * Pushes itself onto the system event queue so that every AWT event passes through dispatchEvent.
 * dispatchEvent records whether Shift, Control and Alt are held, then forwards the event
 * unchanged. getInstance returns null until install has run, and repeated install calls return the
 * existing instance.
 */
package com.callazo.green.common.ui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GlobalKeyManager extends EventQueue implements KeyStateManager
{
	private static GlobalKeyManager singletonInstance;

	private boolean isShiftKeyPressed = false;
	private boolean isControlKeyPressed = false;
	private boolean isAltKeyPressed;

	private GlobalKeyManager()
	{
	}

	public static GlobalKeyManager getInstance()
	{
		return singletonInstance;
	}

	public static GlobalKeyManager install()
	{
		if (singletonInstance != null) return singletonInstance;

		singletonInstance = new GlobalKeyManager();
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(singletonInstance);
		return singletonInstance;
	}

	protected void dispatchEvent(AWTEvent event)
	{
		if (event instanceof KeyEvent)
		{
			KeyStroke ks = KeyStroke.getKeyStrokeForEvent((KeyEvent)event);
			// A press sets the matching flag and a release clears it. Other keys, and key-typed
			// events, whose code is VK_UNDEFINED, change nothing.
			if (ks.getKeyCode() == KeyEvent.VK_SHIFT)
				isShiftKeyPressed = !ks.isOnKeyRelease();
			else if (ks.getKeyCode() == KeyEvent.VK_CONTROL)
				isControlKeyPressed = !ks.isOnKeyRelease();
			else if (ks.getKeyCode() == KeyEvent.VK_ALT)
				isAltKeyPressed = !ks.isOnKeyRelease();
		}
		super.dispatchEvent(event);
	}

	public boolean isControlKeyPressed()
	{
		return isControlKeyPressed;
	}

	public boolean isShiftKeyPressed()
	{
		return isShiftKeyPressed;
	}

	public boolean isAltKeyPressed()
	{
		return isAltKeyPressed;
	}
}
