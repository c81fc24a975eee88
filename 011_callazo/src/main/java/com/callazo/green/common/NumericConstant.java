/*
 * Pairs a Constant's string form with an int code, so constants can be found by code, ordered by
 * code, and shown through a PropertyResource lookup that uses the string form as the key.
 */
package com.callazo.green.common;

public class NumericConstant extends Constant
{
   private int intValue;

   public NumericConstant(String strValue, int intVal)
   {
      super(strValue);
      intValue = intVal;
   }

   public int intValue()
   {
      return intValue;
   }

   public Integer getInteger()
   {
      return new Integer(intValue);
   }

   /**
    * Linear search that returns the first element whose code matches; it throws
    * CJDataValueException when none matches, including for an empty array.
    */
   public static NumericConstant findConstant(NumericConstant[] testList, int value)
      throws CJDataValueException
   {
      for (int i = 0; i < testList.length; i += 1)
      {
         NumericConstant nc = testList[i];
         if (nc.intValue() == value) return nc;
      }
      throw new CJDataValueException("Unknown constant \"" + value + "\"");
   }

   public String toString(final PropertyResource property)
   {
      // the string form of a constant is actually the resource key.
      return property.lookup(stringForm);
   }

   @Override
   public int compareTo(Object o)
   {
      NumericConstant c = (NumericConstant)o;
      return intValue - c.intValue;
   }
}
