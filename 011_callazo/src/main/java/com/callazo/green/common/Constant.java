package com.callazo.green.common;

import java.util.Map;

/**
 * Base of the typesafe constants: each constant is a single instance named by its string form,
 * so constants may be compared with ==. Subclasses keep an array of their constants and find one
 * by its string form with findConstant.
 */
public class Constant implements Comparable
{
   protected String stringForm;

   public Constant(String stringForm)
   {
      this.stringForm = stringForm;
   }

   /**
    * Registers the new constant in searchMap under its string form, for subclasses that look
    * their constants up by map.
    */
   public Constant(String stringForm, Map searchMap)
   {
      this(stringForm);
      // A later constant with the same string form replaces the earlier one in the map.
      searchMap.put(stringForm, this);
   }

   /**
    * Leaves stringForm null; toString then returns null, and findConstant and compareTo throw
    * NullPointerException on such a constant.
    */
   protected Constant()
   {
   }

   /**
    * Returns the first constant of testList whose string form equals value (case counts), or
    * throws if none matches.
    */
   public static Constant findConstant(Constant[] testList, String value)
      throws CJDataValueException
   {
      // Linear search in array order; a null value never matches.
      for (int i = 0; i < testList.length; i += 1)
      {
         Constant c = testList[i];
         if (c.stringForm.equals(value)) return c;
      }
      throw new CJDataValueException("Unknown constant \"" + value + "\"");
   }

   @Override
   public String toString()
   {
      return stringForm;
   }

   /**
    * Orders constants by their string forms.
    */
   public int compareTo(Object o)
   {
      // A non-Constant argument throws ClassCastException; upper-case letters sort before
      // lower-case ones.
      return stringForm.compareTo(((Constant)o).stringForm);
   }
}
