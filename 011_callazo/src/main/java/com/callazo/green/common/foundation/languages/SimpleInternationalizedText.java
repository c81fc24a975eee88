/*
 * Wraps one ResourceKey and resolves it each time text is requested, passing the key's string to
 * the given LanguageInfo, so the same object yields text for whichever LanguageInfo it is given.
 */
package com.callazo.green.common.foundation.languages;

public class SimpleInternationalizedText implements InternationalizedText {
    private ResourceKey resourceKey;

    public SimpleInternationalizedText( String resourceKeyValue ) {
        resourceKey = new ResourceKey(resourceKeyValue);
    }

    public SimpleInternationalizedText( ResourceKey resourceKey ) {
        this.resourceKey = resourceKey;
    }

    @Override
    public String getText( LanguageInfo languageInfo ) {
        return languageInfo.getText(resourceKey.getKey());
    }
}
