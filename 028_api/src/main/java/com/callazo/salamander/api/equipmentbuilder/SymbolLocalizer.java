package com.callazo.salamander.api.equipmentbuilder;

import com.callazo.green.common.salamander.i18n.LocalizedStringManager;

import java.util.Collection;
import java.util.Locale;

/**
 * Extracts text from a symbol held as raw bytes and writes translations back into those bytes.
 * The common i18n SymbolLocalizer extends this type, so its implementations serve the API.
 */
public interface SymbolLocalizer
{
    /**
     * Translations are written back into these bytes, so read them through getSymbolBytes after
     * insertLocalizedText.
     */
    public void setSymbolBytes(byte[] symbolBytes);
    public byte[] getSymbolBytes();
    public Collection<String> getLocalizableText() throws Exception;
    public void insertLocalizedText(LocalizedStringManager stringManager) throws Exception;
    public void removeAllButOneLanguage(Locale locale);
}
