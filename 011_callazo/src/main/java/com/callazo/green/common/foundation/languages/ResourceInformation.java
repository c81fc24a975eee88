package com.callazo.green.common.foundation.languages;

import java.util.HashMap;
import java.util.Locale;

/**
 * A source of translated texts (a directory, a jar or an archive) that ResourceLordInstance loads
 * into its per-language map.
 */
public interface ResourceInformation
{
   /**
    * Puts the texts this source holds for the locale into localeResourceMap, by resource key.
    */
   void load(Locale locale, HashMap<String, Object> localeResourceMap) throws Exception;

   /**
    * Tells whether this source is the same as one already added, so it is not loaded twice.
    */
   boolean equals(ResourceInformation resourceInformation);
}
