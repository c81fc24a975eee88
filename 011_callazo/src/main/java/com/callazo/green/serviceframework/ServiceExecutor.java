/*
 * Runs service tasks on a fixed-size worker pool and counts submitted and completed tasks. A queue
 * bounded at maxThreshold holds tasks waiting for a thread, and when it is full the rejection
 * handler only logs a fault. After each task finishes, afterExecute frees one slot in the
 * threshold latch, which callers wait on through waitForRequestSlotAndAcquire.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.NamedDefaultThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ServiceExecutor extends ThreadPoolExecutor
{
	private final ConditionWaiter.ResourceTopLatch	thresholdResourceWaiter;
	private final AtomicLong						submittedRequestsCount = new AtomicLong(0);
	private final AtomicLong						completedRequestsCount = new AtomicLong(0);

	public ServiceExecutor(String serviceName, int workerPoolSize, int maxThreshold)
	{
		// Core and maximum sizes are equal, so the pool never grows past workerPoolSize; the
		// twelve-hour keep-alive also retires idle core threads because of allowCoreThreadTimeOut
		// below.
		super(workerPoolSize, workerPoolSize, 12, TimeUnit.HOURS,
			new LinkedBlockingQueue(maxThreshold),
			new NamedDefaultThreadFactory(serviceName + "-worker"),
			new ServiceTaskRejectionHandler(serviceName));
		thresholdResourceWaiter = new ConditionWaiter.ResourceTopLatch(maxThreshold);
		allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(Runnable command)
	{
		// Counted before delegating, so a task that the pool rejects still counts as submitted.
		submittedRequestsCount.incrementAndGet();

		super.execute(command);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		completedRequestsCount.incrementAndGet();
		// Runs on the worker thread after every task, whether it ended normally or threw.
		freeRequestSlot();
	}

	public void freeRequestSlot()
	{
		try
		{
			thresholdResourceWaiter.free();
		}
		catch (InterruptedException e)
		{/* NOOP */}
	}
	public void waitForRequestSlotAndAcquire() throws InterruptedException
	{
		thresholdResourceWaiter.await();
	}

	public AtomicLong getSubmittedRequestsCount()
	{
		return submittedRequestsCount;
	}
	public AtomicLong getCompletedRequestsCount()
	{
		return completedRequestsCount;
	}

	private static class ServiceTaskRejectionHandler implements RejectedExecutionHandler
	{
		private final String serviceName;
		public ServiceTaskRejectionHandler(String serviceName)
		{
			this.serviceName = serviceName;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
		{
			// The task is dropped here and nothing is thrown back to the caller of execute.
			CJProduct.logFault("Service:["+ serviceName +"] Rejected task:["+ r +"]");
		}
	}

	public ConditionWaiter.ResourceWaiter getThresholdWaiter()
	{
		return thresholdResourceWaiter;
	}
}
