package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * A properties editor that allows the user to cancel and confirm changes made to the values managed by editor
 * fields that are registered with the properties editor.
 *
 */
public interface CancelablePropertiesEditor<EF extends EditorField> extends PropertiesEditor<EF> {
    /**
     * This method should always be called from the event dispatching thread.
     *
     * @param saveSettings Has the user indicated that he/she wants to save the settings?  Or cancel them?
     * @return True if the settings were saved, or if the saveSettings parameter is false.  False if the settings
     *         were not saved.
     */
    public boolean editingComplete( boolean saveSettings );
}
