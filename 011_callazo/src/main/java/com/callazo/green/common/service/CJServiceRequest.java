/*
 * Carries one unit of work for a service queue: a type, a priority, an argument object that is
 * later overwritten with the results, and an optional completion callback. Callers order requests
 * with compareTo and may gate them through a semaphore and a requester veto. They then mark each
 * request finished or failed and call doCallback. Completion, cancellation and timing live in
 * plain fields without synchronization. An optional RequestStat is created lazily and filled in
 * when the request finishes.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class CJServiceRequest implements Comparable {
	/**
	 * Default requester that never vetoes, so a request runs unless setRequester installs another
	 * requester.
	 */
	public static final CJServiceRequester noOpRequestor = new CJServiceRequester() {
		public boolean shouldExecute(CJServiceRequest request) {
			return true;
		}
	};

	public static final int TYPE_NULL = 0;
	public static final int TYPE_MULTI = 1;

	public static final int TYPE_USER = 100;

	public static final int PRIORITY_DIRT = 0;
	public static final int PRIORITY_BACKGROUND = 10;
	public static final int PRIORITY_NORMAL = 20;
	public static final int PRIORITY_HIGH = 30;
	public static final int PRIORITY_CRITICAL = 40;
       /**
        * Maps the five priority constants to display names for getPriorityDisplayString.
        */
       private static final HashMap<Integer,String> priorityMap=new HashMap<Integer,String>();
    static{
        priorityMap.put(PRIORITY_DIRT, "Dirt");
        priorityMap.put(PRIORITY_BACKGROUND, "Background");
        priorityMap.put(PRIORITY_NORMAL, "Normal");
        priorityMap.put(PRIORITY_HIGH, "High");
        priorityMap.put(PRIORITY_CRITICAL, "Critical");
    }
	private int requestNumber = 0;

	private int type, // Type of Request
			priority; // Priority

	private Object args; // Service Request Arguments

	private CJServiceCallback callback;

	private int groupId;

	private Semaphore semaphore; // Will acquire 1 permit prior to being executed and release the permit after being executed

	private CJServiceRequester requester = noOpRequestor;
	private CJServiceRequestMonitor requestMonitor = null;

	private CJException resultException; // null if there was no exception
	private CJException resultThrowableFromRun; // null if there was no throwable
	private boolean finished;
	private boolean cancel;
	private boolean operationCancelled;
	private boolean autoMark = true;

	private CJTimer timer;
	private RequestStat stat = null;

	public CJServiceRequest(int type, int priority, Object args, @Nullable CJServiceCallback cb) {
		this.type = type;
		this.priority = priority;
		this.args = args;
		this.callback = cb;
	}

	public int getRequestNumber() {
	 return requestNumber;
	}

	public void setRequestNumber(int number) {
		requestNumber = number;
	}

	public int getType() {
		return type;
	}

	public CJServiceRequestMonitor getRequestMonitor() {
		return requestMonitor;
	}

	public int getPriority() {
		return priority;
	}

	public Object getArgs() {
		return args;
	}

	public CJServiceCallback getCallback() {
		return callback;
	}

	/**
	 * Failed only once finished with a stored failure; setResultThrowableFromRun does not set
	 * finished, so it also needs setFinished or setResultFailure.
	 */
	public boolean failed() {
		return finished && (resultException != null || resultThrowableFromRun != null);
	}

	public boolean isFinished() {
		return finished;
	}

	public int getGroupId() {
		return groupId;
	}

	public CJException getResultFailure() {
		return resultException;
	}

	/**
	 * Marks the request finished as well, but unlike setFinished it does not update the
	 * RequestStat.
	 */
	public void setResultFailure(CJException e) {
		finished = true;
		resultException = e;
	}

	public void setResultThrowableFromRun(CJException resultThrowableFromRun) {
		this.resultThrowableFromRun = resultThrowableFromRun;
	}

	public void setGroupId(int id) {
		this.groupId = id;
	}

	public void setRequestMonitor(CJServiceRequestMonitor requestMonitor) {
		this.requestMonitor = requestMonitor;
	}

	public void setRequester(CJServiceRequester requester) {
		this.requester = requester;
	}

	public boolean autoMark() {
		return autoMark;
	}

	public void setDisableAutoMark(boolean b) {
		autoMark = b;
	}

	public boolean shouldExecute() {
		return requester.shouldExecute(this);
	}

	/**
	 * Copies elapsed milliseconds into the stat if one exists; the value is -1 when startTimer was
	 * never called.
	 */
	public void setFinished() {
	 	finished = true;
		if (stat != null) {
			stat.elapsedTimeInMillis = getElapsed();
			stat.isRequestCompleted = true;
		}

	}

	public void cancelRequest() {
		cancel = true;
	}

	public boolean hasBeenCancelled() {
		return cancel;
	}

	/**
	 * Results overwrite the arguments in the same field, so getArgs returns the results after this
	 * call.
	 */
	public void setResults(Object results) {
		args = results;
	}

	public Object getResults() {
		return args;
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}

	/**
	 * The failure text prefers resultException over the throwable from run; the "" + turns a null
	 * message into "null".
	 */
	public String toString() {
		if (finished) {
			if (failed()) {
				CJException failure = getResultFailure() != null ? getResultFailure() : resultThrowableFromRun;
				return "" + failure.getMessage();
			}
			else
				return "Success.";

		} else {
			return "PENDING.";
		}
	}

	public void doCallback() {
		if (callback != null) {
			callback.serviceCompleted(this);
		}
	}

	/**
	 * Equal when priority, type and group id match and both args are non-null, of the same class
	 * and equal; a null args on either side makes two distinct requests unequal.
	 */
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null || getClass() != that.getClass())
			return false;

		CJServiceRequest r = (CJServiceRequest) that;

		if (getPriority() != r.getPriority())
			return false;
		if (getType() != r.getType())
			return false;
		if (getGroupId() != r.getGroupId())
			return false;

		// We need to be careful here because some args objects do not
		// implement .equals()
		if (getArgs() == null || r.getArgs() == null)
			return false;

		if (getArgs().getClass() != r.getArgs().getClass())
			return false;

		return getArgs().equals(r.getArgs());
	}

	/**
	 * Higher values sort first: a priority-30 request against a priority-20 one returns -1
	 * (BEFORE). Ties fall through to the higher type, then the higher group id. Args are ignored,
	 * so compareTo can return 0 where equals is false.
	 */
	public int compareTo(Object o) {
		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;

		CJServiceRequest that = (CJServiceRequest) o;

		if (this == that)
			return EQUAL;

		if (that.getPriority() > this.getPriority())
			return AFTER;
		if (this.getPriority() > that.getPriority())
			return BEFORE;

		if (that.getType() > this.getType())
			return AFTER;
		if (this.getType() > that.getType())
			return BEFORE;

		if (that.getGroupId() > this.getGroupId())
			return AFTER;
		if (this.getGroupId() > that.getGroupId())
			return BEFORE;

		return EQUAL;
	}

	/**
	 * Creates the timer on the first call and clears the same instance on later calls; until this
	 * is called, getElapsed returns -1.
	 */
	public void startTimer() {
		if (timer == null)
			timer = new CJTimer(0L, TimeUnit.MILLISECONDS);
		else
			timer.clear();
	}

	public long getElapsed() {
		long elapsed = -1L;
		if (timer != null)
			elapsed = timer.elapsed(TimeUnit.MILLISECONDS);
		return elapsed;
	}

	private void createRequestStat() {
		stat = new RequestStat(type);
	}

	/**
	 * Created on first access, taking the next number from RequestStat's shared counter;
	 * setFinished only updates the stat if it already exists.
	 */
	public RequestStat getRequestStat() {
		if (stat == null)
			createRequestStat();
		return stat;
	}

    /**
     * Priorities outside the five constants, e.g. 25, display as "Unknown".
     */
    public String getPriorityDisplayString(){
      String displayString= priorityMap.get(priority);
      return (displayString!=null?displayString:"Unknown");
    }

}
