package com.callazo.green.comm;

import com.callazo.green.common.ErrorNumber;

/**
 * Communications exception when no protocol was found.
 */
public class CommNoProtocolException extends CommException {
  /**
   * Construct a CommNoProtocolException.
   * @param msg The exception message.
   */
  public CommNoProtocolException(String msg) {
    // This uses a fixed error number of 4004, with no reason code.
    super(ErrorNumber.NO_RESPONSE, msg);
  }
}
