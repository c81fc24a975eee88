/*
 * Adds a long version and a language, without the clean-first directory list.
 */
package com.callazo.green.update.manifest;

public interface LangPackManifest extends Manifest {
    public long getLangPackVersion();
    public String getLangPackLanguage();
}
