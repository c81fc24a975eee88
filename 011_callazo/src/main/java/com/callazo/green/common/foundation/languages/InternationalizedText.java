package com.callazo.green.common.foundation.languages;

/**
 * Interface to provide a means to separate internationalized text from the governing object.
 * It provides the means to to delegate getting the actual text and having it be treated
 * on a per language basis.
 */
public interface InternationalizedText
{
   /**
    * Returns the translated text using the provided language info settings.
    *
    * @param languageInfo the language info settings (includes the locale and font)
    * @return the language translated string.
    */
   String getText(LanguageInfo languageInfo);
}
