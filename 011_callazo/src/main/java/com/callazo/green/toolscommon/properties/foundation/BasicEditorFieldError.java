package com.callazo.green.toolscommon.properties.foundation;

import java.text.MessageFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BasicEditorFieldError implements EditorFieldError {
    private String message;
    private ErrorCode errorCode;
    private ErrorLevel errorLevel;


    public BasicEditorFieldError(String message) {
        // Errors made without an explicit level are Fatal, which blocks saving.
        this(message, ErrorLevel.Fatal);
    }

    public BasicEditorFieldError(String message, ErrorCode errorCode) {
        this(message, ErrorLevel.Fatal, errorCode);
    }


    public BasicEditorFieldError(String message, ErrorLevel errorLevel) {
        this(message, errorLevel, (ErrorCode) null);
    }

    public BasicEditorFieldError(String message, ErrorLevel errorLevel, ErrorCode errorCode) {
        this.message = message;
        this.errorLevel = errorLevel;
        this.errorCode = errorCode;
    }

    /**
     * Convenience constructor that takes a message pattern.
     *
     * @param messagePattern The pattern that will be used to generate the message using the MessageFormat class.
     * @param errorLevel     The level of this error.
     * @param arguments      The arguments that are to be used with the string pattern.
     */
    public BasicEditorFieldError(String messagePattern, ErrorLevel errorLevel, String... arguments) {
        // The error code stays null on this path; MessageFormat treats apostrophes in the pattern
        // as quoting.
        this.message = MessageFormat.format(messagePattern, (Object[]) arguments);
        this.errorLevel = errorLevel;
    }


    public String getMessage() {
        return message;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String toString() {
        return getMessage() + " (" + errorLevel + ")" +
                (errorCode == null ? "" : " [" + errorCode + "]");
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Reflection compares every field, including the error code, so two errors with the same
     * message but different codes are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
