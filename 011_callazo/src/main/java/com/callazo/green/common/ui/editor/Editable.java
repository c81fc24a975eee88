package com.callazo.green.common.ui.editor;

import javax.swing.JComponent;

/**
 * Contract for an editor panel; valuesChanged receives the source component of whichever event
 * reported a change.
 */
public interface Editable
{
    Class getEditClass();

    Object getEditedObject();

    void valuesChanged(Object item);

    void save();

    /**
     * Load a GUIEdit item.
     *
     * @param GUIEdit information of item to be edited.
     * @param mode either add or edit.
     * @return true if item loaded; false if loading aborted.
     */
    boolean load(Object GUIEdit, Object mode);

    JComponent getComponent();
    String getHelpID();
}
