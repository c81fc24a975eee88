package com.callazo.green.common.dimmer;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingWorker;

/** This class allows for making windows translucent and opaque thus
 *  giving the effect of dimming or awaking a full-screen.  It does this 
 *  using the AWTUtilities API.
 *
 */
public class Dimmer
{
	// Possibly provide a way of setting this value that makes sense
	private final static float dimValueDefault = 0.5f;
	/**
	 * Target opacity for brighten; the dimming loop only ever lowers opacity, so this is the only
	 * path back up.
	 */
	private final static float opaqueValueDefault = 1.0f;
	/**
	 * Opacity step per loop pass; with the 30 ms sleep, dimming from 1.0 to 0.5 takes about 50
	 * steps, roughly 1.5 seconds after the delay.
	 */
	private final static float decrementBy = 0.01f;
	/**
	 * One worker per window: a new dim stops the old worker before its own is registered.
	 */
	private static Hashtable<Window,DimmingWorker> threadMap = new Hashtable<Window,DimmingWorker>();
	public static final int millisecondsDelayDefault = 6000;	

	/**
	 * All map access goes through these synchronized helpers because workers register on the
	 * caller thread and deregister from a background thread.
	 */
	private static synchronized void addDimmingThread(Window window, DimmingWorker dimmingWorker)
	{
		threadMap.put(window, dimmingWorker);
	}

	private static synchronized void removeDimmingThread(Window window)
	{
		threadMap.remove(window);
	}

	private static synchronized void removeDimmingThread(Window window, DimmingWorker dimmingWorker)
	{
		threadMap.remove(window, dimmingWorker);
	}

	private static synchronized boolean containsDimmingThread(Window window)
	{
		return threadMap.containsKey(window);
	}

	private static synchronized DimmingWorker getDimmingThread(Window window)
	{
		return threadMap.get(window);
	}

	private Dimmer(){}

	/**
	 * Immediately brightens the screen by disabling the dimming, but
	 * first interrupts the thread that will schedule it to be dimmed 
	 * and the thread that was dimming the screen. This is not necessary 
	 * but eliminates the process of dimming then brightening which will
	 * make a flicking effect.
	 *
	 * <p>Information: Once the thread is interrupted it will be removed 
	 *                 from the current thread map.
	 * @param window to brighten.
	 */
	public static void brighten(Window window)
	{
		interuptExistingThread(window);
		window.setOpacity(opaqueValueDefault);
	}

	/**Interrupts all the threads associated with the window and
	 * removes them from the thread map if they exist.
	 * @param window to interrupt.
	 */
	public static void interuptExistingThread(Window window)
	{
		// Both lookups are needed because the map can change between them when a worker finishes.
		if(containsDimmingThread(window))
		{
			DimmingWorker thread = getDimmingThread(window);
			if(thread != null)
			{
				thread.stop();
				removeDimmingThread(window);
			}
		}
	}

	/**Interrupts all the threads in the thread map.
	 */
	public static void cleanUp()
	{
		// Not synchronized with the helpers, so a worker that ends during this loop may also
		// remove itself; the final clear drops any entries left.
		Enumeration<DimmingWorker> threads = threadMap.elements();
		while(threads.hasMoreElements())
		{
			DimmingWorker thread = threads.nextElement();
			thread.stop();
		}
		threadMap.clear();
	}

	/**
	 * This method will make the window dim to the value specified in the method's
	 * parameters. This method is thread friendly to the AWT Event Dispatch.
	 * <p>Note: If the window is not visible, then the window will not be dimmed.
	 * @param window to dim.
	 * @param percent between 0.0f and 1.0f where 1.0f is opaque and 0.0 is transparent.
	 * @param delay the delay in milliseconds.
	 */
	public static void dim(Window window, float percent, int delay){
		// A hidden window gets no worker, so nothing is registered for it and a later brighten
		// finds nothing to stop.
		if(window.isVisible())
		{
			interuptExistingThread(window);
			DimmingWorker dimmingWorker = new DimmingWorker(window,percent,delay);
			dimmingWorker.execute();
		}
	}

	/**
	 * This method will make the window dim to the value specified in the method's
	 * parameters. This method is thread friendly to the AWT Event Dispatch.
	 * <p>Note: If the window is not visible, then the window will not be dimmed.
	 * @param window to dim.
	 * @param delay the delay in milliseconds.
	 */
	public static void dim(Window window, int delay){
		dim(window, dimValueDefault, delay);
	}
	
	/**
	 * This method will make the window dim to the value specified in the method's
	 * parameters. This method is thread friendly to the AWT Event Dispatch.
	 * <p>Note: If the window is not visible, then the window will not be dimmed.
	 * @param window to dim.
	 * @param percent between 0.0f and 1.0f where 1.0f is opaque and 0.0 is transparent.
	 */
	public static void dim(Window window, float percent){
		dim(window, percent, millisecondsDelayDefault);
	}

	/**This method will make the window dim to the default dimming value in accordance
	 * to the default delay of 6 seconds. This method is thread friendly to the AWT 
	 * Event Dispatch.
	 * <p>Note: If the window is not visible, then the window will not be dimmed.
	 * @param window to dim.
	 */
	public static void dim(Window window){
		dim(window, dimValueDefault, millisecondsDelayDefault);
	}

	/**
	 * Runs the delay and the step-by-step fade off the event thread; it registers itself in the
	 * constructor, before execute, so a stop can reach it even during the delay.
	 */
	private static class DimmingWorker extends SwingWorker<Void,Float>
	{
		DimmingWorker(Window window, float dimValue, int milliSecondsDelay)
		{
			this.window = window;
			this.dimValue = dimValue;
			this.milliSecondsDelay = milliSecondsDelay;
			addDimmingThread(window, this);
		}
		DimmingWorker(Window window, float percent)
		{
			this(window,percent,millisecondsDelayDefault);
		}

		DimmingWorker(Window window)
		{
			this(window,dimValueDefault,millisecondsDelayDefault);
		}

		private int milliSecondsDelay = 6000;
		/**
		 * Always overwritten by the constructor; the initial value is never used.
		 */
		private float dimValue = millisecondsDelayDefault;
		private Window window = null;
		boolean stopped = false;

		/**
		 * Only checked between fade steps, so a stopped worker still completes its current sleep
		 * before ending.
		 */
		public synchronized void stop()
		{
			stopped = true;
		}
		
		public synchronized boolean isStopped()
		{
			return stopped;
		}

		protected Void doInBackground() throws Exception
		{

			// Wait for the delay if it is greater than zero.
			if(milliSecondsDelay > 0){
				try {
					// An interrupt ends the wait early and the fade goes ahead, unless stop was
					// set.
					Thread.sleep(milliSecondsDelay);
				} catch(InterruptedException e){}
			}

			float currentWindowOpacity = window.getOpacity();
			float newWindowOpacity = 0f;

			// Stops when the window reaches the target or stop is called; a target at or above the
			// current opacity makes no change.
			while(!stopped && currentWindowOpacity > dimValue){
				float differenceToDestination = currentWindowOpacity - dimValue;
				// The smaller the decrement, the smoother the transition but the longer the
				// transition takes to occur.
				newWindowOpacity = currentWindowOpacity - ((differenceToDestination>decrementBy)?decrementBy:differenceToDestination);
				window.setOpacity(newWindowOpacity);
				publish(newWindowOpacity);
				try {
					// Sleep for a fraction of a second each time the window opacity has been shifted
					Thread.sleep(30);
				} catch(InterruptedException e){}
				// Reads the opacity back instead of trusting the computed value, so a change made
				// elsewhere, such as brighten, is picked up.
				currentWindowOpacity = window.getOpacity();
			}
			// Removes only this worker's own entry, so a newer worker stays registered.
			removeDimmingThread(window, this);
			return null;
		}

		/**
		 * Published values are only used as a signal; whatever the batch holds, one repaint is
		 * done.
		 */
		protected void process(java.util.List<Float> opacityList)
		{
			window.repaint();
		}

	}

	/**Determines whether this platform supports Translucent windows.
	 * @return - true if translucency is supported
	 */
	public static boolean isSupported()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
	}
}
