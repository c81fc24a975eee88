/*
 * Holds one localizable string: its native text, the resource key generated for it, and a map from
 * locale to translated text filled through setLocalizedText. Setting a locale a second time
 * replaces its earlier text.
 */
package com.callazo.green.common.salamander.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class LocalizedStringInfo
{
    private String nativeTextEquivalent;
    private String generatedResourceKey;
    private HashMap<Locale, String> localizedTextMap = new HashMap<Locale, String>();

    public LocalizedStringInfo(String nativeTextEquivalent, String generatedResourceKey)
    {
        this.nativeTextEquivalent = nativeTextEquivalent;
        this.generatedResourceKey = generatedResourceKey;
    }

    public String getNativeTextEquivalent()
    {
        return nativeTextEquivalent;
    }

    public String getGeneratedResourceKey()
    {
        return generatedResourceKey;
    }

    public String getLocalizedText(Locale locale)
    {
        return localizedTextMap.get(locale);
    }

    public void setLocalizedText(Locale locale, String localizedText)
    {
        localizedTextMap.put(locale, localizedText);
    }

    public Set<Locale> getSupportedLocales()
    {
        // Returns the map's live key view, so it reflects later setLocalizedText calls.
        return localizedTextMap.keySet();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof LocalizedStringInfo))
            return false;

        LocalizedStringInfo stringInfo = (LocalizedStringInfo)obj;

        if (!nativeTextEquivalent.equals(stringInfo.getNativeTextEquivalent()))
            return false;

        if (!generatedResourceKey.equals(stringInfo.getGeneratedResourceKey()))
            return false;

        // Only the locale sets are compared, not the translated texts. Two infos with the same
        // text, key and locales but different translations are therefore equal.
        if (!localizedTextMap.keySet().equals(stringInfo.getSupportedLocales()))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three parts that equals checks: native text, key, and the locale set,
        // whose locale names are concatenated in map iteration order. The three hash numbers are
        // turned into decimal strings, joined, and the joined string is hashed.
        String nativeTextHash = String.valueOf(nativeTextEquivalent.hashCode());
        String resourceKeyHash = String.valueOf(generatedResourceKey.hashCode());
        String localeStrings = "";
        for (Locale locale : localizedTextMap.keySet())
        {
            localeStrings += locale.toString();
        }
        String textMapHash = String.valueOf(localeStrings.hashCode());
        // Combine the component hashes by hashing their concatenation.
        return (nativeTextHash + resourceKeyHash + textMapHash).hashCode();
    }
}
