package com.callazo.green.update.entries;

/**
 * The container for VersionBasedUpdateInfo specific to a langpack patch.
 *
 */
public class LangPackUpdateInfoImpl extends VersionBasedUpdateInfoImpl implements LangPackUpdateInfo
{

    /**
     * Language of the language pack, stored beside the version fields inherited from the parent
     * class.
     */
    String language;

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getLangPackLanguage()
    {
        return language;
    }

}
