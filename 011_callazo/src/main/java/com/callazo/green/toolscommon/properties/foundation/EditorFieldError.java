/*
 * Message, severity and optional code describing one editor field's error.
 */
package com.callazo.green.toolscommon.properties.foundation;

public interface EditorFieldError {
    public String getMessage();
    public ErrorLevel getErrorLevel();
    public ErrorCode getErrorCode();
}
