/*
 * Applied-update record adding a language to the version-based info.
 */
package com.callazo.green.update.entries;

public interface LangPackUpdateInfo extends VersionBasedUpdateInfo {
    String getLangPackLanguage();
}
