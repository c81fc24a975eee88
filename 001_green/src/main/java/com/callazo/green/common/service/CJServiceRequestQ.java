/*
 * Keeps pending service requests in a synchronized list ordered by priority and lets a taker block
 * until one arrives. add places each request by priority and wakes a waiting remover; remove takes
 * the head, waiting once when empty; cancel empties the list and hands each drained request to a
 * callback. With a thread pool, add also notifies the pool and findValidRequest takes the first
 * request the pool's selector accepts.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CJServiceRequestQ
{
    private static final CJTrace trace = new CJTrace(CJServiceRequestQ.class);

    protected final List<CJServiceRequest> contents;
    CJServiceThreadPool threadPool = null;

    public CJServiceRequestQ()
    {
        contents = Collections.synchronizedList(new LinkedList<CJServiceRequest>());
    }

    /**
     * @param threadPool the new CJServiceRequestQ will let the threadPool know when
     * a new item is added.
     */
    public CJServiceRequestQ(CJServiceThreadPool threadPool)
    {
        this();
        this.threadPool = threadPool;
    }

    /**
     * Read-only view backed by the live list, so it shows later changes.
     */
    public List getContentsView() 
    {
        return Collections.unmodifiableList(contents);
    }

    public boolean exists(CJServiceRequest r)
    {
        synchronized(contents)
        {
            return contents.contains(r);
        }
    }

    public boolean isEmpty()
    {
        synchronized(contents)
        {
           return contents.isEmpty();
        }
    }

    /**
     * An empty queue or DIRT goes to the tail, CRITICAL to the head ahead of earlier CRITICAL
     * requests. Other priorities go just behind the last request of equal or higher priority, or
     * to the head if none. Example: priorities 30, 20, 20, 10 plus a new 20: the scan back from
     * the tail stops at the 20 at index 2 and inserts at 3.
     */
    public void add(CJServiceRequest r)
    {
        synchronized(contents)
        {
            int priority = r.getPriority();
            if (contents.isEmpty() || priority == CJServiceRequest.PRIORITY_DIRT) 
            {
                contents.add(r);
            }
            else if (priority == CJServiceRequest.PRIORITY_CRITICAL)
            {
                contents.add(0,r);
            }
            else
            {
                // insert behind the last request of equal or higher priority, or at the head if none
                int index = 0;
                ListIterator<CJServiceRequest> it = contents.listIterator(contents.size());
                while (it.hasPrevious())
                {
                    CJServiceRequest req = it.previous();
                    if (priority <= req.getPriority())
                    {
                        index = it.nextIndex() + 1;
                        break;
                    }
                }
                contents.add(index,r);
            }
            contents.notify();
        }
        // The pool is told after the list lock is released.
        if (threadPool != null)
        {
            threadPool.notifyOfEvent();
        }
    }

    /**
     * elements are removed... the <code>cancelCallback</code> is called on
     * each of them.
     * @param cancelCallback called for each removed request
     */
    public void cancel(QueueItemCancelled cancelCallback)
    {
        // The list is copied and cleared under the lock, and the callback runs afterwards without
        // it; the notify lets a remove blocked on the empty list return null at once.
        List itemsToCancel = null;
        synchronized(contents)
        {
            itemsToCancel = new ArrayList<>(contents.size());
            itemsToCancel.addAll(contents);
            contents.clear();
            contents.notify();
        }
        if (itemsToCancel.size() > 0)
            trace.info("Discarding " + itemsToCancel.size() + " from queue");
        for (Object anItemsToCancel : itemsToCancel)
        {
            CJServiceRequest r = (CJServiceRequest) anItemsToCancel;
            cancelCallback.itemRemoved(r);
        }
    }

    /**
     * Waits once, up to timeout ms, only when the list is empty, and returns null if it is still
     * empty after a timeout, an interrupt or a wakeup from cancel. A timeout of 0 waits without
     * limit.
     */
    public CJServiceRequest remove(int timeout)
    {
        synchronized(contents)
        {
            if (contents.isEmpty())
            {
                try {
                    contents.wait(timeout);
                } catch(InterruptedException e) {
                    if (trace.detail)
                        trace.info("remove() timeout on");
                }
                if (contents.isEmpty())
                    return null;
            }
            return contents.remove(0);
        }
    }

    /**
     * Matches with equals, so it removes the first request with equal priority, type, group and
     * arguments, not necessarily the same object.
     */
    public boolean removeThis(CJServiceRequest r)
    {
        synchronized(contents)
        {
            Iterator<CJServiceRequest> it = contents.iterator();
            while (it.hasNext())
            {
                CJServiceRequest request = it.next();
                if (request.equals(r))
                {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    public void removeAll()
    {
        synchronized(contents)
        {
            contents.clear();
        }
    }

    public int size()
    {
        synchronized(contents)
        {
            return contents.size();
        }
    }

    /**
     * Without a pool this falls back to remove(1), waiting at most 1 ms.
     */
    public CJServiceRequest findValidRequest()
    {
        if (threadPool != null)
        {
            IRequestSelector rs = threadPool.getQueueSelector();
            synchronized(contents)
            {
                Iterator<CJServiceRequest> it = contents.iterator();
                while (it.hasNext())
                {
                    CJServiceRequest request = it.next();
                    if (rs.isValidRequest(request))
                    {
                        it.remove();
                        return request;
                    }
                }
                return null;
            }
        }
        else
            return remove(1);
    }
    interface QueueItemCancelled
    {
        public void itemRemoved(CJServiceRequest r);
    }
}
