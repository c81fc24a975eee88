/*
 * Data value exception for input whose format can't be accepted.
 */
package com.callazo.green.common;

public class CJDataValueFormatException extends CJDataValueException {

   public CJDataValueFormatException(String msg) {
      super(msg);
   }

   public CJDataValueFormatException(String message, Throwable cause) {
      super(message,cause);
   }

}
