package com.callazo.green.toolscommon.properties.foundation;

/**
 * Marker interface for error codes that can be passed through EditorFieldError objects.  Implement it
 * to indicate your own error codes.
 *
 */
public interface ErrorCode {
}
