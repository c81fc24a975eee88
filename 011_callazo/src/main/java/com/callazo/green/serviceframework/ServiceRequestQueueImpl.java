package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.FIFOEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Queue of pending service requests held in a concurrent sorted set, so iteration order follows
 * the FIFOEntry ordering and iterating never fails while other threads add or remove entries.
 */
public class ServiceRequestQueueImpl implements ServiceRequestQueue {
    int sizeLimit = Integer.MAX_VALUE;

    protected final NavigableSet<FIFOEntry<ServiceWorkerFutureTask>> priorityQueue;

    public ServiceRequestQueueImpl(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        priorityQueue = new ConcurrentSkipListSet<FIFOEntry<ServiceWorkerFutureTask>>();
    }

    /**
     * The size check and the later add are separate steps, so concurrent callers can each pass the
     * check and push the size past the limit.
     */
    public boolean hasCapacity() {
        return priorityQueue.size() < sizeLimit;
    }

    /**
     * @param requestTask
     * @throws ServiceQueueCapacityExceededException
     *
     */
    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask requestTask)
            throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException {
        // A full queue throws instead of blocking or dropping an older entry.
        if (hasCapacity()) {
            final FIFOEntry<ServiceWorkerFutureTask> entry = new FIFOEntry<ServiceWorkerFutureTask>(requestTask);
            priorityQueue.add(entry);
            // Returns the task wrapped in the entry, the same object that was passed in.
            return entry.getEntry();
        }

        throw new ServiceQueueCapacityExceededException("No space left on the service queue.");
    }

    public void cancelAll() {
        priorityQueue.clear();
    }

    public void clear() {
        priorityQueue.clear();
    }

    /**
     * Cancels the request until it has been picked up by a workerthread from the ThreadPool
     *
     * @param request
     * @return
     */
    public boolean cancel(final CJServiceRequest request) {
        //TODO: Add requests level in the queue with an indexed binary tree or something so that
        //this can be done without needing to iterate the entire queue.

        FIFOEntry<ServiceWorkerFutureTask> fifoRequest;
        // Linear scan over the whole queue; only the first entry whose request equals the argument
        // is removed.
        for (Iterator<FIFOEntry<ServiceWorkerFutureTask>> it = priorityQueue.iterator(); it.hasNext();) {
            fifoRequest = it.next();
            if (fifoRequest.getEntry().getRequest().equals(request)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean contains(CJServiceRequest request) {
        //TODO: Should really improve this.
        final FIFOEntry<ServiceWorkerFutureTask> entry = new FIFOEntry<ServiceWorkerFutureTask>(new ServiceWorkerFutureTask(request, ""), -1L);
        for (FIFOEntry<ServiceWorkerFutureTask> nextEntry : priorityQueue) {
            if (entry.getEntry().getRequest().equals(nextEntry.getEntry().getRequest())) return true;
        }
        return false;
    }

    public int size() {
        return priorityQueue.size();
    }

    /**
     * Returns a copy of the current queue for serialization. This is not 100% accurate but very close.
     * Can be off by one or two but this function will not fail if items are modified while this function runs.
     *
     * @param size
     */
    public CJServiceRequest[] getQueueDump(int size) {
        // The size is read once up front; the queue may grow or shrink while it is copied.
        final int prioritySize = priorityQueue.size();

        if (prioritySize >= 500000) {
            // A zero or negative size is replaced only when the queue holds at least 500000
            // entries; for smaller queues a negative size makes the array allocation throw.
            if (size <= 0) size = 5000; // default max for very large queues
        }

        // When fewer requests are queued than the requested size, the trailing slots stay null.
        final CJServiceRequest[] copy = new CJServiceRequest[size];

        int i = 0;
        for (FIFOEntry<? extends ServiceWorkerFutureTask> aPriorityQueue : priorityQueue) {
            if (i >= size) break;
            copy[i++] = aPriorityQueue.getEntry().getRequest();
        }

        return copy;
    }


    /**
     * Finds the next request to execute
     *
     * @param semaphore
     * @return
     */
    @SuppressWarnings("unchecked")
    public ServiceWorkerFutureTask findNextExecutableRequest(final SemaphoreRequestSelector semaphore) {

        // Scans in queue order and hands back the first request the semaphore lets run, skipping
        // blocked ones so later requests are not held up behind them.
        final Iterator<FIFOEntry<ServiceWorkerFutureTask>> iterator = priorityQueue.iterator();

        while (iterator.hasNext()) {
            final FIFOEntry<ServiceWorkerFutureTask> fifoEntry = iterator.next();
            if (fifoEntry != null) {
                final CJServiceRequest req = fifoEntry.getEntry().getRequest();
                // The sequence number is narrowed to int, so it wraps once it passes
                // Integer.MAX_VALUE.
                req.setRequestNumber(((int) fifoEntry.getSeqNum()));
                try {
                    if (semaphore.isPermitRequired(req)) {
                        if (!semaphore.isValidRequest(req)) continue;
                    }
                    // Removal through the iterator takes this entry out of the set before the task
                    // is returned, so the same entry is not handed out twice by this iterator.
                    iterator.remove();
                    return fifoEntry.getEntry();
                } catch (RuntimeException t) {
                    iterator.remove();
                    throw t;
                }
            }
        }
        return null;
    }

    /**
     * Always returns null, whatever is passed.
     */
    public Object atomicCull(Object object) {
        return null;
    }

    protected Collection<FIFOEntry<ServiceWorkerFutureTask>> getBackingStore() {
        return priorityQueue;
    }
}
