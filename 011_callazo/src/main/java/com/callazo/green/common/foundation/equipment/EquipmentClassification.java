package com.callazo.green.common.foundation.equipment;

/**
 * The equipment classification an equipment file names in its info.xml or compiled XML. The
 * values and names are those of the server's core.data.EquipmentClassification; here they are read
 * from the text an XML attribute holds, either the number or the name.
 */
public class EquipmentClassification
{
   private static final String[] NAMES = {
      "normal", "zone", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "modeled", "carrier"
   };
   private static final int CARRIER = 12;
   private static final EquipmentClassification[] ALL = new EquipmentClassification[NAMES.length];
   static
   {
      for (int i = 0; i < NAMES.length; i++)
         ALL[i] = new EquipmentClassification(i, NAMES[i]);
   }

   public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NORMAL = ALL[0];
   public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_MODELED = ALL[11];
   public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER = ALL[CARRIER];

   private final int intValue;
   private final String stringValue;

   private EquipmentClassification(int intValue, String stringValue)
   {
      this.intValue = intValue;
      this.stringValue = stringValue;
   }

   /**
    * Accepts the number ("12") or the name ("carrier", any case). Null, empty or unknown text
    * gives the normal classification.
    */
   public static EquipmentClassification getEquipmentClassificationFromValue(String value)
   {
      if (value == null)
         return EQUIPMENT_CLASSIFICATION_NORMAL;
      String trimmed = value.trim();
      for (EquipmentClassification classification : ALL)
      {
         if (classification.stringValue.equalsIgnoreCase(trimmed) || Integer.toString(classification.intValue).equals(trimmed))
            return classification;
      }
      return EQUIPMENT_CLASSIFICATION_NORMAL;
   }

   public boolean isFromCarrierChannel()
   {
      return intValue == CARRIER;
   }

   public int intValue()
   {
      return intValue;
   }

   public String getValueAsString()
   {
      return stringValue;
   }

   public String toString()
   {
      return stringValue;
   }
}
