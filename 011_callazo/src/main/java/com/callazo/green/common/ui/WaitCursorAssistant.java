package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A utility to track the use of a wait Cursor
 *
 */
public class WaitCursorAssistant {

  /**
   * Counts nested begin calls; the wait cursor is cleared only when every begin is matched by an
   * end.
   */
  private int cursorWaitCount = 0;
  
  
    public int getCursorWaitCount() {
		return cursorWaitCount;
	}


	private Component getGlassPane() {
		return glassPane;
	}


	private Component glassPane = null;

    public Window getWindow() {
		return window;
	}


	private Window window = null;
  
    private MouseListener listener = new MouseAdapter() {};
  
    public WaitCursorAssistant(Component glassPane, Window window) {
      this(glassPane, window, null);
    }

    public WaitCursorAssistant(Component glassPane, Window window, MouseListener listener) {
      this.glassPane = glassPane;
      this.window = window;
      if (listener != null) {
          this.listener = listener;
      }
      // A glass pane with a mouse listener swallows mouse events, so clicks are blocked while it
      // is visible.
      getGlassPane().addMouseListener(this.listener);
    }

  	private boolean ignoreCount;

	 /**
	  * Once this is called, the busy and cursor count logic of this class is ignored,
	  * instead forcing the busy state to be on or off regardless of how many
	  * times begin or end waitCursor was called.
	  */
  	public void makeAbsolute() {
		// After this call, one end clears the busy state no matter how many begins came before.
		ignoreCount = true;
	}

    /**
     * Returns true if this wait cursor assistant is in the busy state.
     * @return true if the wait cursor count is above zero
     */
    public boolean isBusy() {
		return cursorWaitCount > 0;
	}

	public synchronized void beginWaitCursor() {
		if (ignoreCount)
			cursorWaitCount = 1;
		else
			cursorWaitCount ++;
		// The cursor and glass pane are set on every begin, not just the first.
		window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	getGlassPane().setVisible(true);
    }
    
    public synchronized void endWaitCursor() {
    	if (ignoreCount)
    		cursorWaitCount = 0;
    	else if (cursorWaitCount > 0) // prevent underflow in case the number of end events sometimes is more than the number of begin events.
     		cursorWaitCount --;
    	// A surplus end at zero still resets the cursor and hides the glass pane.
    	if (cursorWaitCount == 0) {
    		window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    		getGlassPane().setVisible(false);
    	}
    }
    
    public static WaitCursorAssistant getWaitCursorAssistant(Component component) {
		Component c = component;
		// The search starts at the parent, so a JFrame or JDialog passed in itself is not matched;
		// null means no such ancestor was found.
		while (c.getParent() != null) {
			c = c.getParent();
			if (c instanceof JFrame)
				return new WaitCursorAssistant(((JFrame)c).getGlassPane(), (Window)c);
			if (c instanceof JDialog)
				return new WaitCursorAssistant(((JDialog)c).getGlassPane(), (Window)c);
		}
		return null;
    }
}
