/*
 * Carries one unit of work for a service: a type, a priority, an argument object, an optional
 * callback and monitor, and the outcome. The service thread records the outcome by marking the
 * request finished and, on failure, storing the exception. getResults returns the same field as
 * getArgs, so setResults replaces the arguments.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJException;

import java.util.concurrent.Semaphore;

public class CJServiceRequest
{
    /**
     * Default requester; its shouldExecute always answers true.
     */
    public static final CJServiceRequester noOpRequestor = new CJServiceRequester()
    {
        public boolean shouldExecute(CJServiceRequest request)
        {
            return true;
        }
    };

    public final static int TYPE_NULL = 0;
    public final static int TYPE_MULTI = 1;

    public final static int TYPE_USER = 100; //start your own

    /**
     * Higher values are served sooner: the queue puts CRITICAL at the head and DIRT at the tail.
     */
    public final static int PRIORITY_DIRT = 0;
    public final static int PRIORITY_BACKGROUND = 10;
    public final static int PRIORITY_NORMAL = 20;
    public final static int PRIORITY_HIGH = 30;
    public final static int PRIORITY_CRITICAL = 40;

    private int requestNumber = 0;

    private int type, priority;
    private Object args;
    private CJServiceCallback callback;
    private int groupId;
    private Semaphore semaphore;
    private CJServiceRequester requester = noOpRequestor;

    //null unless someone wants to know about this request
    private CJServiceRequestMonitor requestMonitor = null;
    /**
     * Set together with finished by setResultFailure; null after finishing means success.
     */
    private CJException resultException;
    private boolean finished;
    private boolean autoMark = true;

    public CJServiceRequest(int type,int priority,Object args,CJServiceCallback cb)
    {
        this.type = type;
        this.priority = priority;
        this.args = args;
        this.callback = cb;
    }

    public int getRequestNumber()
    {
        return requestNumber;
    }

    public void setRequestNumber(int number)
    {
        this.requestNumber = number;
    }

    public int getType()
    {
        return(type);
    }

    public CJServiceRequestMonitor getRequestMonitor()
    {
        return requestMonitor;
    }

    public int getPriority()
    {
        return(priority);
    }

    public Object getArgs()
    {
        return(args);
    }

    public CJServiceCallback getCallback()
    {
        return callback;
    }
    
    /**
     * True only once the request has finished with a stored exception, so a pending request never
     * counts as failed.
     */
    public boolean failed()
    {
        return (finished && resultException != null);
    }
    
    public boolean isFinished()
    {
        return finished;
    }
    
    public int getGroupId()
    {
        return groupId;
    }
    
    public CJException getResultFailure()
    {
        return resultException;
    }
    
    /**
     * Also marks the request finished, so storing an exception is enough to end it.
     */
    public void setResultFailure(CJException e)
    {
        finished = true;
        resultException = e;
    }

    public void setGroupId(int id)
    {
        this.groupId = id;
    }

    /**
     * set CJServiceRequestMonitor to get callbacks about the state of this requests
     * progress.
     * @param requestMonitor the monitor to notify, or null for none
     */
    public void setRequestMonitor(CJServiceRequestMonitor requestMonitor)
    {
        this.requestMonitor = requestMonitor;
    }

    public void setRequester(CJServiceRequester requester)
    {
        this.requester = requester;
    }

    public boolean autoMark()
    {
        return autoMark;
    }

    public void setDisableAutoMark(boolean value)
    {
        this.autoMark = value;
    }

    /**
     * Delegates to the requester, which defaults to noOpRequestor and then answers true.
     */
    public boolean shouldExecute()
    {
        return requester.shouldExecute(this);
    }

    protected void setFinished()
    {
        finished = true;
    }

    public void setResults(Object results)
    {
        args = results;
    }
    
    public Object getResults()
    {
        return args;
    }

    public Semaphore getSemaphore()
    {
        return semaphore;
    }

    public void setSemaphore(Semaphore semaphore)
    {
        this.semaphore = semaphore;
    }
        
    /**
     * Gives the failure message once finished with an exception, "Success." once finished without
     * one, and "PENDING." before that.
     */
    public String toString()
    {
        if (finished)
        {
            if (failed())
            {
                return "" + getResultFailure().getMessage();
            }
            else
            {
                return "Success.";
            }
        }
        else
        {
            return "PENDING.";
        }    
    }
    
    /**
     * Requests match when priority, type and group id are equal and their arguments are non-null,
     * of the same class and equal; requests with null arguments never match, not even themselves,
     * so the queue's exists and removeThis cannot find them.
     */
    public boolean equals(Object that)
    {
        CJServiceRequest r = (CJServiceRequest)that;
        if (getPriority() == r.getPriority() && getType() == r.getType() && 
            getGroupId() == r.getGroupId() && getArgs() != null && r.getArgs() != null)
        {
            if (getArgs().getClass() ==  r.getArgs().getClass())
            {
                return (getArgs().equals(r.getArgs()));
            }
        }
        return false;
    }

    /**
     * Does nothing when no callback was given.
     */
    public void doCallback()
    {
        if (getCallback() != null)
            getCallback().serviceCompleted(this);
    }
}
