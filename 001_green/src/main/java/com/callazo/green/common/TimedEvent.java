package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Schedule an event to run at a certain time.
 */
public abstract class TimedEvent {
	/**
	 * Cleared only by unschedule(). reschedule checks it, so an unscheduled event stays out of the
	 * queue even if its running run() asks to reschedule.
	 */
	private boolean shouldRun;
	// Keep track of what date/time we are scheduled for so rescheduleInDays can work off
	// a consistent time
	private Date scheduleExecutionDate;
	private Object lock = new Object();

	public abstract void run();				// must be implemented in sub-class!

	/**
	 * Get a user-visible name that can be used for this event.
	 */
	public abstract String getName();

	/**
	 * Schedule this event for immediate execution.
	 */
	public final void schedule() {
		schedule(0);
	}

	/**
	 * Schedule this event for execution after a specified delay.
	 * @param initialDelay How long to wait for first execution in seconds.
	 */
	public final void schedule(int initialDelay) {
		// The long multiply keeps large delays from overflowing int. 3,000,000 seconds is
		// 3,000,000,000 ms, which is above Integer.MAX_VALUE.
		scheduleImpl(CJIO.currentTimeMillis() + initialDelay * 1000L);
	}

	/**
	 * Schedule this event for execution at a specified time.
	 * @param date The time at which the event is to be run.
	 */
	public final void schedule(Date date) {
		scheduleImpl(date.getTime());
	}

	/**
	 * Implementation to get this scheduled at the specified time.
	 * @param time the time at which this should be run.
	 */
	private void scheduleImpl(long time) {
		synchronized (lock) {
			shouldRun = true;
			scheduleExecutionDate = new Date(time);
			// Remove first so the event is queued at most once, at the new time.
			execThread.removeEvent(this);
			execThread.addEvent(scheduleExecutionDate, this);
		}
	}
	
	/**
	 * Reschedule this event for a later time.
	 * This method should only be called from within the run() method!
	 * @param delay How long to wait before next execution in seconds.
	 */
	protected final void reschedule(int delay) {
		rescheduleImpl(CJIO.currentTimeMillis() + delay * 1000L);
	}

	/**
	 * Reschedule this event for a later time.
	 * This method should only be called from within the run() method!
	 * @param date Time at which to run this event again.
	 */
	protected final void reschedule(Date date) {
		rescheduleImpl(date.getTime());
	}

	/**
	 * Reschedule this event to run again in numDays days (which might be 7 for a weekly event).
	 * @param numDays How many days after the current scheduled time to run.
	 */
	protected final void rescheduleInDays(int numDays) {
		// Counts from the last scheduled time rather than now, so a weekly event does not drift by
		// however long run() took. Calendar.add on a day field keeps the wall-clock hour across
		// daylight-saving changes. Needs an earlier schedule call, since a null date fails here.
		Calendar cal = Calendar.getInstance();
		cal.setTime(scheduleExecutionDate);
		cal.add(Calendar.DAY_OF_YEAR, numDays);
		rescheduleImpl(cal.getTimeInMillis());
	}

	private void rescheduleImpl(long time) {
		synchronized (lock) {
			// A due entry is removed from the queue before run() is called, so rescheduling only
			// adds. If unschedule() ran meanwhile, shouldRun is false and nothing is re-added.
			if (shouldRun) {
				scheduleExecutionDate = new Date(time);
				execThread.addEvent(scheduleExecutionDate, this);
			}
		}
	}

	/**
	 * Unschedule this event.  Will attempt to take it out of the event queue.  Will never
	 * run again.
	 */
	public final void unschedule() {
		synchronized (lock) {
			shouldRun = false;
			execThread.removeEvent(this);
		}
	}

	/**
	 * Check if this event is scheduled anytime soon to run.  In general this will be true
	 * unless this is currently running.
	 * @return True if this is scheduled to run.
	 */
	public boolean isScheduled() {
		return execThread.isScheduled(this);
	}
	

	/**
	 * Started when the class loads and marked daemon, so it never holds the JVM open by itself.
	 */
	private static final ExecutionThread execThread = new ExecutionThread();

	public static void stopExecutionThread() {
		execThread.stopThread();
	}

	/**
	 * Return the priority queue so that we can peek into it and see what is there.
	 * This is intended for debugging!
	 * @return How the events are laid out in the scheduling thread.
	 */
	public static SortedMap getPriorityQueue() {
		return execThread.getPriorityQueue();
	}

	private final static class ExecutionThread extends Thread {
		private TreeMap priorityQueue = new TreeMap();
		private volatile boolean running = true;

		private ExecutionThread() {
			super("Timed Event Thread");
			setDaemon(true);
			start();
		}

		private void stopThread() {
			running = false;
			// The interrupt breaks any wait. The loop then sees running is false and exits, and
			// join waits for the event in progress to finish.
			interrupt();
			try {
				join();
			} catch (InterruptedException ignore) {
			}
		}

		private SortedMap getPriorityQueue() {
			return priorityQueue;
		}

		private boolean isScheduled(TimedEvent event) {
			synchronized (priorityQueue) {
				return priorityQueue.containsValue(event);
			}
		}

		private void addEvent(Date time, TimedEvent event) {
			synchronized (priorityQueue) {
				Object oldValue = priorityQueue.put(time, event);
				if (oldValue != null) {		// there was already an entry at this time, replace it with a list
					if (oldValue instanceof List) {		// we already have a list.
						List mylist = (List) oldValue;
						mylist.add(event);
						// put has already replaced the list with the single event, so the list
						// must be put back after appending. Events sharing one Date key run in the
						// order they were added.
						priorityQueue.put(time, oldValue);	// put the list back...
					} else {		// have to put a list back in
						List newList = new ArrayList(2);
						newList.add(oldValue);		// put what we had back in there...
						newList.add(event);
						priorityQueue.put(time, newList);
					}
				}
				priorityQueue.notify();		// schedule may have changed, wake the execution thread
			}
		}
		
		private boolean removeEvent(TimedEvent event) {
			synchronized (priorityQueue) {
				Iterator it = priorityQueue.values().iterator();		// man, this is gonna be ugly, a linear search
				while (it.hasNext()) {
					Object item = it.next();
					if (item instanceof List) {
						List mylist = (List)item;
						if (mylist.remove(event)) {		// success!
							if (mylist.isEmpty()) {
								it.remove();
								priorityQueue.notify();		// wake up the execution thread in case it was waiting on this event
							}
							return true;
						}
					} else {	// it's one event
						if (item.equals(event)) {			// found it!
							it.remove();
							priorityQueue.notify();		// wake up the execution thread in case it was waiting on this event
							return true;
						}
					}
				}
			}		
			return false;		// nope, didn't remove it
		}

		public void run() {
			while (running) {
				Object item = null;
				synchronized (priorityQueue) {
					try {
						while (priorityQueue.isEmpty())
							priorityQueue.wait();
						Date firstDate = (Date)priorityQueue.firstKey();
						long eventTime = firstDate.getTime();
						long waitTime = eventTime - CJIO.currentTimeMillis();
						// After a timed wait the loop goes round and re-reads the earliest key.
						// addEvent or removeEvent may have changed it, and their notify() cuts the
						// wait short.
						if (waitTime > 0)
							priorityQueue.wait(waitTime);
						else		// event has come due already! Time to handle it!
							item = priorityQueue.remove(firstDate);
					} catch (InterruptedException ignore) {}
				}
				// got some work to do!
				if (item != null) {
					if (item instanceof List) {		// got a List of events
						List mylist = (List)item;
						Iterator eventIt = mylist.iterator();
						while (eventIt.hasNext()) {
							TimedEvent event = (TimedEvent)eventIt.next();
							executeEvent(event);
						}
					} else	// got one event
						executeEvent((TimedEvent)item);
				}
			}
		}

		private void executeEvent(TimedEvent event) {
			try {
				event.run();
			} catch (Exception e) {
				CJProduct.logFault("Timed Event \"" + event.getName() + "\" threw unexpected exception: ", e);
			}
		}
	}
}
