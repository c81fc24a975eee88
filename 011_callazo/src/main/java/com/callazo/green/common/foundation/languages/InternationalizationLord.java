package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.Collection;
import java.util.Locale;

/**
 * Handles the internationalization of the application.  It provides
 * information on the currently supported languages, fonts, etc, as well as
 * setting the current language. Classes that want to be notified when the
 * current language changes should implement the
 * <code>InternationalizationObserver</code> interface.
 */
public class InternationalizationLord implements LanguageLocaleCorrelator
{
   // Member data
   private ResourceLord resourceLord;
   private ObservableOverlord observableOverlord = new ObservableOverlord();
   private LanguageInfo currentApplicationLanguageInfo;
   private LanguageFontRelations languageFontRelations = new LanguageFontRelations();

   public InternationalizationLord()
   {
      try
      {
         // Any failure here is printed and swallowed, which can leave resourceLord or the current
         // language info null for later calls.
         this.resourceLord = new ResourceLordInstance();

         // English is always the starting language, and its info exists before the resources are
         // initialized.
         Locale initialLocale = Locale.ENGLISH;
         LanguageFontRelation languageFontRelation;

         languageFontRelation = this.languageFontRelations.getLanguageFontRelation(initialLocale);

         this.currentApplicationLanguageInfo = new LanguageInfo(this.resourceLord, languageFontRelation);
         this.resourceLord.initialize();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Adds an internationalization observer to the set of objects that
    * will be notified when the current language has been changed.
    * @param observer the observer to add
    * @param observerShouldBeNotifiedOnSwingThread should it be notified by the Swing event queue
    */
   public void addInternationalizationObserver(InternationalizationObserver observer, boolean observerShouldBeNotifiedOnSwingThread)
   {
      this.observableOverlord.addObserver(observer, observerShouldBeNotifiedOnSwingThread);
   }

   /**
    * Removes the provided observer from the list of objects to be
    * notified when the current language has been changed.
    * @param observer the observer to remove
    */
   public void removeInternationalizationObserver(InternationalizationObserver observer)
   {
      this.observableOverlord.removeObserver(observer);
   }

   /**
    * Clears all of the observers.
    */
   public void removeObserversForTestingPurposes()
   {
      this.observableOverlord.clear();
   }

   /**
    * Sets the locale and font of the current language. Listening items will
    * then be notified.
    * @param locale the locale to set as the current application locale
    */
   public void setCurrentLocale(Locale locale)
   {
      // An unsupported locale gives null, which makes setCurrentApplicationLanguageInfo throw when
      // it calls getLocale.
      LanguageInfo languageInfo = getLanguageInfo(locale);
      setCurrentApplicationLanguageInfo(languageInfo);
   }

   /**
    * Sets the language same as the system locale. If it is not supported then it does nothing.
    */
   public void setToSystemLocale()
   {
      Locale locale = Locale.getDefault();
      if (isSupported(locale))
      {
         setCurrentLocale(locale);
      }
   }

   /**
    * Determines if the Green application supports this locale. If it does it returns true.
    *
    * @param loc the locale to test if supported.
    *
    * @return true if it is supported.
    */
   public boolean isSupported(Locale loc)
   {
      // Uses exact Locale equality, so a locale with a country, such as en_US, does not match a
      // bare "en" entry.
      Collection<Locale> locales = LanguageFontRelations.getLanguages();
      for (Locale locale :locales)
      {
         if (locale.equals(loc))
         {
            return true;
         }

      }
      return false;
   }

   /**
    * Sets the current application language info. If successful, then the
    * observers gets notified.
    * @param newLanguageInfo the new language info
    */
   public void setCurrentApplicationLanguageInfo(LanguageInfo newLanguageInfo)
   {
      // Resources are loaded first, and if that fails the current language stays as it was and no
      // observers are notified.
      try
      {
         this.resourceLord.loadLocaleResources(newLanguageInfo.getLocale());
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return;
      }

      // The shared current info is updated in place rather than replaced, so references handed out
      // earlier see the change.
      this.currentApplicationLanguageInfo.set(newLanguageInfo);

      this.observableOverlord.notifyObservers(new ObserverNotification()
      {
         public void notify(Object observer)
         {
            ((InternationalizationObserver) observer).
               languageInfoChanged(currentApplicationLanguageInfo);
         }
      });
   }

   /**
    * Gets the current application language info.
    * @return the current application language info settings
    */
   public LanguageInfo getCurrentApplicationLanguageInfo()
   {
      return this.currentApplicationLanguageInfo;
   }

   /**
    * Tries to find the associated <code>LanguageInfo</code> for the provided
    * <code>Locale</code>.
    * @param locale the locale to find the language info information
    * @return the language info information associated with the provided locale
    * if found, null otherwise.
    */
   public LanguageInfo getLanguageInfo(Locale locale)
   {
      LanguageFontRelation languageFontRelation;

      languageFontRelation = this.languageFontRelations.getLanguageFontRelation(locale);

      if (languageFontRelation == null)
         return null;

      LanguageInfo languageInfo = new LanguageInfo(this.resourceLord, languageFontRelation);

      return languageInfo;
   }

   /**
    * Determines the currently supported locales.
    * @return the supported locales
    */
   public Collection<Locale> getSupportedLocales()
   {
      return LanguageFontRelations.getLanguages();
   }

   /**
    * Gets the language font relations.
    * @return the language font relations
    */
   public LanguageFontRelations getLanguageFontRelations()
   {
      return this.languageFontRelations;
   }

   /**
    * Returns the instance of the resource lord associated with this
    * internationalization lord.
    * @return the resource lord
    */
   public ResourceLord getResourceLord()
   {
      return this.resourceLord;
   }

   /**
    * Whether resources have been loaded, or not.
    * @return true is resources have been loaded, false otherwise
    */
   public boolean hasResourcesLoaded()
   {
      return this.resourceLord.hasResourcesLoaded(); 
   }

   public static String convertToUnicode(String str)
   {
       StringBuilder b = new StringBuilder();
       for (int i=0; i<str.length(); i++) {
           char c = str.charAt(i);
           String s = Integer.toHexString(c);
           while (s.length() < 4) {
               s = '0' + s;
           }
           b.append("\\u").append(s);
       }
       return b.toString();
   }
}
