package com.callazo.green.common;

/**
 * An int setting with a name, such as a timeout or a retry count; the value may be changed while
 * the name stays.
 */
public class CJNamedIntValue
{
   private final String name;
   /**
    * Volatile, so a value set on one thread is seen by readers on other threads.
    */
   private volatile int value;

   public CJNamedIntValue(String name, int value)
   {
      this.name = name;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public int getValue()
   {
      return value;
   }

   public void setValue(int value)
   {
      this.value = value;
   }

   /**
    * Gives only the name, not the value.
    */
   @Override
   public String toString()
   {
      return name;
   }
}
