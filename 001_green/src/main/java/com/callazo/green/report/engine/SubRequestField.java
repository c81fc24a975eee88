/*
 * Adapts a SubRequest to the Field interface: writing the field runs the subrequest's output for
 * the same location and target, and resetting the field resets the subrequest.
 */
package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

public class SubRequestField extends Field
{
    private SubRequest subreq;

    public SubRequestField (String name, String dataType, EvaluationCost cost, SubRequest subreq)
    {
        this.subreq = subreq;
        init(name, dataType, cost, null, null);
    }

    @Override
    public void output (Context context, CoreNode location, Object targetObject) throws SAXException
    {
        subreq.output(context, location, targetObject);
    }

    @Override
    public void reset ()
    {
        subreq.reset();
    }
}
