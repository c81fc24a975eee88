/*
 * Data value exception for a value outside its allowed range.
 */
package com.callazo.green.common;

public class CJDataValueRangeException extends CJDataValueException {

   public CJDataValueRangeException(String msg) {
      super(msg);
   }
}
