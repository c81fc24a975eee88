package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

/**
 * This interface defines a queue that can be either prioritized or be timedfifo. It also allows
 * control of the queue when an item is added that it is full and an item needs to be removed.
 * <p/>
 */
public interface ServiceRequestQueue {
    /**
     * Returns true if the queue has capacity and can accept new requests
     *
     * @return true if it can accept
     */
    public boolean hasCapacity();

    /**
     * Adds request to queue, return null or exception if unable to add
     *
     * @param newRequestTask request to add to queue
     * @return the item added to the queue after an atomic operation.
     * @throws ServiceQueueCapacityExceededException if the queue is full
     * @throws ServiceRequestRejectedException       if the request is rejected
     */
    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask newRequestTask) throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException;

    /**
     * Cancels the requests in the queue and empties the queue
     */
    public void cancelAll();

    /**
     * Empties the queue but doesn't cancel anything
     */
    public void clear();

    /**
     * returns true if the queue had the item on it already and was removed.
     *
     * @param request request to be removed.
     * @return true if found and removed
     */
    public boolean cancel(CJServiceRequest request);

    /**
     * returns true if the queue has the item on it already
     *
     * @param request request to be to be found
     * @return true if found
     */
    public boolean contains(CJServiceRequest request);

    /**
     * @return the number of requests in the queue.
     */
    public int size();

    /**
     * Lists the jobs in the queue with an upper bound to some number.  This is for diagnostics
     * and is used so an arbitrarily long list will not fill up the memory
     *
     * @param upperBound how far to limit the dump
     * @return a list.
     */
    public CJServiceRequest[] getQueueDump(int upperBound);

    /**
     * Find the next request to dispatch if one is available.
     *
     * @return a ServiceTask from the queue eligible for dispatching.
     */
    public ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphoreRequestSelector);

    /**
     * Method called by outside process to reorder tasks in the queue.
     *
     * @param selector defines which task/request to extract from the queue
     * @return the item to be extracted from the queue or null if none
     */
    public Object atomicCull(Object selector);

}
