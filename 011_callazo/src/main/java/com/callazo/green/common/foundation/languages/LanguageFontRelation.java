package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;

import java.awt.Font;
import java.util.Locale;

/**
 * Holds the relationship between a font and the associated locale. It does not
 * imply direct support of the locale's language, it is more of making the
 * connection between the language character sets that cannot be displayed with
 * other ttf fonts based upon the locale.
 */
public class LanguageFontRelation
{
   private Font font = null;
   private Locale locale = null;

   /**
    * Constructor taking in a font and a locale as arguments
    * @param font the font representing the associated locale
    * @param locale the locale that is related to the provided font
    */
   public LanguageFontRelation(Font font, Locale locale)
   {
      this.font = font;
      this.locale = locale;
   }

   /**
    * Creates a duplicate of this object - will not reference the same objects.
    * The Locale class is immutable so the locale does not need to be cloned.
    * Java Font Class:
    * "The Font class represents fonts, which are used to render text in a
    * visible way. A font provides the information to transform sequences of
    * characters or glyph codes into glyphs on a graphics device such as a
    * screen or printer. [...] Fonts have many characteristics. To save system
    * resources, Font objects are immutable, so font attributes such as
    * transforms are specified in advance"
    * @return a duplicate of this object
    */
   public LanguageFontRelation copy()
   {
      // Both Font and Locale are immutable, so sharing the references gives an independent copy.
      return new LanguageFontRelation(this.font, this.locale);
   }

   /**
    * Determines if the provided language/font relation shares the same
    * relationship between the locale and font.
    * @param languageFontRelation the relation to compare to
    * @return true if the properties are equal, false otherwise
    */
   public boolean equals(LanguageFontRelation languageFontRelation)
   {
      // Equality needs both locale and font to match, and a null argument gives false. This
      // overloads equals rather than overriding equals(Object). A null locale or font in this
      // object throws here.
      return (languageFontRelation != null) &&
          (this.locale.equals(languageFontRelation.getLocale())) &&
          (this.font.equals(languageFontRelation.getFont()));
   }

   /**
    * Returns the Locale in regards to this Language/Font relation ship.
    * @return the local that has been related to this relationship
    */
   public Locale getLocale()
   {
      return this.locale;
   }

   /**
    * Returns the font in regards to this Language/Font relationship.
    * @return the font that has been related to this relationship
    */
   public Font getFont()
   {
      return this.font;
   }

   /**
    * Sets the locale in regards to this Language/Font relationship.
    * @param locale the locale to set as the locale related to this relationship
    */
   public void setLocale(Locale locale)
   {
      this.locale = locale;
   }

   /**
    * Sets the font in regards to this Language/Font relationship.
    * @param font the font to set as the font related to this relationship
    */
   public void setFont(Font font)
   {
      this.font = font;
   }

   /**
    * Gets the locale display name
    * @return the display name of the language info found for the locale
    */
   public String getLocaleDisplayName()
   {
      // Throws if no language info is found for the locale.
      return LanguageManager.getLanguageManager().findLangInfoForLocale(this.getLocale()).toString();
   }
}
