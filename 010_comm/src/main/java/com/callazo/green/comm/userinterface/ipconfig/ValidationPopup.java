/*
 * Shows at most one tooltip-style validation message at a time, just below a component, and
 * removes it after four seconds. All state is static and shared: the current popup, its tooltip
 * and one Swing timer whose action calls hideValidationTip. Showing a new tip first hides the old
 * one and stops the timer, then starts the timer again.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * A ValidationPopup is used to display a validation tip. It uses a Timer
 * to notify this class when it should hide (dispose of) the popup.
 * @see javax.swing.Timer
 */
public class ValidationPopup {

	public static void popupValidationTip(JComponent validatedComponent, String validationTipText) {
		hideValidationTip();
		// The isShowing check must come before getLocationOnScreen, which throws for a component
		// not on screen. With null or empty text the call only hides the previous tip.
		if(validatedComponent.isShowing() && validationTipText != null && validationTipText.length() > 0){
			validationTip = validatedComponent.createToolTip();
			validationTip.setTipText(validationTipText);
			validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
			Point componentLocation = validatedComponent.getLocationOnScreen();
			// Example: a component at screen point (100, 200) that is 30 pixels high puts the tip
			// at (110, 240), 10 pixels right of its left edge and 10 below its bottom.
			Point offsetFromComponent = new Point(componentLocation.x + 10, validatedComponent.getHeight() + componentLocation.y + 10);
			PopupFactory popupFactory = PopupFactory.getSharedInstance(); 
			validationPopup = popupFactory.getPopup(validatedComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);
			validationPopup.show();
			timer.start();
		}
	}
	
	public static void hideValidationTip(){
		if(validationPopup != null){
			validationPopup.hide();
			validationPopup = null;
			if(validationTip != null){
				validationTip.getUI().uninstallUI(validationTip);
			}
		}
		if(timer.isRunning()){
			timer.stop();
		}
	}
	
	protected static class TimerAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			hideValidationTip();
		}
	}
	
	private static Popup validationPopup = null;
	private static JToolTip validationTip = null;
	private static Timer timer = new Timer(4000, new TimerAction());
	protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244,52,0); // reddish color for validation tip text
	
	static{
		// One shot, so the tip is hidden once, 4000 ms after the timer starts.
		timer.setRepeats(false);
	}
}
