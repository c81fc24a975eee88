/*
 * Lists eight point kinds. getValueFromString returns null for null, empty or the literal text
 * null, and passes any other text to valueOf, which throws IllegalArgumentException on unknown
 * names.
 */
package com.callazo.salamander.foundation.types;

public enum PointType
{
  AI, AO, BI, BO, AV, BV, LP, SH;

  @Override
public String toString()
  {
    try
    {
      return super.toString();
    }
    catch (Exception e)
    {
      return "";
    }
  }
  public static PointType getValueFromString(String string)
  {
    if(string == null || string.length() == 0 || "null".equals(string))
      return null;
    else
      return valueOf(string);
  }
}
