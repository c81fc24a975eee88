package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

import java.util.Date;

/**
  *     This class holds information about a single calculation request.
  */
public class CalculationRequestContainer
{
    /**
      * Constructs a new calculation request container.
      * @param trendLogNode trend node to get the calculations for
      * @param startDate start Date
      * @param endDate end Date
      * @param calcs array of calculations to do
      */
     public CalculationRequestContainer(CoreNode trendLogNode, Date startDate, Date endDate, TrendHistorianService.CalculationType[] calcs)
     {
         this.trendLogNode   = trendLogNode;
         this.startDate      = startDate;
         this.endDate        = endDate;
         this.calcs          = calcs;
     }

    /** trend node */
    public CoreNode trendLogNode;
    /** Start date */
    public Date startDate;
    /** End Date*/
    public Date endDate;
    /** array of calculation types to make */
    public TrendHistorianService.CalculationType[] calcs;
}
