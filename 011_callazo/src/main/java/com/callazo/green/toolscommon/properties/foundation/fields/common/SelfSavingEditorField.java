/*
 * Field that saves its own value into an object of type A, reporting failure as an
 * EditorFieldError.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public interface SelfSavingEditorField<A> extends EditorField
{
    public EditorFieldError save(A a);
}
