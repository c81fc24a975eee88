/*
 * Models the alarm indicator. paint draws the on or off image at the current location, and setOn
 * tells the listener only when the state really changes. setHornOn starts or stops a background
 * thread that beeps once a second while the horn flag stays set.
 */
package com.callazo.green.virtualbacview.foundation;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

public class VirtualBacviewAlarm {

	public VirtualBacviewAlarm(Image onImage, Image offImage, Point initLocation, AlarmStateListener alarmStateListener){
		this.onImage = onImage;
		this.offImage = offImage;
		this.initLocation = initLocation;
		resetLocation();
		this.alarmStateListener = alarmStateListener;
	}
	
	
	private Point initLocation = new Point();
	private Point location = new Point();
	public void setLocation(Point location){this.location = location;}
	public void resetLocation(){location = initLocation;}
	public Point getLocation(){return initLocation.getLocation();}
	
	private Image onImage = null;
	private Image offImage = null;
	
	/**
	 * @param g Paints the alarm icon 
	 */
	public void paint(Graphics g){
		Image image = isOn() ? onImage : offImage;
		
		g.drawImage(image, location.x, location.y, null);
	}
	

	private boolean isOn = false;
	public synchronized boolean isOn(){return isOn;}
	public synchronized void setOn(boolean isOn){
		// Setting the same value again does nothing, so the listener hears only real transitions,
		// and it is called while this object's lock is held.
		if(this.isOn != isOn){
			this.isOn = isOn;
			
			notifyAlarmStateListener();
		}
	}
	
	private boolean isHornOn = false;
	public synchronized boolean isHornOn(){return isHornOn;}
	public synchronized void setHornOn(boolean isHornOn){
		this.isHornOn = isHornOn;
		
		if(this.isHornOn){
			// A new beeper starts only when none exists or the last one has finished, so repeated
			// setHornOn(true) calls never stack beeps.
			if(beeper == null || (beeper != null && !beeper.isAlive())){
				beeper = new Beeper();
				beeper.start();
			}
		}else{
			if(beeper != null){
				// The interrupt cuts short the one-second sleep. The loop then rechecks isHornOn,
				// which is already false, and ends.
				beeper.interrupt();
				beeper = null;
			}
		}
	}
	private class Beeper extends Thread{
		public void run(){
			while(isHornOn()){
				Toolkit.getDefaultToolkit().beep();
				try {sleep(1000);} catch (Exception e) {}
			}
		}
	}
	private Beeper beeper = null;
	
	
	private AlarmStateListener alarmStateListener = null;
	public static interface AlarmStateListener{
		public void alarmStateChange(VirtualBacviewAlarm alarm);
	}
	/**
	 * A null listener is allowed and simply skipped.
	 */
	private void notifyAlarmStateListener() { if(alarmStateListener != null) alarmStateListener.alarmStateChange(this); }
}
