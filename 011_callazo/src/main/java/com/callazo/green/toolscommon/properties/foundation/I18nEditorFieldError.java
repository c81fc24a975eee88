/*
 * Holds a message key and arguments, and resolves the text through LanguageInfo only when
 * getMessage or toString is called. The shorter constructors all chain to the five-argument one,
 * with the level defaulting to Fatal and the code to null.
 */
package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Internationalized version of the basic editor field message.
 */
public class I18nEditorFieldError implements EditorFieldError {
    private String errorKey;
    private ErrorCode errorCode;
    private ErrorLevel errorLevel;
    private LanguageInfo languageInfo;
    private String[] args;


    public I18nEditorFieldError(String errorKey, LanguageInfo languageInfo) {
        // Passes null for args, so getMessage uses the key-only lookup.
        this(errorKey, languageInfo, ErrorLevel.Fatal, null);
    }

    /**
     * With no extra arguments the varargs array is empty rather than null, so getMessage still
     * takes the argument lookup.
     */
    public I18nEditorFieldError(String errorKey, LanguageInfo languageInfo, String... args) {
        this(errorKey, languageInfo, ErrorLevel.Fatal, args);
    }

    public I18nEditorFieldError(String errorKey, LanguageInfo languageInfo, ErrorCode errorCode, String... args) {
        this(errorKey, languageInfo, ErrorLevel.Fatal, errorCode, args);
    }

    public I18nEditorFieldError(String errorKey, LanguageInfo languageInfo, ErrorLevel errorLevel, String... args) {
        this(errorKey, languageInfo, errorLevel, null, args);
    }

    public I18nEditorFieldError(String errorKey, LanguageInfo languageInfo, ErrorLevel errorLevel, ErrorCode errorCode, String... args) {
        this.errorKey = errorKey;
        this.errorLevel = errorLevel;
        this.errorCode = errorCode;
        this.languageInfo = languageInfo;
        this.args = args;
    }


    @Override
    public String getMessage() {
        // The text is looked up on every call rather than stored at construction.
        if (args != null) {
            return languageInfo.getText(errorKey, args);
        } else {
            return languageInfo.getText(errorKey);
        }
    }

    @Override
    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String toString() {
        return getMessage() + " (" + errorLevel + ")" +
                (errorCode == null ? "" : " [" + errorCode + "]");
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
