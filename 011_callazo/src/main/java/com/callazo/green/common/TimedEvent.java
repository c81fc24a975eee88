package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The TimedEvent object gives the ability to run a task at a specified time.  The
 * intent is that the class will be subclassed to provide the implementation of the
 * task.  Additionally, subclasses can reschedule themselves to occur at intervals
 * in the future by making calls to reschedule several minutes into the future.
 * The list below shows the basic flow of how a task is scheduled, run and
 * rescheduled.
 * <br/><br/>
 * Sample Flow: 
 * <ul>
 *   <li>
 * Application creates an instance of a subclass of TimedEvent and calls schedule
 * on it to execute right away.
 *   </li>
 *   <li>
 * Dynamically, the execution thread decides to run this task.  It
 * calls run on the task which in turn performs the required task.
 *   </li>
 *   <li>
 * While running, the TimedEvent reschedules itself to execute at some time
 * in the future (by calling reschedule).
 *   </li>
 *   <li>
 * The timer thread reschedules this TimedEvent and then goes back to sleep
 * until the TimedEvent is ready to be executed again.
 *   </li>
 *   <li>
 * Once it is time, the execution thread again executes this TimedEvent.
 *   </li>
 * </ul>
 *
 */
public abstract class TimedEvent {
    /**
     * Listeners are shared by every TimedEvent; addIfNew keeps one listener from being registered
     * twice.
     */
    private static ListenerList<Listener> listeners = new ListenerList<Listener>();
    private boolean shouldRun;
    private Date scheduleExecutionDate;
    /**
     * Guards shouldRun and scheduleExecutionDate so a reschedule cannot re-queue an event that
     * unschedule has just cancelled.
     */
    private Object lock = new Object();

    public static void addListener(Listener l) {
        listeners.addIfNew(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Returns the name of this TimedEvent.  The name identifies the event,
     * for example when a fault raised by it is logged.
     * @return the name of this TimedEvent
     */
    public abstract String getName();

    /**
     * This method is called by the Timer Thread at the scheduled time.  This
     * method should perform the required task and then reschedule itself, if
     * the task needs be rescheduled.
     */
    public abstract void run();

    /**
     * Schedule this task to occur immediately.
     */
    public final void schedule() {
        schedule(0);
    }

    /**
     * Schedule this task to occur at 'initialDelay' seconds from now.
     * @param initialDelay start this task at some distance in the future.  The distance is computed in seconds.
     */
    public final void schedule(int initialDelay) {
        // Seconds are widened to long before multiplying, so large delays do not overflow int; 60
        // gives now + 60000 ms.
        scheduleImpl(CJIO.currentTimeMillis() + initialDelay * 1000L);
    }

    /**
     * Schedule this task to occur at a specific date in the future.
     * @param date a Date object representing the time at which this event should be scheduled.
     */
    public final void schedule(Date date) {
        scheduleImpl(date.getTime());
    }

    private void scheduleImpl(long time) {
        synchronized (lock) {
            // schedule always re-arms the event, even after unschedule, while reschedule only acts
            // when this flag is still set.
            shouldRun = true;
            scheduleExecutionDate = new Date(time);
            // An event already queued at another time is not removed here, so scheduling twice
            // leaves two queue entries and it runs twice.
            execThread.addEvent(scheduleExecutionDate, this);
        }

        // Listeners are notified outside the lock so a listener that calls back into this event
        // cannot deadlock on it.
        for(Listener listener : listeners) {
            listener.schedule(this);
        }
    }

    /**
     * Reschedules this event and bases the distance based on the current time.
     * This method may generally only be called by a subclass.
     * @param delay a value representing the number of seconds from now.
     */
    protected final void reschedule(int delay) {
        rescheduleImpl(CJIO.currentTimeMillis() + delay * 1000L);
    }

    /**
     * Reschedules this event to occur at a specific time/date in the future.
     * This method may generally only be called by a subclass.
     * @param date a Date object representing the time at which this event should be scheduled.
     */
    protected final void reschedule(Date date) {
        rescheduleImpl(date.getTime());
    }

    /**
     * Reschedules this event and bases the distance based on the scheduled execution date of the
     * current execution.
     * This method may generally only be called by a subclass.
     * @param numDays a value representing the number of days from the scheduled execution date
     */
    protected final void rescheduleInDays(int numDays) {
        Calendar cal = Calendar.getInstance();
        // Counts from the last scheduled time rather than now, so a run that starts late does not
        // drift the daily slot; scheduleExecutionDate must already be set.
        cal.setTime(scheduleExecutionDate);
        // Adding DAY_OF_YEAR through Calendar keeps local wall-clock time across daylight-saving
        // changes, unlike adding 86400000 ms per day.
        cal.add(Calendar.DAY_OF_YEAR, numDays);
        rescheduleImpl(cal.getTimeInMillis());
    }


    private void rescheduleImpl(long time) {
        synchronized (lock) {
            // Skips re-queuing when unschedule ran first, yet listeners below are still told of a
            // reschedule.
            if (shouldRun) {
                scheduleExecutionDate = new Date(time);
                execThread.addEvent(scheduleExecutionDate, this);
            }
        }

        for(Listener listener : listeners) {
            listener.reschedule(this);
        }
    }

    /**
     * Do not schedule this object to be run at all.
     */
    public final void unschedule() {
        synchronized (lock) {
            shouldRun = false;
            // Removes one queued entry of this event, the first one found in time order.
            execThread.removeEvent(this);
        }

        for (Listener listener : listeners) {
            listener.unschedule(this);
        }
    }

    /**
     * Returns true if this TimedEvent is scheduled and not yet executed.
     *
     * @return true if this TimedEvent is scheduled and not yet executed
     */
    public boolean isScheduled() {
        // Scans the whole queue, so the cost grows with the number of queued events.
        return execThread.isScheduled(this);
    }

    /**
     * This timer thread is the heart of the TimedEvent object.  This object
     * maintains a sorted queue of events to run.  It runs the first event
     * when the time is right.
     */
    private static final ExecutionThread execThread = new ExecutionThread();

    public static void stopExecutionThread() {
        execThread.stopThread();
    }

    /**
     * Returns the live map; callers must synchronize on it before reading it, as this thread
     * mutates it.
     */
    public static SortedMap getPriorityQueue() {
        return execThread.getPriorityQueue();
    }

    private static final class ExecutionThread extends Thread {
        /**
         * Keys are Dates; a value is either a single TimedEvent or a List of the events that share
         * that exact time.
         */
        private TreeMap priorityQueue;
        private volatile boolean running;

        private ExecutionThread() {
            super("Timed Event Thread");
            setDaemon(true);
            priorityQueue = new TreeMap();
            running = true;
            start();
        }

        private void stopThread() {
            running = false;
            // Interrupt wakes the thread from wait so it sees running == false promptly.
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
            }
        }

        private SortedMap getPriorityQueue() {
            return priorityQueue;
        }

        private boolean isScheduled(TimedEvent event) {
            synchronized (priorityQueue) {
                // events sharing a time slot are stored together in a List
                for (Object item : priorityQueue.values()) {
                    if (item instanceof List ? ((List) item).contains(event) : item.equals(event)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Add a TimedEvent to this timer.  This event will be executed at the specified time.
         * Once executed, this TimedEvent is removed from the queue.
         * @param time when to execute this event
         * @param event the TimedEvent that should be executed
         */
        private void addEvent(Date time, TimedEvent event) {
            synchronized (priorityQueue) {
                // put replaces any existing entry, so the old value is merged back in as a List to
                // keep both events.
                Object oldval = priorityQueue.put(time, event);
                if (oldval != null) {
                    if (oldval instanceof List) {
                        ((List) oldval).add(event);
                        priorityQueue.put(time, oldval);
                    }
                    else {
                        List newlist = new ArrayList(2);
                        newlist.add(oldval);
                        newlist.add(event);
                        priorityQueue.put(time, newlist);
                    }
                }
                // Wakes the execution thread so it recomputes its wait when the new event is
                // earlier than the current head.
                priorityQueue.notify();
            }
        }

        /**
         * Removes an TimedEvent from the queue of events to be run.
         * @param event the TimedEvent to be removed
         * @return true if removed
         */
        private boolean removeEvent(TimedEvent event) {
            synchronized (priorityQueue) {
                for (Iterator it = priorityQueue.values().iterator(); it.hasNext();) {
                    Object item = it.next();
                    if (item instanceof List) {
                        List mylist = (List) item;
                        if (mylist.remove(event)) {
                            if (mylist.isEmpty()) {
                                // A time slot whose list becomes empty is dropped so firstKey
                                // never yields an empty slot.
                                it.remove();
                                priorityQueue.notify();
                            }
                            return true;
                        }
                    } else if (item.equals(event)) {
                        it.remove();
                        priorityQueue.notify();
                        return true;
                    }
                }
                return false;
            }
        }

        public void run() {
            while (running) {
                Object item = null;
                synchronized (priorityQueue) {
                    try {
                        while (priorityQueue.isEmpty()) {
                            // Spurious wakeups and notify from addEvent both loop back to re-check
                            // the queue.
                            priorityQueue.wait();
                        }
                        Date firstDate = (Date) priorityQueue.firstKey();
                        long eventtime = firstDate.getTime();
                        long waittime = eventtime - CJIO.currentTimeMillis();
                        if (waittime > 0) {
                            // After a timed wait the loop starts over and re-reads the head, since
                            // an earlier event may have been added meanwhile.
                            priorityQueue.wait(waittime);
                        }
                        else {
                            // The whole slot is taken out before running, so an event rescheduling
                            // itself to the same time lands in a fresh slot.
                            item = priorityQueue.remove(firstDate);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                // Events run outside the queue lock so run() can call schedule, reschedule or
                // unschedule without blocking.
                if (item != null) {
                    if (item instanceof List) {
                        List mylist = (List) item;
                        for (Iterator iter = mylist.iterator(); iter.hasNext();) {
                            TimedEvent event = (TimedEvent) iter.next();
                            executeEvent(event);
                        }
                    }
                    else {
                        executeEvent((TimedEvent) item);
                    }
                }
            }
        }

        private void executeEvent(TimedEvent event) {

            for(Listener listener : listeners) {
                listener.preExecute(event);
            }
            try {
                event.run();
                // postExecute is skipped when run throws; only preExecute is guaranteed.
                for(Listener listener : listeners) {
                    listener.postExecute(event);
                }
            } catch (Exception e) {
                // Only Exception is caught, so one failing event does not stop the thread; an
                // Error still ends it.
                CJProduct.logFault("Timed Event \"" + event.getName() + "\" threw unexpected exception: ", e);
            }
        }
    }

    public interface Listener {

        void schedule(TimedEvent event);

        void reschedule(TimedEvent event);

        void unschedule(TimedEvent event);

        void preExecute(TimedEvent event);

        void postExecute(TimedEvent event);
    }
}
