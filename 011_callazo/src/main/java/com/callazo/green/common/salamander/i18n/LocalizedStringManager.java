/*
 * Indexes LocalizedStringInfo objects two ways, by native text and by generated resource key, so
 * lookups work from either side. It also carries the list of supported locales given at
 * construction.
 */
package com.callazo.green.common.salamander.i18n;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalizedStringManager
{
    private HashMap<String, LocalizedStringInfo> stringInfoMapNativeTextToLocalizedInfo = new HashMap<String, LocalizedStringInfo>();
    private HashMap<String, LocalizedStringInfo> stringInfoMapKeyToLocalizedInfo = new HashMap<String, LocalizedStringInfo>();
    private List<Locale> supportedLocales;

    public LocalizedStringManager(List<Locale> supportedLocales)
    {
        this.supportedLocales = supportedLocales;
    }

    /**
     * Puts the info in both maps. A repeated native text or key replaces the earlier entry in that
     * map only. The nativeText argument, not the info's own text, is used as the first map's key.
     */
    public void addStringInfo(String nativeText, LocalizedStringInfo stringInfo)
    {
        stringInfoMapNativeTextToLocalizedInfo.put(nativeText, stringInfo);
        stringInfoMapKeyToLocalizedInfo.put(stringInfo.getGeneratedResourceKey(), stringInfo);
    }

    public LocalizedStringInfo getStringInfo(String nativeText)
    {
        return stringInfoMapNativeTextToLocalizedInfo.get(nativeText);
    }

    public List<Locale> getSupportedLocales()
    {
        return supportedLocales;
    }

    public LocalizedStringInfo getStringInfoFromKey(String key)
    {
        return stringInfoMapKeyToLocalizedInfo.get(key);
    }
}
