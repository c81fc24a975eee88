package com.callazo.green.common.foundation.languages;

/**
 * Listens for any changes in the current language. The
 * <code>InternationalizationLord</code> handles the notification and
 * dispatching of the information containing the new language settings.
 */
public interface InternationalizationObserver
{
    /**
     * Notification that the current language information for the application
     * has changed.
     * @param languageChangePackage the information related to the current
     *                              language and font settings.
     */
    public void languageInfoChanged(LanguageInfo languageChangePackage);
}
