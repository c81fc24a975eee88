/*
 * Editor field whose value is a single boolean that can be set and read.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public interface BooleanEditorField extends EditorField
{
    public void setValue(boolean value);
    public boolean getValue();
}
