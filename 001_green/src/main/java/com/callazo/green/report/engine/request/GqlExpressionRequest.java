/*
 * Evaluates named sets of GQL expressions at each output location and writes at most one result
 * per set. parseSelectElement builds an ExpressionSet for each "expression-set" child of the
 * select clause, holding its name and its trimmed "expression" texts in order. doOutput opens a
 * deferred "gql-expression" item, lets every set write into it, and counts the location toward the
 * max only when endDeferredItem returns true.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.OutputItem;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class GqlExpressionRequest extends Request
{
    /**
     * Filled in document order by parseSelectElement and read by doOutput for every location.
     */
    private List exprSets = new ArrayList();

    protected void parseSelectElement(Element selectClause) throws MalformedQueryException
    {
        for (Iterator iterator = selectClause.getChildren("expression-set").iterator(); iterator.hasNext();)
        {
            Element selectElem = (Element) iterator.next();

            ExpressionSet set = new ExpressionSet();
            set.init(selectElem);
            exprSets.add(set);
        }
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        Context.DeferredWriteData deferred = context.writeDeferredItem(location, "gql-expression", null);
        // When writeDeferredItem returns null, the location is skipped entirely and not counted.
        if (deferred != null)
        {
            for (Iterator iterator = exprSets.iterator(); iterator.hasNext();)
            {
                ExpressionSet exprSet = (ExpressionSet) iterator.next();
                exprSet.output(context, location, targetObject);
            }

            // each written location counts as 1 unit towards "max"
            if (context.endDeferredItem(deferred))
            {
                // recordCount and maxcount are inherited from Request. The exception is thrown
                // when the count reaches maxcount exactly; for example, with maxcount 10 it is
                // thrown as the tenth written location is counted.
                recordCount++;
                // do max count check here.
                if (recordCount == maxcount)
                {
                    throw new MaxCountExceededException();
                }
            }
        }
    }

    /**
     * The expressions in a set act as fallbacks: output tries them in order, and every item it
     * writes is an "eval" item labelled with the set's name.
     */
    private static class ExpressionSet implements OutputItem
    {
        private String name;
        private List exprs = new ArrayList();

        protected void init(Element elem) throws MalformedQueryException
        {
            // JDOM returns null here when the "name" attribute is absent.
            name = elem.getAttributeValue("name");

            for (Iterator iterator = elem.getChildren("expression").iterator(); iterator.hasNext();)
            {
                Element exprElem = (Element) iterator.next();
                exprs.add(exprElem.getTextTrim());
            }
        }

        /**
         * If every expression is invalid, hidden or evaluates to null, the set writes nothing for
         * this location.
         */
        public void output(Context context, CoreNode location, Object targetObject) throws SAXException
        {
            for (Iterator iterator = exprs.iterator(); iterator.hasNext();)
            {
                String gql = (String) iterator.next();

                try
                {
                    CoreNode.ExpInfo info = location.evalToExpInfo(gql);
                    // An expression whose target node the session cannot view is skipped silently,
                    // and evaluation moves on to the next one.
                    if (!info.node.hasViewPriv())  // check priv early
                    {
                        continue;
                    }
                    boolean isUploadable = info.node.getIsUploaded();
                    if (isUploadable)
                    {
                        // values uploaded from the device are read through the field data session
                        location.getSession().useFieldDataSession();
                    }
                    // do NOT check priv - already checked above
                    String val = CoreNode.eval(info, isUploadable, false);
                    // A null value also falls through to the next expression instead of writing an
                    // empty item.
                    if (val == null)
                    {
                        continue;
                    }
                    // write normal item
                    context.writeSimpleItem("eval", name, val);
                }
                catch (CoreExpressionException e)
                {
                    // invalid expression - try the next one
                    continue;
                }
                catch (CJException e)
                {
                    // the gql is valid, but some runtime error happened - write an error item
                    context.writeSimpleItem("eval", name, ErrorNumber.UNKNOWN, e);
                }
                return; // stop after the first expression that produced a value or an error
            }
        }
    }
}
