package com.callazo.green.virtualbacview.comm.packet;

/**The outgoing queue needs to be sure that the line is silent before sending out a packet.
 * This class tracks how long the line has been silent.
 */
public class SilenceListener 
{
	/**
	 * A value of 0 means not listening; in that state the full required duration is always
	 * reported as remaining.
	 */
	private long startTime = 0;
	
	/**
	 * Have silence listed start listening.  This should be called once a correct
	 * packet has been recieved
	 */
	public synchronized void startListening(){ startTime = System.currentTimeMillis();}
	
	/**
	 * Have the silence listener stop listening.  This should be called every time
	 * a bacspy does not behave in a way that I expect
	 */
	public synchronized void stopListening(){startTime = 0;}
	
	/**@return true if this the SilenceListener has been started and has not been stopped. False otherwise*/
	public boolean isStopped(){ return getStartTime() > 0;}
	
	private synchronized long getStartTime(){return startTime;}
	
	/** @return the number of ms until the requiredDuration of silence has occured.  0 or lest if the
	 * requiredDuration of silence has already occued
	 */
	public synchronized long durationTillSilent(int requiredDuration)
	{
		long startTime = getStartTime();
		if(startTime > 0)
			return requiredDuration - (System.currentTimeMillis() - startTime);
		return requiredDuration;
	}
	/**@return true if it has been at least the required duration since the startListening function 
	 * was called, false otherwise.
	 */
	public synchronized boolean isSilent(int requiredDuration) {return durationTillSilent(requiredDuration) < 1;}
}
