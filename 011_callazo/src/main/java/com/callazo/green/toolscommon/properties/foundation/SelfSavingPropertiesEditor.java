package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;

/**
 * This is a properties editor that has fields that will save themselves when told to save settings.
 *
 */
public class SelfSavingPropertiesEditor<A, SS extends SelfSavingEditorField<A>> extends AbstractCancelablePropertiesEditor<SS>
{
    public SelfSavingPropertiesEditor( boolean isEditable )
    {
        super( isEditable );
    }

    protected boolean saveSettings()
    {
        // Fields are saved with a null argument, so these fields must accept null.
        return PropertiesEditorUtility.saveEditorFields( editorFields, null );
    }
}
