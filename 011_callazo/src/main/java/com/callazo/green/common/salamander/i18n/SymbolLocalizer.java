/*
 * Declares a localizer that holds a symbol as raw bytes, lists its native text, inserts
 * translations from a LocalizedStringManager, and trims languages.
 */
package com.callazo.green.common.salamander.i18n;

import java.util.Collection;
import java.util.Locale;

public interface SymbolLocalizer extends com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer
{
    public void setSymbolBytes(byte[] symbolBytes);
    public byte[] getSymbolBytes();
    public Collection<String> getLocalizableText() throws Exception;
    public void insertLocalizedText(LocalizedStringManager stringManager) throws Exception;
    public void removeAllButOneLanguage(Locale locale);
}
