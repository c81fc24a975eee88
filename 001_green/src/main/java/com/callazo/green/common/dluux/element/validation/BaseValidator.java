package com.callazo.green.common.dluux.element.validation;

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
 * An abstract class BaseValidator, from which all other Validators are created.
 */
public abstract class BaseValidator implements Validate {

	/**
	 * allowCharacters - boolean which indicates whether the characters in the
	 * characterSet are permitted(true) or if they are excluded(false)
	 */
	protected boolean allowCharacters = true;
	/**
	 * characterSet - the String of character values to be either allowed or disallowed based on the allowCharacters value.
	 */
	protected String characterSet;

	protected JComponent component = null;
	protected Popup validationPopup = null;
	protected JToolTip validationTip = null;
	protected Timer timer = null;
	/**
	 * The constructor dereferences nothing but the timer, so component may be null until a tip is
	 * shown or hidden.
	 */
	protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);

	/**
	 * Constructor for a general field validator.
	 */
	protected BaseValidator(JComponent component, String characterSet, boolean allowCharacters){
		this.component = component;
		this.characterSet = characterSet;
		this.allowCharacters = allowCharacters;
		// hides the validation tip after a delay
		timer = new Timer(4000,
			new TimerAction());
		// The timer fires once; popupValidationTip restarts it, so each new tip gets a fresh four
		// second window.
		timer.setRepeats(false);
	}

	/**
	 * allCharsInTheSet determines if all characters in the inputString are
	 * contained within the characterSet String.
	 * @param inputString - input string which is examined
	 * @return boolean indicating if all characters in the inputString are
	 * contained within the characterSet String.<br>
	 * 		true = every character is contained in characterSet<br>
	 * 	false = less than every character is contained in characterSet<br>
	 */
	protected boolean allCharsInTheSet(String inputString){
		boolean valid = true;
		char currentCharacter = ' ';
		int indexOfChar;

		// The loop stops at the first character missing from the set; an empty input returns true.
		for(int charCtr=0; charCtr<inputString.length() && valid==true; charCtr++){
			currentCharacter = inputString.charAt(charCtr);
			indexOfChar = characterSet.indexOf(currentCharacter);
			if(indexOfChar < 0){
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * anyCharsInTheSet determines if any characters in the inputString are
	 * contained within the characterSet String.
	 * @param inputString - input string which is examined
	 * @return boolean indicating whether any characters in the inputString are
	 * contained within the characterSet String.<br>
	 * true = one or more of the characters are contained in characterSet<br>
	 * false = <b>no</b> characters are contained in characterSet<br>
	 */
	protected boolean anyCharsInTheSet(String inputString){
		boolean valid = false;
		char currentCharacter = ' ';
		int indexOfChar;

		// The loop stops at the first character found in the set; an empty input returns false.
		for(int charCtr=0; charCtr<inputString.length() && valid==false; charCtr++){
			currentCharacter = inputString.charAt(charCtr);
			indexOfChar = characterSet.indexOf(currentCharacter);
			if(indexOfChar > -1){
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * isSetCheckNeeded determines if a character set check is needed
	 * @return boolean - true if a character set was supplied
	 */
	protected boolean isSetCheckNeeded(){
		// Only a null set skips the check; an empty set is still checked, so with allowCharacters
		// true only empty input passes it.
		if(characterSet != null){
			return true;
		} else {
			return false;
		}
	}

	public abstract boolean isValid(String input);

	public String getErrorMessage() {
	    return "";
	}

	protected void popupValidationTip(String validationTipText){
		// Any earlier tip is hidden first so at most one popup per validator is on screen.
		hideValidationTip();
		// getLocationOnScreen needs the component to be showing, so nothing pops up for a hidden
		// component or empty text.
		if(component.isShowing() == true && validationTipText != null && validationTipText.length() >0){
			validationTip = component.createToolTip();
			validationTip.setTipText(validationTipText);
			validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
			validationTip.getPreferredSize();
			Point componentLoc = component.getLocationOnScreen();
			// The tip sits 10 pixels right of the component's left edge and 10 pixels below its
			// bottom edge.
			Point tipLoc = new Point(componentLoc.x+10, componentLoc.y+component.getHeight()+10);

			PopupFactory popupFactory = PopupFactory.getSharedInstance();
			validationPopup = popupFactory.getPopup(component, validationTip, tipLoc.x, tipLoc.y);
			validationPopup.show();
			timer.start();
		}
	}

	protected void hideValidationTip(){
		if(validationPopup != null){
			validationPopup.hide();
			if(validationTip != null){
				validationTip.getUI().uninstallUI(validationTip);
			}
			validationPopup = null;
			validationTip = null;
		}
		// Stopping the timer keeps a pending hide from firing after a newer tip has been shown.
		if(timer.isRunning() == true){
			timer.stop();
		}
	}

	protected class TimerAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
			hideValidationTip();
		}
	}

}
