package com.callazo.green.common.foundation.equipment;

/**
 * The classification an equipment file names in its equipment_classification element, by number
 * (as the server's core.data.EquipmentClassification numbers them) or by name.
 */
public enum EquipmentClassification
{
   NORMAL(0, "normal"),
   ZONE(1, "zone"),
   TWO(2, "two"),
   THREE(3, "three"),
   FOUR(4, "four"),
   FIVE(5, "five"),
   SIX(6, "six"),
   SEVEN(7, "seven"),
   EIGHT(8, "eight"),
   NINE(9, "nine"),
   TEN(10, "ten"),
   MODELED(11, "modeled"),
   CARRIER(12, "carrier");

   private final int code;
   private final String name;

   private EquipmentClassification(int code, String name)
   {
      this.code = code;
      this.name = name;
   }

   /**
    * @return the classification whose number or name (ignoring case) is value, or null for null
    *         or an unknown value
    */
   public static EquipmentClassification getEquipmentClassificationFromValue(String value)
   {
      if (value == null)
         return null;
      // Surrounding whitespace is ignored, so " 3 " gives THREE.
      value = value.trim();
      for (EquipmentClassification classification : values())
      {
         // A number must be written exactly as the code prints: "03" or "+3" matches nothing.
         if (classification.name.equalsIgnoreCase(value) || String.valueOf(classification.code).equals(value))
            return classification;
      }
      return null;
   }

   public boolean isFromCarrierChannel()
   {
      return this == CARRIER;
   }

   /**
    * The lowercase name, unlike name(), which gives the constant as declared, such as NORMAL.
    */
   public String getValueAsString()
   {
      return name;
   }
}
