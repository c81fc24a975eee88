package com.callazo.green.update.types.langpack;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.LangPackManifest;
import com.callazo.green.update.manifest.ManifestAbstract;
import com.callazo.green.update.manifest.ManifestException;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest for a language pack; the language is stored as an attribute on the version element, not
 * as a separate element.
 */
public class LangPackManifestImpl extends ManifestAbstract implements LangPackManifest {
// ----------------------------- Language Pack-specific XML tags --------------------------------------------
    protected static final String LANG_PACK_VERSION_TAG = "LANG-PACK-VERSION";
    protected static final String LANG_PACK_LANGUAGE_ATR = "LANG-PACK-LANGUAGE";

// ----------------------------- Constructors -------------------------------------------------------

    public LangPackManifestImpl() {
        setType(UpdateType.LangPack);
    }

    public LangPackManifestImpl(@NotNull Document doc) {
        super(doc);
    }

// ----------------------------- Validation methods -------------------------------------------------------

    @Override
    protected void validate() throws ManifestException {
        super.validate();
        long version = getLangPackVersion();
        // getLangPackVersion returns -1 for a missing or non-numeric version, so zero, negative
        // and unparsable values are rejected.
        if (version <= 0){
            throw new ManifestException("LangPack version missing");
        }
        String language = getLangPackLanguage();
        // Requires at least two non-blank characters, so " e " fails while "en" passes; null comes
        // from a missing attribute.
        if ((language == null) || (language.trim().length() < 2)) {
            throw new ManifestException("LangPack Language attribute missing/invalid.");
        }
    }

// ----------------------------- Setters and getters -----------------------------------------------------

    /**
     * Applies Language Pack update to the UpdateInfoFile
     */
    @Override
    public void applyUpdate() {
        updateInfoFile.applyLangPackUpdate(this);
    }

    /**
     * Returns the LangPack version as a long
     *
     * @return the LangPack version as a long
     */
    @Override
    public long getLangPackVersion() {
        String versionStr = "";
        Element element = root().getChild(LANG_PACK_VERSION_TAG);
        if (element != null) {
            versionStr = element.getValue();
        }
        try {
            return Long.parseLong(versionStr);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sets the LangPack version
     *
     * @param version the language version as a long
     */
    public void setLangPackVersion(long version) {
        setLangPackVersion(String.valueOf(version));
    }

    /**
     * Sets the LangPack version
     *
     * @param version the language version as a string
     */
    public void setLangPackVersion(@NotNull String version) {
        // Reuses the existing version element so the language attribute set by setLangPackLanguage
        // is kept, whichever setter runs first.
        Element element = root().getChild(LANG_PACK_VERSION_TAG);
        if (element == null) {
            element = JDomHelper.addChild(root(), LANG_PACK_VERSION_TAG);
        }
        element.setText(version);
    }

    /**
     * Sets the LangPack Language as an attribute of the version tag
     *
     * @param language the language in short string form
     */
    public void setLangPackLanguage(@NotNull String language) {
        // Creates the version element if needed, so the language can be set before the version.
        Element element = root().getChild(LANG_PACK_VERSION_TAG);
        if (element == null) {
            element = JDomHelper.addChild(root(), LANG_PACK_VERSION_TAG);
        }
        element.setAttribute(LANG_PACK_LANGUAGE_ATR, language);
    }

    /**
     * Gets the LangPack language
     *
     * @return the LangPack Language as a short string
     */
    @Override
    public String getLangPackLanguage() {
        // Returns "" when the version element is missing and null when only the attribute is
        // missing.
        String language = "";
        Element element = root().getChild(LANG_PACK_VERSION_TAG);
        if (element != null) {
            language = element.getAttributeValue(LANG_PACK_LANGUAGE_ATR);
        }
        return language;
    }
}
