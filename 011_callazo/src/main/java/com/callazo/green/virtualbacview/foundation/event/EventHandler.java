package com.callazo.green.virtualbacview.foundation.event;

import com.callazo.green.virtualbacview.foundation.VirtualBacviewButton;
import com.callazo.green.virtualbacview.foundation.grunts.GruntDirector;

/**
 * Class which handles all event interactions for the BacView virtual interface.
 */
public class EventHandler {
	public EventHandler(GruntDirector gruntDirector) {
	}

	/**
	 * Returns true only when the event changed a button, a tip or the focus state; events without
	 * a VirtualBacview are always ignored.
	 */
	public synchronized boolean handleEvent(EventInteraction eventInteraction) {
		boolean eventHandled = false;

		if (eventInteraction.getVirtualBacview() != null) {

			if (eventInteraction instanceof MouseEventInteraction) {
				MouseEventInteraction mouseEventInteraction = (MouseEventInteraction) eventInteraction;

				//Try to find a matching button to release on release
				VirtualBacviewButton button = eventInteraction.getVirtualBacview().getLocationPressedButton(mouseEventInteraction.getLocation());

				// A button already pressed by location takes priority, so the release is matched
				// to that button and not to whatever is under the pointer.
				if (button != null) {
					//Matching button already pressed

					//Note:  button press state change is controlled by the direction of mouse/touch interactions

					if (mouseEventInteraction.isAnchoring()) {
						//If press hole moves off of the effected button....reset it.
						if (!button.isOverButton(mouseEventInteraction.getLocation())) {
							// reset clears the press without notifying the listener.
							button.reset();
						}
					} else {
						//Release button if it was pressed
						button.release();
					}

					//This event initiated a button change which defines this event complete.
					eventHandled = true;

				} else {
					//Check to find a matching location
					button = eventInteraction.getVirtualBacview().overButton(mouseEventInteraction.getLocation());
					if (button != null) {
						if (mouseEventInteraction.isAnchoring()) {
							//Location based button interactions press the button and store the effected location for press/release
							button.press(true);
						} else {
							//Turn on button's pop-up tip
							eventInteraction.getVirtualBacview().turnButtonTipOn(button);
						}
						// Both a press and a tip request count as handled.
						eventHandled = true;
					} else {
						// Moving over empty space counts as handled only when there was a tip to
						// turn off.
						if (eventInteraction.getVirtualBacview().isTipActive()) {
							eventInteraction.getVirtualBacview().turnButtonTipOff();
							eventHandled = true;
						}
					}
				}

			} else if (eventInteraction instanceof KeyEventInteraction) {
				KeyEventInteraction keyEventInteraction = (KeyEventInteraction) eventInteraction;
				VirtualBacviewButton button = eventInteraction.getVirtualBacview().getButton(keyEventInteraction.getKey());

				if (button != null) {
					if (keyEventInteraction.isAnchoring()) {
						button.press();
					} else {
						button.release();
					}
					eventHandled = true;
				}

			} else if (eventInteraction instanceof FocusEventInteraction) {
				FocusEventInteraction focusEventInteraction = (FocusEventInteraction) eventInteraction;

				if (focusEventInteraction.focusLost()) {
					focusEventInteraction.getVirtualBacview().releaseAllButtons();
				}
				// Focus events are always handled; on focus loss every button is released so none
				// stays stuck down.
				eventHandled = true;
			}


		}

		return eventHandled;
	}

}
