/*
 * Base for requests nested under a parent Request. Instead of a select list it outputs every field
 * in allFields, and it tests candidates against the parent's where predicate rather than one of
 * its own. output sets canTest while doOutput runs, unwraps TreeWalkerException causes as Request
 * does, and ends quietly on MaxCountExceededException without marking the limit. Each tested
 * target is followed by reset, which resets the parent's predicate with respect to this subrequest
 * and then the base state.
 */
package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.Iterator;

import org.xml.sax.SAXException;

public abstract class SubRequest extends BaseRequest
{
    protected String attrName = null;
    /**
     * True only while output runs doOutput, as read through canTest(); the finally block clears it
     * even when doOutput throws.
     */
    protected boolean canTest = false;
    protected Request parentRequest;

    protected SubRequest (Request parentRequest)
    {
        this.parentRequest = parentRequest;
    }

    protected void init()
    {
        // Copies allFields into outputItems in order, and lists those needing comms in
        // outputCommFields for processOutputItems.
        outputItems.addAll(allFields);
        for (Iterator it = allFields.iterator(); it.hasNext();)
        {
            Field field = (Field)it.next();
            if (field.needsCom())
                outputCommFields.add(field);
        }
    }

    public final void output (Context context, CoreNode location, Object targetObject) throws SAXException
    {
        try
        {
            try
            {
                canTest = true;
                doOutput(context, location, targetObject);
            }
            catch (TreeWalkerException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof Exception)
                    throw ((Exception)cause);
                else if (cause instanceof Error)
                    throw ((Error)cause);
                else
                {
                    throw new InternalEngineException("Unexpected error", e);
                }
            }
            finally
            {
                canTest = false;
            }
        }
        catch (MaxCountExceededException e)
        {
            // stop output without marking the limit
        }
        catch (ReportCancelledException e)
        {
            throw e;
        }
        catch (SAXException e)
        {
            throw e;
        }
        catch (InternalEngineException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error processing request", e);
        }
    }


    public abstract void doOutput (Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception;

    protected void testAndOutput (Context context, String elementName, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException
    {
        try
        {
            // do comms for the high cost level, if necessary
            doCommIfNecessary(context, predicateCommFields, EvaluationCost.HIGH, targetObject);

            // The parent's where predicate decides the match and is evaluated across its own cost
            // levels; comms at the high level were already done above.
            if (parentRequest.evalWhere(context, targetObject))
                processOutputItems(context, elementName, location, targetObject);
            else
                context.reportProgress();
        }
        finally
        {
            reset();
        }
    }

    protected void processOutputItems (Context context, String elementName, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException
    {
        context.reportProgress();

        // The record element is written with no location and no privilege check, and it does not
        // advance any record count.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, elementName, null);

        // write output
        for (Iterator it = outputItems.iterator(); it.hasNext();)
        {
            OutputItem item = (OutputItem)it.next();

            // do comms for output items, if necessary
            doCommIfNecessary(context, outputCommFields, null, targetObject);
            item.output(context, location, targetObject);
        }

        context.endDeferredItem(deferred);
    }

    @Override
    protected void reset ()
    {
        // Resets the parent's where predicate with respect to this subrequest before resetting the
        // base state.
        parentRequest.where.resetForSubrequest(this);
        super.reset();
    }

    public boolean canTest ()
    {
        return canTest;
    }

}
