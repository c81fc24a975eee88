/*
 * Maps each point direction to a localized text key and a pair of "true"/"false" flag strings, so
 * a direction can be found again from either the two flags or its translated name.
 */
package com.callazo.green.common.foundation.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public enum Direction
{
   Input_Passive("input_passive", "false", "false"),
   Output_Active("output_active", "false", "true"),
   Input_Active("input_active", "true", "false"),
   Output_Passive("ouput_passive", "true", "true"),;

   String textKey;
   String bit0Field;
   String bit1Field;

   /**
    * Arguments come in bit1, bit0 order, the reverse of the field declarations, so Input_Active
    * gets bit1 "true" and bit0 "false".
    */
   Direction(String textKey, String bit1Field, String bit0Field)
   {
      this.textKey = textKey;
      this.bit1Field = bit1Field;
      this.bit0Field = bit0Field;
   }

   public String getDisplayName(LanguageInfo languageInfo)
   {
      return languageInfo.getText(textKey);
   }

   public String getBit0Field()
   {
      return bit0Field;
   }

   public String getBit1Field()
   {
      return bit1Field;
   }

   public String getTextKey()
   {
      return textKey;
   }

   /**
    * Both flags must match exactly as strings; getDirection("true", "true") gives Output_Passive,
    * and any unmatched pair gives null.
    */
   public static Direction getDirection(String bit1Field, String bit0Field)
   {
      for(Direction direction : values())
      {
         if(direction.getBit1Field().equals(bit1Field) && direction.getBit0Field().equals(bit0Field))
            return direction;
      }
      return null;
   }

   public static Direction getDirection(String displayName, LanguageInfo languageInfo)
   {
      // Any exception, such as one from a null displayName, gives null, the same result as a name
      // that matches no constant.
      try
      {
         for(Direction direction : values())
         {
            if(displayName.equals(languageInfo.getText(direction.getTextKey())))
               return direction;
         }
         return null;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   @Override
   public String toString()
   {
      return getTextKey();
   }
}
