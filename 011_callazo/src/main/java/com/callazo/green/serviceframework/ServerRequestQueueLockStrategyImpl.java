package com.callazo.green.serviceframework;

import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Responsible for adding and retrieving requests in a thread-safe Locking manner.
 *
 */
public class ServerRequestQueueLockStrategyImpl implements ServiceRequestQueue, SignalMechanism
{
    /**
     * Every access to the wrapped queue goes through accessQueueLock, so realQueue itself need not
     * be thread-safe.
     */
    private ServiceRequestQueue realQueue;
    ReentrantReadWriteLock accessQueueLock = new ReentrantReadWriteLock();
    /**
     * Counts queued work; addRequest acquires on it and waitAndRelease waits on it, which lets
     * consumers sleep until something arrives.
     */
    ConditionWaiter.ResourceZeroLatch queueCountdownWaiter = new ConditionWaiter.ResourceZeroLatch();
    private AtomicInteger maxQSize = new AtomicInteger(0);
    /**
     * Written under the write lock in updateMaxQSize but read with no lock, so a reader may see it
     * lag the matching maxQSize value.
     */
    private long timeOfMaxQSize;

    public ServerRequestQueueLockStrategyImpl(ServiceRequestQueue realQueue)
    {
        this.realQueue = realQueue;
    }

    public boolean hasCapacity()
    {
        return realQueue.hasCapacity();
    }

    /**
     * Inserts a request into the queue in a thread-safe manner and updates the new Max Q size.
     * @param processor The request to store in the QUeue.
     * @return The stored instance, if successful, otherwise exception is raised.
     */
    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask processor) throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException
    {
        try
        {
            // Taken inside the try, so if lock() threw, the finally would call unlock on a lock it
            // does not hold.
            writeLock();
            // If the queue rejects the request, the exception skips the timer, max-size update and
            // signal, so consumers are never woken for a request that was never stored.
            ServiceWorkerFutureTask returnVal = realQueue.addRequest(processor);
            processor.getRequest().startTimer();
            // Called under the write lock, so the check-then-set on maxQSize cannot race with
            // another add.
            updateMaxQSize();
            // Signals while still holding the write lock, so a woken consumer cannot find the
            // queue before the new request is in it.
            signalAndAcquire();
            return returnVal;
        }
        finally
        {
            writeUnlock();
        }
    }

    private void updateMaxQSize()
    {
        int size = realQueue.size();
        // Records only a new high-water mark; e.g. sizes 3, 5, 4 leave maxQSize at 5 with the time
        // it first reached 5.
        if (maxQSize.get() < size)
        {
            maxQSize.set(size);
            timeOfMaxQSize = System.currentTimeMillis();
        }
    }

    protected int getMaxQSize()
    {
        return maxQSize.get();
    }

    protected long getTimeOfMaxQSize()
    {
        return timeOfMaxQSize;
    }

    /**
     * {@inheritDoc}
     */
    public void cancelAll()
    {
        try
        {
            writeLock();
            realQueue.cancelAll();
        }
        finally
        {
            writeUnlock();
        }
    }

    @Override
    public void clear()
    {
        try
        {
            writeLock();
            realQueue.clear();
        }
        finally
        {
            writeUnlock();
        }
    }

    /**
     * Hard-cancel a request.
     *
     * @param r The request to hard-cancel
     * @return true if the request was canceled, false if it could not be found
     */
    @Override
    public boolean cancel(CJServiceRequest r)
    {
        try
        {
            writeLock();
            return realQueue.cancel(r);
        }
        finally
        {
            writeUnlock();
        }
    }


    @Override
    public boolean contains(CJServiceRequest request)
    {
        try
        {
            readLock();
            return realQueue.contains(request);
        }
        finally
        {
            readUnlock();
        }
    }

    @Override
    public int size()
    {
        try
        {
            readLock();
            return realQueue.size();
        }
        finally
        {
            readUnlock();
        }
    }

    @Override
    public CJServiceRequest[] getQueueDump(int size)
    {
        try
        {
            readLock();
            return realQueue.getQueueDump(size);
        }
        finally
        {
            readUnlock();
        }
    }

    /**
     * Iterate over the list and find the first request that wants to run.
     *
     * @param semaphore selects which requests may run
     * @return Encapsulates the work requested to run, may be an available instance or no instance if list is empty
     * or a request needs to wait for some external event to run
     */
    @Override
    public ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphore)
    {
        try
        {
            // A write lock rather than a read lock, since choosing a request can take permits and
            // change the queue.
            writeLock();
            return realQueue.findNextExecutableRequest(semaphore);
        }
        finally
        {
            writeUnlock();
        }
    }


    public Object atomicCull(Object object)
    {
        try
        {
            writeLock();
            return realQueue.atomicCull(object);
        }
        finally
        {
            writeUnlock();
        }
    }

    /**
     * Exposes the same lock used internally, so callers can group several queue operations into
     * one atomic step.
     */
    public ReentrantReadWriteLock getQueueLock()
    {
        return accessQueueLock;
    }

    public ConditionWaiter.ResourceWaiter getQueueEventWaiter()
    {
        return queueCountdownWaiter;
    }

    private void readLock()
    {
        accessQueueLock.readLock().lock();
    }

    private void writeLock()
    {
        accessQueueLock.writeLock().lock();
    }

    private void readUnlock()
    {
        accessQueueLock.readLock().unlock();
    }

    private void writeUnlock()
    {
        accessQueueLock.writeLock().unlock();
    }

    @Override
    public void waitAndRelease() throws InterruptedException
    {
        // Blocks until the latch reports queued work; InterruptedException is passed on so a
        // shutting-down worker can exit.
        queueCountdownWaiter.await();
    }

    @Override
    public void signalAndAcquire()
    {
        try
        {
            // An interrupt here is swallowed, so the request stays queued even if the signal was
            // lost; the interrupt flag is not restored.
            queueCountdownWaiter.acquire();
        }
        catch (InterruptedException e)
        {/* NOOP */}
    }
}
