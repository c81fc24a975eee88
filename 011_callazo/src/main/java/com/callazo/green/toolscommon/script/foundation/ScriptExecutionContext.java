/*
 * Receives each run's bindings map before the script executor runs.
 */
package com.callazo.green.toolscommon.script.foundation;

import java.util.Map;

public interface ScriptExecutionContext {
    void addScriptBindings(Map<String, Object> bindings);
}
