/*
 * Produces one "trend-calculation" report entry per trend point found under a piece of equipment,
 * with aggregate statistics taken from the trend historian. The request is parsed first. The where
 * clause may supply a time window, and the select clause decides which statistics are computed and
 * output. Those parse results are kept in fields that later drive doOutput. For each candidate
 * trend node, the shared field values are filled in before the where clause and output items read
 * them, and they are reset afterwards.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.OutputItem;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class TrendCalculationRequest extends Request
{
    /**
     * Set for each trend node before evalWhere runs, so a where clause can test the display name.
     */
    private Field displayName = createField("display-name", I18N_STRING, EvaluationCost.MEDIUM, null, null);

    private Field averageValue = createField("average-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field count = createField("count-sample", INT, EvaluationCost.MEDIUM, null, null);
    private Field minimumValue = createField("minimum-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field maximumValue = createField("maximum-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field totalValue = createField("total-value-sample", REAL, EvaluationCost.MEDIUM, null, null);

    /**
     * Both ends of the window stay null unless the where clause gives them; they are passed to the
     * historian unchanged.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Kept in the set's sorted order; getCalculatedData returns its results at the same indexes.
     */
    private TrendHistorianService.CalculationType[] calcs;

    @Override
    protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException
    {
        // The time bounds are pulled out and detached so the generic where parser never sees them
        // as predicates.
        Element afterElem = whereClause.getChild("after");
        if (afterElem != null)
        {
            startDate = parseDate(afterElem.getTextTrim());
            afterElem.detach();
        }

        Element beforeElem = whereClause.getChild("before");
        if (beforeElem != null)
        {
            endDate = parseDate(beforeElem.getTextTrim());
            beforeElem.detach();
        }

        // If the where clause held only the time bounds, every trend node passes the filter.
        if (whereClause.getChildren().isEmpty())
            return PredicateFactory.TRUE_PREDICATE;

        return super.parseWhereElement(whereClause);
    }

    private Date parseDate(String value) throws MalformedQueryException
    {
        try
        {
            return DateTimeField.parse(value);
        }
        catch (ParseException e)
        {
            // The original parse failure is kept as the cause so the bad date text can be traced.
            throw new MalformedQueryException("The value " + value + " is not in a proper format", e);
        }
    }

    @Override
    protected void parseSelectElement(Element selectClause) throws MalformedQueryException
    {
        // A sorted set drops duplicates, so asking for both average-value and total-value still
        // requests the total once.
        Set calcsCol = new TreeSet();
        // The count is always computed, even when not selected, because processTrendCandidates
        // needs it to build the average and to decide whether anything is written.
        calcsCol.add(TrendHistorianService.CALC_COUNT);
        for (Iterator it = selectClause.getChildren().iterator(); it.hasNext();)
        {
            Element selectElem = (Element) it.next();
            if (selectElem.getName().equalsIgnoreCase("average-value"))
            {
                outputItems.add(averageValue);
                // The average is derived as total / count rather than asked for from the
                // historian.
                calcsCol.add(TrendHistorianService.CALC_TOTAL);
            }
            else if (selectElem.getName().equalsIgnoreCase("count"))
            {
                outputItems.add(count);
            }
            else if (selectElem.getName().equalsIgnoreCase("minimum-value"))
            {
                outputItems.add(minimumValue);
                calcsCol.add(TrendHistorianService.CALC_MINIMUM);
            }
            else if (selectElem.getName().equalsIgnoreCase("maximum-value"))
            {
                outputItems.add(maximumValue);
                calcsCol.add(TrendHistorianService.CALC_MAXIMUM);
            }
            else if (selectElem.getName().equalsIgnoreCase("total-value"))
            {
                outputItems.add(totalValue);
                calcsCol.add(TrendHistorianService.CALC_TOTAL);
            }
        }
        // Unknown select element names add nothing, so calcs may hold only the count.
        calcs = (TrendHistorianService.CalculationType[]) calcsCol.toArray(new TrendHistorianService.CalculationType[0]);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        // With the historian stopped the request outputs nothing at all, not even errors.
        if (!TrendHistorianService.isRunning())
        {
            // Nothing to calculate without the trend historian.
            return;
        }

        if (location.isInCategory(2105344) || location.isInCategory(3145728))
        {
            CoreEquipmentNode eq = (CoreEquipmentNode) location;
            // Equipment that is detached, discovered-only or phantom is skipped.
            if (eq.isAttached() && !eq.isDiscovered() && !eq.isPhantom())
            {
                if (eq.isInCategory(524288))
                {
                    // Equipment in this category has its trend nodes directly as children rather
                    // than inside microblocks.
                    processTrendCandidates(context, eq.getSortedChildren());
                }
                else
                {
                    List mbAdapters = eq.getAllMicroblocks();
                    for (Iterator it = mbAdapters.iterator(); it.hasNext();)
                    {
                        MicroblockAdapter adapter = (MicroblockAdapter) it.next();
                        CoreNode mb = adapter.getNode();

                        List trendCandidates = mb.getSortedChildren();
                        if (TrendAdapter.isTrendNode(mb))
                        {
                            // A microblock that is itself a trend node is added after its own
                            // children, so it is processed last.
                            trendCandidates.add(mb);
                        }

                        processTrendCandidates(context, trendCandidates);
                    }
                }
            }
        }
    }

    private void processTrendCandidates(Context context, List children) throws Exception
    {
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            CoreNode child = (CoreNode) it.next();
            if (TrendAdapter.isTrendNode(child))
            {
                // Each candidate is handled in three steps: set the display name, evaluate the
                // where clause, then compute and write. The finally block resets the fields even
                // when a write throws.
                TrendAdapter ta = TrendAdapter.getMyAdapter(child);

                I18NField.Values holder = new I18NField.Values();
                // The untranslated name is the output value, while the system-locale name is the
                // one the where clause compares against.
                holder.value = ta.getReportDisplayName(null);
                holder.testValue = ta.getReportDisplayName(LanguageManager.getSystemLocale());
                displayName.setValue(holder);

                try
                {
                    // Evaluate to see whether entity should be produced
                    if (evalWhere(context, child))
                    {
                        // Try to write the object to XML and handle throttling
                        Context.DeferredWriteData deferred = context.writeDeferredItem(child, "trend-calculation", null);
                        if (deferred != null)
                        {
                            // Actually do the calculations
                            Object[] results =
                                    TrendHistorianService.getCalculatedData(child, startDate, endDate, calcs);
                            // A null result array still ends the deferred item, so the record can
                            // count toward maxcount.
                            if (results != null)
                            {
                                // Statistics that were not requested stay 0, which is what their
                                // unselected fields would hold.
                                int count = 0;
                                double minimum = 0;
                                double maximum = 0;
                                double total = 0;
                                // Results line up with calcs by index. For example, with calcs =
                                // [COUNT, TOTAL] and results [4, 10.0, …], count = 4 and total =
                                // 10.0, so the average is 2.5.
                                for (int i = 0; i < calcs.length; i++)
                                {
                                    TrendHistorianService.CalculationType type = calcs[i];
                                    if (type == TrendHistorianService.CALC_COUNT)
                                    {
                                        count = ((Integer) results[i]).intValue();
                                    }
                                    else if (type == TrendHistorianService.CALC_MINIMUM)
                                    {
                                        minimum = ((TrendDB.TrendSample) results[i]).value;
                                    }
                                    else if (type == TrendHistorianService.CALC_MAXIMUM)
                                    {
                                        maximum = ((TrendDB.TrendSample) results[i]).value;
                                    }
                                    else if (type == TrendHistorianService.CALC_TOTAL)
                                    {
                                        total = ((Double) results[i]).doubleValue();
                                    }
                                }

                                // When the window holds no samples, no values are written, though
                                // a retrieval error may still be reported below.
                                if (count > 0)
                                {
                                    averageValue.setValue(String.valueOf((count == 0) ? 0 : total / count));
                                    this.count.setValue(String.valueOf(count));
                                    minimumValue.setValue(String.valueOf(minimum));
                                    maximumValue.setValue(String.valueOf(maximum));
                                    totalValue.setValue(String.valueOf(total));

                                    //Now write the entry
                                    for (Iterator it2 = outputItems.iterator(); it2.hasNext();)
                                    {
                                        OutputItem item = (OutputItem) it2.next();
                                        item.output(context, child, null);
                                    }
                                }
                                // The historian appends one extra element after the calculations.
                                // It is Boolean.TRUE when trend data could not be fetched from the
                                // field.
                                if (results[calcs.length] == Boolean.TRUE)
                                {
                                    // If some samples were found, the message adds that the stored
                                    // data may be out of date.
                                    if (count > 0)
                                    {
                                        context.writeError(2010, "Could not retrieve trend data from field for \"" + child.getFullPath() + "\".  The data for that point is historical and may not be current.");
                                    }
                                    else
                                    {
                                        context.writeError(2010, "Could not retrieve trend data from field for \"" + child.getFullPath() + "\".");
                                    }
                                }
                            }

                            // tell Context that we are done generating XML for this piece of evidence
                            if (context.endDeferredItem(deferred))
                            {
                                // increment the number of records that we have written out
                                if (++recordCount == maxcount)
                                {
                                    throw new MaxCountExceededException();
                                }
                            }
                        }
                    }
                }
                finally
                {
                    // Clears the shared field values so nothing carries over to the next
                    // candidate.
                    reset();
                }
            }
        }
    }
}
