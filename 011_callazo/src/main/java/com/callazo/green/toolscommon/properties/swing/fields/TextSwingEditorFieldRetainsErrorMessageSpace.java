/*
 * Text editor field whose hideErrorMessage overrides the inherited behaviour by setting an empty
 * error message on the component.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

public class TextSwingEditorFieldRetainsErrorMessageSpace
        extends TextSwingEditorField {

    public TextSwingEditorFieldRetainsErrorMessageSpace(String fieldName) {
        super(fieldName);
    }

    @Override
    protected void hideErrorMessage() {
        component.setErrorMessage("");
    }
}
