/*
 * Stores script text and output stream, then runs with bindings, returning success.
 */
package com.callazo.green.toolscommon.script.foundation;

import java.io.OutputStream;
import java.util.Map;

public interface ScriptExecutor {
    void initialize(final String value, final OutputStream outputStream);
    boolean execute(Map<String, Object> bindings);
}
