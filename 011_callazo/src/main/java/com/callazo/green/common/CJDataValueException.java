package com.callazo.green.common;

/**
 * Base for data value errors; the range, length and format exceptions extend it.
 */
public class CJDataValueException  extends CJException
{

   /**
    * Creates a new CJDataValueException with the specified message
    *
    * @param msg The description of the exception
    */


   public CJDataValueException(String msg){
      super(msg);
   }

   /**
    * Creates a new CJDataValueException with the specified message and cause
    *
    * @param message The description of the exception
    * @param cause The cause of the exception
    */

   public CJDataValueException(String message, Throwable cause) {
         // Keeps the cause so the underlying exception stays in the chain.
         super(message,cause);
   }


}
