/*
 * Maps N2 point types to a numeric code and the BACnet object types each stands for, with lookups
 * from either a BACnet type or a code.
 */
package com.callazo.green.common.foundation.pmt;

import java.util.ArrayList;
import java.util.List;

public enum  N2PointType
{
   SELECT("Select..", -1),
   AI("AI", 0, "AI"),
   BI("BI", 1, "BI"),
   AO("AO", 2, "AO"),
   BO("BO", 3, "BO"),
   ADF("ADF", 4, "AV", "LOOP"),
   ADI("ADI", 5, "MI", "MO", "MSI", "MSO", "MSV"),
   BD("BD", 6, "BV");


   private String name;
   private int value;
   private List<String> bacnetEquivalent = new ArrayList<String>();


   N2PointType(String name, int value, String... types)
   {
      this.name = name;
      this.value = value;
      for(String type : types)
         bacnetEquivalent.add(type.toLowerCase());
   }

   /**
    * Matching ignores case and returns the first constant that lists the type, so "msv" gives ADI.
    * SELECT lists none, and unmapped types throw.
    */
   public static N2PointType getN2PointType(String bacnetType)
   {
      for(N2PointType n2PointType : values())
         if(n2PointType.bacnetEquivalent.contains(bacnetType.toLowerCase()))
            return n2PointType;

      throw new RuntimeException("Bacnet type '" + bacnetType + "' is not mapped to an N2 type!");
   }

   @Override
   public String toString()
   {
      return name;
   }

   public int value()
   {
      return value;
   }

   /**
    * Each constant has its own code, so -1 returns SELECT and an unknown code returns null.
    */
   public static N2PointType getType(int typeNumber)
   {
      for(N2PointType n2PointType : values())
         if(typeNumber == n2PointType.value)
            return n2PointType;

      return null;
   }
}
