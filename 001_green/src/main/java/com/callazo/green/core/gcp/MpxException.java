/*
 * Exception carrying a message and error number, handed to CJException number first.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

public class MpxException extends CJException
{
  public MpxException(String msg, int errorNumber)
  {
    super(errorNumber, msg);
  }
}
