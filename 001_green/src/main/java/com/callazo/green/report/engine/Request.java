/*
 * Base for top-level report requests. init reads the select list into output items and comm
 * fields, builds the where predicate, reads the optional max-count and collects the predicate's
 * cost levels. outputList or output opens a deferred "result-list" element, runs the subclass's
 * doOutput and then closes the element. Subclasses pass candidates to testAndOutput, which
 * evaluates the predicate level by level and, on a match, writes one record with every output
 * item. Reaching maxcount raises MaxCountExceededException, which ends the list and marks the
 * limit in the context.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.xml.sax.SAXException;

public abstract class Request extends BaseRequest implements OutputItem
{
    protected String attrName;
    protected Predicate where;
    /**
     * Filled once by computeWhereCosts during init; it is never empty after init.
     */
    protected Set whereCosts = new TreeSet();
    /**
     * Counts the records written in the current list; each outputList or output call restarts it
     * at zero.
     */
    protected int recordCount = 0;
    /**
     * Zero or a negative value means no limit, since recordCount is at least 1 when compared; with
     * 3, the third written record stops the list.
     */
    protected int maxcount = 0;

    protected void init (Element elem) throws MalformedQueryException
    {
        // The select child must be present, because parseSelectElement iterates its children
        // directly; a missing where yields TRUE_PREDICATE.
        parseSelectElement(elem.getChild("select"));
        where = parseWhereElement(elem.getChild("where"));
        attrName = elem.getAttributeValue("name");

        Element maxCountElem = elem.getChild("max-count");
        if (maxCountElem != null)
        {
            try
            {
                // A value such as "ten" is rejected; zero and negative values parse and impose no
                // limit.
                maxcount = Integer.parseInt(maxCountElem.getTextTrim());
            }
            catch (NumberFormatException e)
            {
                throw new MalformedQueryException("Content of <max-count> element is illegal, must be an integer.", e);
            }
        }

        // where must be initialized before call to this method
        computeWhereCosts();
    }

    /**
     * Collects the distinct non-free costs in the where tree, or the free cost alone when there are
     * none; the sorted set lets evalWhere try cheaper levels before expensive ones.
     */
    private void computeWhereCosts ()
    {
        where.accept(new Predicate.Visitor()
        {
            public void visit (Predicate pred)
            {
                EvaluationCost cost = pred.getCost();
                if (cost != EvaluationCost.FREE)
                    whereCosts.add(cost);
            }
        });
        // Without this, a where made only of free predicates gives an empty set, the loop in
        // evalWhere never runs and every record matches unevaluated.
        if (whereCosts.isEmpty())
            whereCosts.add(EvaluationCost.FREE);
    }

    @Override
    public List getSubRequests()
    {
        return subrequests;
    }

    protected Predicate parseWhereElement (Element whereClause) throws MalformedQueryException
    {
        if (whereClause != null)
        {
            Element predElem = (Element)whereClause.getChildren().get(0);  // the schema guarantees a child is there
            return PredicateFactory.createPredicate(predElem, this);
        }
        else
            return PredicateFactory.TRUE_PREDICATE;
    }

    protected void parseSelectElement (Element selectClause) throws MalformedQueryException
    {
        for (Iterator it = selectClause.getChildren().iterator(); it.hasNext();)
        {
            Element selectElem = (Element)it.next();
            if (selectElem.getName().equalsIgnoreCase("field"))
            {
                // A field element, matched in any case, is looked up by its trimmed text; output
                // follows the order of the select list.
                Field field = (Field)fieldLookupMap.get(selectElem.getTextTrim());
                outputItems.add(field);
                if (field.needsCom())
                    outputCommFields.add(field);
            }
            else  // must be sub request
            {
                // Any other child goes through RequestFactory, so its name must have the get-...
                // form.
                Request subReq = RequestFactory.createRequest(selectElem);
                outputItems.add(subReq);
            }
        }
    }

    /**
     * Evaluates the predicate one cost level at a time, doing comms for that level first, and
     * stops as soon as the result is decided; if every level leaves it undecided, the record
     * matches. With no costly predicates it evaluates once at the free level.
     */
    protected boolean evalWhere (Context context, Object obj)
    {
        for (Iterator it = whereCosts.iterator(); it.hasNext();)
        {
            EvaluationCost cost = (EvaluationCost)it.next();

            // do comms for this cost level, if necessary
            doCommIfNecessary(context, predicateCommFields, cost, obj);

            Predicate.Result res = where.doesMatch(context, cost, obj);
            if (res == Predicate.TRUE)
                return true;
            else if (res == Predicate.FALSE)
                return false;
        }
        return true;
    }

    public final void outputList (Context context, List locationList) throws SAXException
    {
        recordCount = 0;

        // Opens the list element with the request's name; it is closed only when processing ends
        // normally or stops at maxcount, not when an exception is rethrown.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "result-list", attrName);

        // Locations the operator cannot access are dropped; when none remain, an error is written
        // and an empty result-list is still opened and closed.
        List accessibleLocs = CoreNodeUtility.accessibleNodes(locationList);
        if (accessibleLocs.isEmpty())
            context.writeError(ErrorNumber.UNKNOWN, "Access denied, no privilege to view starting location(s)");

        try
        {
            for (Iterator it = accessibleLocs.iterator(); it.hasNext();)
            {
                CoreNode loc = (CoreNode)it.next();
                try
                {
                    doOutput(context, loc, loc);
                }
                catch (TreeWalkerException e)
                {
                    // Rethrowing the cause lets the catches below sort it, so a
                    // MaxCountExceededException wrapped during tree walking still ends the list
                    // normally.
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
            }
        }
        catch (MaxCountExceededException e)
        {
            // The limit ends the whole list, so no later locations are processed; the list is
            // still closed below.
            context.markMaxCountReached(maxcount);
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

        context.endDeferredItem(deferred);
    }

    /**
     * Same flow as outputList for one location and an explicit target, as used when this request
     * is an output item of another record.
     */
    public final void output (Context context, CoreNode location, Object targetObject) throws SAXException
    {
        recordCount = 0;

        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "result-list", attrName);

        try
        {
            try
            {
                doOutput(context, location, targetObject);
            }
            catch (TreeWalkerException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof Exception)
                    throw ((Exception)cause);
                else if (cause instanceof RuntimeException)
                    throw ((RuntimeException)cause);
                else if (cause instanceof Error)
                    throw ((Error)cause);
                else
                {
                    throw new InternalEngineException("Unexpected error", e);
                }
            }
        }
        catch (MaxCountExceededException e)
        {
            context.markMaxCountReached(maxcount);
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

        context.endDeferredItem(deferred);
    }


    public abstract void doOutput (Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception;

    protected void testAndOutput (Context context, String elementName, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException
    {
        try
        {
            // A candidate that fails the predicate still counts as progress.
            if (evalWhere(context, targetObject))
                processOutputItems(context, elementName, location, targetObject);
            else
                context.reportProgress();
        }
        finally
        {
            // reset runs even when writing throws, including MaxCountExceededException, so
            // predicate state from one candidate does not reach the next.
            reset();
        }
    }

    protected void processOutputItems (Context context, String elementName, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException
    {
        context.reportProgress();

        // A record without a location is written only for administrators; one with a location
        // needs view privilege on that node.
        if ((location == null && context.getOperator().isAdministrator()) || (location != null && location.hasViewPriv()))
        {
            Context.DeferredWriteData deferred = context.writeDeferredItem(location, elementName, null);
            // When writeDeferredItem returns null, the record is skipped: no comms and no output
            // items.
            if (deferred != null)
            {
                // do comms for output items
                doCommIfNecessary(context, outputCommFields, null, targetObject);

                // we have a match, so write output
                for (Iterator it = outputItems.iterator(); it.hasNext();)
                {
                    OutputItem item = (OutputItem)it.next();
                    item.output(context, location, targetObject);
                }

                // complete the record and increment the record count
                if (context.endDeferredItem(deferred))
                {
                    // Only records that endDeferredItem reports as written count; with maxcount 2,
                    // the second written record raises MaxCountExceededException once it is
                    // complete.
                    if (++recordCount == maxcount)
                        throw new MaxCountExceededException();
                }
            }
        }
    }

    @Override
    protected void reset ()
    {
        where.reset();
        super.reset();
    }
}
