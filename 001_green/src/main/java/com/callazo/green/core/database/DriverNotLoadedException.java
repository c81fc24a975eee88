/*
 * A CJException subclass that carries a caller-supplied reason and, optionally, the underlying
 * cause of the failure.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

public class DriverNotLoadedException extends CJException {
  public DriverNotLoadedException(String reason) {
    super(reason);
  }

  public DriverNotLoadedException(String reason, Throwable cause) {
    super(reason, cause);
  }
}
