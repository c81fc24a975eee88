/*
 * Text field whose value can also be set and read as an int.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public interface NumberEditorField extends TextEditorField
{
    public void setValue(int value);
    public int getNumericValue();
}
