package com.callazo.green.common.service;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size pool of Worker threads that take requests handed over by dispatchWorker and report
 * back through workerGroupEvent so the owner's manageWorkQueue loop can dispatch more.
 */
public class CJServiceThreadPool
{
	static private final CJTrace trace = new CJTrace(CJServiceThreadPool.class);

	private int number;
	private CJServiceImplBase myService;
	private Object startWorkerEvent = new Object();
	private Object workerGroupEvent = new Object();
	private List requests = new ArrayList(1);
	private ThreadGroup group;
	private int numberAvailable;
	private IRequestSelector queueSelector;
	private CJService.ErrorHandler errorHandler;
	private int[] numberTimesRun;
	private long[] aveRunTime;
	/**
	*
	* @param numberThreads int  specifies the number of concurrent worker threads
	* @param service CJServiceImplBase  the particular service object for this pool
	* @param errorHandler CJService.ErrorHandler
	* @param queueSelector IRequestSelector
	*/
	public CJServiceThreadPool(int numberThreads, CJServiceImplBase service, 
			CJService.ErrorHandler errorHandler, IRequestSelector queueSelector)
	{
		// The stats arrays and the thread count are both sized from this value, so a worker index
		// always falls inside numberTimesRun and aveRunTime.
		number = numberThreads;
		this.errorHandler = errorHandler;
		this.queueSelector = queueSelector;

		numberTimesRun = new int[number];
		aveRunTime = new long[number];
		group = new ThreadGroup("Worker Group");
		for(int i = 0; i < numberThreads; i++)
		{
			Worker t = new Worker(group, "Worker"+i, i);
			numberTimesRun[i] = 0;
			aveRunTime[i] = 0;
			t.start();
		}
		// Workers are started before myService is assigned, but they only touch it inside doWork,
		// which needs a request that can only arrive through dispatchWorker after construction.
		myService = service;
		numberAvailable = number;
	}
	public void close()
	{
		// Every thread in the group is a Worker, so the array holds Workers; slots past the live
		// count stay null and are skipped.
		Worker[] tlist = new Worker[number];
		group.enumerate(tlist);
		for(int i = 0; i < tlist.length; i++)
		{
			Worker t = tlist[i];
			if(t != null)
				t.setDone();
		}
		synchronized(startWorkerEvent)
		{
			// Pending requests are dropped before the wake-up, so woken workers find an empty
			// list, get null back and see stillrunning false.
			requests.clear();
			startWorkerEvent.notifyAll();
		}
		// Waits at most about number - 1 seconds for the workers to end, e.g. 4 threads gives up
		// to 3 one-second sleeps, then returns even if some are still running.
		int j = number;
		while(group.activeCount() != 0 && --j != 0)
		{
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
	}
	public boolean isWorkerAvailable()
	{
		if(numberAvailable > 0)
			return true;
		return false;
	}
	public void dispatchWorker(CJServiceRequest r)
	{
		synchronized(startWorkerEvent)
		{
			requests.add(r);
			// Decremented under startWorkerEvent but incremented by workers without that lock; the
			// count is only a hint for manageWorkQueue.
			numberAvailable--;
			startWorkerEvent.notifyAll();
		}
	}
	public void waitForEvent(int timeout)
	{
		synchronized(workerGroupEvent)
		{
			try{workerGroupEvent.wait(timeout);}catch(InterruptedException e){}
		}
	}
	public void notifyOfEvent()
	{
		synchronized(workerGroupEvent)
		{
			workerGroupEvent.notifyAll();
		}
	}
	/**
	 * Returns null when woken with nothing queued, such as during close or on a spurious wake-up;
	 * callers must handle null.
	 */
	public CJServiceRequest waitForWork()
	{
		CJServiceRequest request = null;
		synchronized(startWorkerEvent)
		{
			if(requests.size() > 0)
			{
				request = (CJServiceRequest)requests.remove(0);
				return request;
			}
			try{startWorkerEvent.wait();}catch(InterruptedException e){}
			if(requests.size() > 0)
				request = (CJServiceRequest)requests.remove(0);
		}
		return request;
	}
	public synchronized String displayStatList()
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < number; i++)
			buf.append(""+i + " - " + numberTimesRun[i] + " : " + aveRunTime[i] + "\r\n");
		return buf.toString();
	}
	public synchronized void updateStats(int threadNum, int timesRun, long execTime)
	{
		numberTimesRun[threadNum] = timesRun;
		// timesRun is at least 1 here because Worker increments it before calling, so the division
		// is by a non-zero value.
		aveRunTime[threadNum] = execTime / timesRun;
	}
/**
* manageWorkQ
* Gives a thread pool owner the chance to make scheduling decisions and provides a
* convenient place to inject specific behavior.
* Typically a loop of this form would be used.
*
*   	while(true)
*   		manageWorkQueue(...);
*
  *@param q CJServiceRequestQ
  *@param selector IRequestSelector
  */
	public void manageWorkQueue(CJServiceRequestQ q, IRequestSelector selector)
	{
		// Returns after a worker finishes or after 1 second, whichever comes first, so the queue
		// is rechecked at least once a second.
		waitForEvent(1000);
		//First priority, new event!
		if(trace.verbose)
			trace.info("New event arrived...");
		//OK, if we have a worker available, go find a request that needs work!
		while(isWorkerAvailable() && q.size() > 0)
		{
			// A null result means nothing queued can run yet; the loop stops rather than spinning
			// and waits for the next event.
			CJServiceRequest r = q.findValidRequest();

			//Hooray, we have some work to do!
			if(r != null)
			{
				dispatchWorker(r);
				continue;
			}
			else
			{
				//OK, look, there's plethera o' work, but none of it can be done at this time
				//need to wait 'til next time ---
				if(trace.verbose)
					trace.info("No valid request to process, wait til next event.");
				break;
			}
		}//end getting request to do work on
		if(!isWorkerAvailable() && q.size() != 0)
			if(trace.detail)
				trace.info("No workers available .. continue waiting. " + q.size());

	}
	public IRequestSelector getQueueSelector()
	{
		return queueSelector;
	}
	private class Worker extends Thread
	{
		volatile boolean stillrunning;
		int number;
		int timesRun;
		CJTimer executeTimer;
		/**
			Information on each worker so we can provide information on how well
			things are really behaving ...
		*/
		public Worker(ThreadGroup group, String name, int number)
		{
			super(group, name);
			stillrunning = true;
			this.number = number;
			executeTimer = new CJTimer();
			timesRun = 0;
			cumTime = 0;
		}
		public void run()
		{
			if(trace.general)
				trace.info("Worker thread running: " + getName());
			while(stillrunning)
			{
				try
				{
					CJServiceRequest request = waitForWork();
					executeTimer.clear();
					if(stillrunning == false)
						break;
					if(request != null)
					{
						timesRun++;
						try
						{
							doWork(request);
						}
						finally
						{
							// Runs even if doWork throws, so a semaphore taken for the request is
							// always given back.
							queueSelector.requestCompleted(request);
							numberAvailable++;
						}
						int time = (int) executeTimer.elapsed();
						cumTime += time;
						updateStats(number, timesRun, cumTime);
					}
				}
				catch(Throwable t)
				{
					// Handler calls are serialized across all workers; returning false ends only
					// this worker's thread.
					synchronized(errorHandler)
					{
						boolean keepRunning = errorHandler.throwableCaughtInRun(t);
						if(!keepRunning)
							break;
					}
				}
				finally
				{
					// Runs on every pass, including a pass where waitForWork returned null; the
					// available count is only raised when a request was taken.
					notifyOfEvent();
				}
			}
			if(trace.general)
				trace.info("Worker thread ending: " + getName());
		}
		public void setDone()
		{
			stillrunning = false;
		}
		private void doWork(CJServiceRequest r)
		{
			if(trace.detail)
				trace.info("Work for " + getName());

			CJServiceRequestMonitor monitor = r.getRequestMonitor();
			if(monitor != null)
				monitor.requestStarted(r);

			try
			{
				myService.processRequest(r);
			}
			catch(CJException e)
			{
				r.setResultFailure(e);
			}
			catch(RuntimeException e)
			{
				r.setResultFailure(new CJException("Throwable caught in run()", e));
				throw e;
			}
			finally
			{
				r.setFinished();
				r.doCallback();

				if (monitor != null)
					monitor.requestCompleted(r);
			}
		}
		long cumTime;
	}
}
