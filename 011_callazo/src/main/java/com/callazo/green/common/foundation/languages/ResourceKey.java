package com.callazo.green.common.foundation.languages;

/**
 * The key of a translatable text; LanguageInfo.getText looks the text up by it.
 */
public class ResourceKey
{
   private final String key;

   public ResourceKey(String key)
   {
      // Stored as given. With no equals override, two keys compare by identity.
      this.key = key;
   }

   public String getKey()
   {
      return key;
   }
}
