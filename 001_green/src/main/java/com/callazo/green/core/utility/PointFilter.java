package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of TreeWalkerFilter that filters points based on a
 * set of criteria for node traversal by a tree walker.
 */
public class PointFilter
    implements TreeWalkerFilter
{
    List criteria;
    List expressions;

    public PointFilter(List criteria, List expressions)
    {
        this.criteria = criteria;
        this.expressions = expressions;
    }

    /**
     * The interface for user defined criterion that can be applied
     * to a point node to determine if it should be processed
     */
    public static interface FilterCriterion
    {
        /**
         * Tests the given node against the criterion
         *
         * @param node A CoreNode to be tested
         * @return TRUE if the node should be processed, FALSE otherwise
         */
        public boolean validate(CoreNode node);
    }

    public boolean shouldProcessNode(CoreNode node)
    {
        Iterator it;
        boolean result = true;

        //process all of the criteria, if all are true, then we process the
        //node further, otherwise it is rejected, period.
        for (it = criteria.iterator(); it.hasNext() && result; )
        {
            FilterCriterion fCrit = (FilterCriterion) it.next();
            result = fCrit.validate(node);
        }

        //we've passed all of the criteria (if any), do we have to process the 
        //expressions as well?
        if (result)
        {
            // Expressions run only when a field data session is present, and only for nodes that
            // passed every criterion.
            if (node.getSession().getFieldDataSession() != null)
            {
                //process all of the expressions, if any of these fail, we currently
                //still allow the node to be processed
                for (it = expressions.iterator(); it.hasNext();)
                {
                    try
                    {
                        String expression = (String) it.next();
                        node.evalAndWait(expression);
                    }
                    catch (CoreExpressionException ex)
                    {
                    }
                    catch (CJException e1)
                    {

                    }
                }
            }
        }

        return result;
    }

    public List getFilteredChildren(CoreNode node)
    {
       CoreNode linkNode = null;

        //these node types are followed to their ~target
        if ((node.getNodeType() == 2)
            || (node.getNodeType() == 71))
        {
            try
            {
               linkNode = node.evalToNode("~target");
              return linkNode.getChildrenByCategory(48, true);
            }
            catch (CoreExpressionException cee)
            {
               // If ~target cannot be evaluated, the result is null, not an empty list, so callers
               // must check for null.
               return null;
            }
        }
        else
          return node.getChildrenByCategory(48, true);

    }

    public static class IsPointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            return node.isInCategory(64);
        }
    }

    public static class BacnetTypePointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            return node.isInCategory(320);
        }
    }

    public static class PhysicalTypePointCriterion
            implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            boolean result = false;

            // Any point in category 64 with an Expander_Number child counts; otherwise only the
            // listed node types do.
            if( node.isInCategory (64) && node.hasChild(PointCollator.EXPANDER_NUMBER) )
            {
                result = true;
            }

            else {

                switch(node.getNodeType())
                {
                    case 241 :
                    case 242 :
                    case 243 :
                    case 244 :
                    case 256 :
                    case 269 :
                    case 270 :
                    case 272 : {
                        result = true;
                        break;
                    }

                    default :
                        result = false;
                }


            }


            return result;
        }
    }

    public static class NetworkTypePointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            boolean result = false;

            //Is this a network point?
            if( node.getNodeType() == 506 ||
                node.getNodeType() == 609 ||
                node.getNodeType() == 610 ||
                node.getNodeType() == 611 ||
                node.getNodeType() == 612 ||
                node.getNodeType() == 619
                    )
            {
                result = true;
            }

            return result;
        }
    }

    public static class LockedPointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            boolean result = false;

            if (node.isInCategory(64))
            {
                try
                {
                    switch(node.getNodeType())
                    {
                        case 243 :
                        case 244 : {
                            // Types 243 and 244 keep Locked under input/; all other points keep it
                            // directly. An expression error means not locked.
                            result = node.eval("input/Locked").equals("true");
                            break;

                        }

                        default :
                            result = node.eval("Locked").equals("true");

                    }
                }
                catch (CoreExpressionException ex)
                {
                    result = false;
                }
            }

            return result;
        }
    }

    public static class AlarmStatusPointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {


            try
            {
	            // Both flags are evaluated before the category check, so this can wait on nodes
	            // that are not points. Null is treated as "false".
	            String enableStatusFlags = node.evalAndWait ("event_enable/to_offnormal");
	            String alarmStatusFlags = node.evalAndWait ("Status_Flags/in_alarm");
                return node.isInCategory(64) &&
                       ((enableStatusFlags == null) ? "false" : enableStatusFlags).equals("true") &&
                       ((alarmStatusFlags == null) ? "false" : alarmStatusFlags).equals("true");
            }
            catch (CJException ex)
            {
                return false;
            }
        }
    }

    public static class FaultStatusPointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
          try
          {
	          // The fault flag is evaluated before the category check. A null value or any
	          // CJException gives false.
	          String faultStatusFlags = node.evalAndWait ("Status_Flags/fault");
            return node.isInCategory(64) &&
                   ((faultStatusFlags == null) ? "false" : faultStatusFlags).equals("true");
          }
          catch (CJException ex)
          {
            return false;
          }


           
        }                   
    }

    public static class EventPointCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            return node.isInCategory(320) &&
                   node.hasChild("Status_Flags") &&
                   node.hasChild("Notify_Type");
        }
    }

    public static class TrendPointCriterion
        implements FilterCriterion
    {
        /**
         * The initial capacity of 2 is only a hint; the list holds four definition paths.
         */
        private static List addPointDefs = new Vector(2);

        static
        {
            addPointDefs.add("/defs/cbs/m$bdtx1");
            addPointDefs.add("/defs/cbs/m$batx1");
            addPointDefs.add("/defs/cbs/m$bdt2x1");
            addPointDefs.add("/defs/cbs/m$bat2x1");
        }

        public boolean validate(CoreNode node)
        {
            boolean result = false;

            if( node.isInCategory(320) &&
                node.hasChild("Trend_Log") )
            {
                //this node has a child called Trend_Log so it's OUR type
                result = true;
            }
            else
            {
                //no Trend_Log child, so check the node type and its definition
                try
                {
                    // A type 230 node matches when its definition's grandparent is one of the
                    // listed paths; a type 211 node matches under a type 256 parent.
                    if(node.getNodeType() == 230  &&
                       addPointDefs.contains(node.evalToNode("~definition/~parent/~parent").toString()) )
                    {
                        result = true;
                    }
                    if ( node.getParent().getNodeType() == 256 && node.getNodeType() == 211 )
                      result = true;


                }
                catch(Exception ex)
                {
                }
            }


            return result;
        }
    }

    public static class AirFlowCriterion
        implements FilterCriterion
    {
        boolean includeUAirFlow;

        public AirFlowCriterion(boolean includeUAirFlow)
        {
            super();

            this.includeUAirFlow = includeUAirFlow;
        }

        public boolean validate(CoreNode node)
        {
            //make sure we have a airflow instance, if we could also have unattached airflow, this
            //is also a go, else we return false
            return node.getNodeType() == 270 ||
                   (includeUAirFlow && node.getNodeType() == 256);
        }
    }

    public static class UAirFlowCriterion
        implements FilterCriterion
    {
        public boolean validate(CoreNode node)
        {
            //See if we have an unattached airflow sensor
            return node.getNodeType() == 256;
        }
    }
}
