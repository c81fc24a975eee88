/*
 * Service request for the trend subsystem, tagged with one of the TYPE_ codes below plus a
 * priority, an argument object and a callback, all passed unchanged to the base request.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class TrendServiceRequest extends CJServiceRequest
{

  public static final int TYPE_TREND_DATA_REQUEST = 101;
  public static final int TYPE_BUFFER_READY_EVENT = 102;
  public static final int TYPE_META_DATA_REQUEST = 103;
  public static final int TYPE_DELETE_ALL_TRENDLOG_TRENDS = 104;
  public static final int TYPE_AUTODELETE = 105;
  public static final int TYPE_LOAD_AUTODELETE = 106;
  public static final int TYPE_LOG_START_TREND = 107;
  public static final int TYPE_LOG_STOP_TREND = 108;
  /**
   * Code 109 is not assigned here; the values run from 101 to 108 and then 110 to 112.
   */
  public static final int TYPE_MANUAL_LOG_TRENDS = 110;
  public static final int TYPE_AUTO_LOG_TRENDS = 111;
  public static final int TYPE_CALC_DATA_REQUEST = 112;

  public TrendServiceRequest(int  type, int priority, Object args, CJServiceCallback cb)
  {
    super(type, priority, args, cb);
  }

  /**
   * Sets the results of this ServiceRequest.
   *
   * @param results - the result of this ServiceRequest.
   */
  @Override
  public void setResults(Object results)
  {
    // Only delegates to the base class, so storing results behaves as in CJServiceRequest.
    super.setResults(results);
  }

}
