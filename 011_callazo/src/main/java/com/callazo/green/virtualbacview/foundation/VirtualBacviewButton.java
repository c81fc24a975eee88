package com.callazo.green.virtualbacview.foundation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class which represents any onscreen button for the BacView virtual interface.
 */
public class VirtualBacviewButton {

	/*   TIP   */

	/*
	 * This timer creates a delay before the tip comes on
	 * and another delay that turns the tip off
	 */
	private Timer tipTimer = null;

	private class TipOnTimerTask extends TimerTask {
		public void run() {
			// isTipOn is set before notifying so the observer reads the new state through
			// isTipOn().
			isTipOn = true;
			tipTimer = new Timer();
			// A fresh Timer is needed here because the task runs on the on-timer's thread; once
			// this task has fired, that timer's only job is done, and the new one holds the 4
			// second off delay.
			tipTimer.schedule(new TipOffTimerTask(), 4000);
			notifyTipStateChanged();
		}
	}

	private class TipOffTimerTask extends TimerTask {
		public void run() {
			// Clearing tipTimer here lets the next setTipOn(true) start a fresh 1 second delay.
			killTipTimer();
		}
	}

	/*
	 * setTipOn(true) creates the waiting period before the
	 * tip appears for 1 second.  If you setTipOn(false) while
	 * the pause is occuring, thats ok as it just kills the timer
	 * task and no tip occurs.
	 * If the tip is on (isTipOn()) and that tip is supposed to
	 * disapear after 4 seconds but a new call to setTipOn(true)
	 * is made within the 4 second period, it will reset before
	 * the tip goes off.
	 */
	public synchronized void setTipOn(boolean tipOn) {
		if (tipOn) {
			// A non-null timer with the tip still off means the 1 second delay is running, so a
			// repeat request falls through and leaves that delay as it is.
			if (tipTimer != null && isTipOn()) {
				/*
				 * If there's a timer and a tip is on, then the
				 * request is for renewing the tip for the full
				 * time period for display -
				 * therefore kill the timer - start a new timer that
				 * turns the tip on again immediately
				 */
				tipTimer.cancel();
				tipTimer.purge();
				tipTimer = new Timer();
				// A zero delay re-runs TipOnTimerTask at once, which turns the tip on again and
				// starts a new 4 second off period.
				tipTimer.schedule(new TipOnTimerTask(), 0);
			} else if (tipTimer == null)  // Do nothing if there is a timer & tip is NOT on
			{
				/*
				 * First time request - so create a timer to set tip on
				 * in 1 second
				 */
				tipTimer = new Timer();
				// Only reached when no timer exists, so repeated hover calls during the delay
				// never stack timers.
				tipTimer.schedule(new TipOnTimerTask(), 1000);
			}
		} else {
			killTipTimer();
		}
	}

	boolean isTipOn = false;

	public boolean isTipOn() {
		return isTipOn;
	}

	public boolean isTipActive() {
		// True from the start of the 1 second delay until the tip is turned off, so it covers both
		// the pending and the visible tip.
		return tipTimer != null;
	}

	/**
	 * Safe to call when no tip is pending; observers are notified only when a timer was actually
	 * running.
	 */
	private void killTipTimer() {
		if (tipTimer != null) {
			tipTimer.cancel();
			tipTimer.purge();
			tipTimer = null;
			isTipOn = false;
			notifyTipStateChanged();
		}
	}

	private boolean islocationBased = false;

	public boolean isLocationBased() {
		return islocationBased;
	}


	/*   PRESS   */

	private boolean pressed = false;

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * A press always drops any pending or visible tip; a second press while already pressed sends
	 * no notification and keeps the first islocationBased.
	 */
	public void press(boolean islocationBased) {
		killTipTimer();

		if (!isPressed()) {
			pressed = true;
			this.islocationBased = islocationBased;
			notifyButtonStateListener();
		}
	}

	public void press() {
		//Default press based on the button
		press(false);
	}

	/**
	 * Notifies only on a pressed-to-released change, so repeated releases are silent.
	 */
	public void release() {
		if (isPressed()) {
			pressed = false;
			islocationBased = false;
			notifyButtonStateListener();
		}
	}

	/**
	 * Unlike release, this clears the state without notifying the ButtonStateListener.
	 */
	public void reset() {
		pressed = false;
		islocationBased = false;
		killTipTimer();
	}

	/*   LOCATION   */
	private Point initLocation = new Point();
	private Point location = new Point();

	public void setLocation(Point location) {
		this.location = location;
	}

	public void resetLocation() {
		// location then refers to the same Point object as initLocation, not a copy.
		location = initLocation;
	}

	public Point getLocation() {
		// Returns a copy of the initial location, not the current one set by setLocation.
		return initLocation.getLocation();
	}

	private boolean isSticky = false;

	public boolean isSticky() {
		return isSticky;
	}


	private Dimension dimension;
	private int id = -1;
	private Image pressedImage, releasedImage, tipImage;

	public int getId() {
		return id;
	}

	/*
	 * A delegate that allows the creator to determine what to
	 * do with the BACView button when the state of the button
	 * changes.
	 */
	private ButtonStateListener buttonStateListener = null;

	public interface ButtonStateListener {
		public void buttonStateChange(VirtualBacviewButton virtualBacviewButton);
	}

	public interface TipStateChangeObserver {
		public void tipStateChange(boolean isTipOn, VirtualBacviewButton virtualBacviewButton);
	}

	private void notifyButtonStateListener() {
		if (buttonStateListener != null) {
			buttonStateListener.buttonStateChange(this);
		}
	}

	public VirtualBacviewButton(Image onImage, Image offImage, Point initLocation, int id, Image tipImage, ButtonStateListener buttonStateListener) {
		this(onImage, offImage, initLocation, id, tipImage, buttonStateListener, false);
	}

	public VirtualBacviewButton(Image onImage, Image offImage, Point initLocation, int id, Image tipImage, ButtonStateListener buttonStateListener, boolean isSticky) {
		this.id = id;
		pressedImage = onImage;
		releasedImage = offImage;
		// The size comes from the released image only, so the pressed and tip images are assumed
		// to fit the same bounds; offImage must not be null.
		dimension = new Dimension(releasedImage.getWidth(null), releasedImage.getHeight(null));
		this.initLocation = initLocation;
		resetLocation();
		this.tipImage = tipImage;
		this.buttonStateListener = buttonStateListener;
		this.isSticky = isSticky;
	}

	public void paint(Graphics g) {
		//Button's state should be drawn here
		Image image;
		if (isPressed()) {
			image = pressedImage;
		} else {
			image = releasedImage;
		}
		g.drawImage(image, location.x, location.y, null);
	}

	public void paintTip(Graphics g) {
		if (isTipOn()) {
			g.drawImage(tipImage,
					location.x + dimension.width + 5,
					location.y + dimension.height / 2,
					null);
		}

	}

	public boolean isButton(Point location) {
		return isOverButton(location);
	}

	public boolean isButton(int keyCode) {
		return id == keyCode;
	}


	/**
	 * Initialised from pressed when the object is built, so this holds false unless changed
	 * elsewhere.
	 */
	private boolean pressedButtonState = pressed;

	/**
	 * Pressed keeps the stored state while the drag is inside the button and takes the opposite
	 * state once the drag leaves it.
	 */
	public void dragButton(Point dragLocation) {
		Rectangle buttonRectangle = new Rectangle(location, dimension);
		if (buttonRectangle.contains(dragLocation)) {
			pressed = pressedButtonState;
		} else {
			pressed = !pressedButtonState;
		}
	}

	public boolean isOverButton(Point location) {
		return isOverButton(location, false);
	}

	public boolean isOverButton(Point location, boolean activateTip) {
		Rectangle buttonRectangle = new Rectangle(this.location, dimension);
		boolean isOverButton = buttonRectangle.contains(location);

		if (activateTip) {
			// Leaving the button also cancels the tip, because setTipOn(false) kills the timer.
			setTipOn(isOverButton);
		}

		return isOverButton;
	}

	private TipStateChangeObserver tipStateChangeObserver = null;

	public void setTipStateChangeObserver(TipStateChangeObserver observer) {
		tipStateChangeObserver = observer;
	}

	public void resetTipStateChangeObserver() {
		tipStateChangeObserver = null;
	}

	public void notifyTipStateChanged() {
		if (tipStateChangeObserver != null) {
			tipStateChangeObserver.tipStateChange(isTipOn(), this);
		}
	}

}
