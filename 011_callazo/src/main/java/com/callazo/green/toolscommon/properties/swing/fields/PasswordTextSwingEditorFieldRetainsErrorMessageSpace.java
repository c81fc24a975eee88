/*
 * Text editor field whose input widget is a JPasswordField, so typed characters are masked rather
 * than shown as plain text.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordTextSwingEditorFieldRetainsErrorMessageSpace
        extends TextSwingEditorField {

    public PasswordTextSwingEditorFieldRetainsErrorMessageSpace(String fieldName) {
        super(fieldName);
    }

    @Override
    protected JTextField createTextField() {
        return new JPasswordField();
    }

    @Override
    protected void hideErrorMessage() {
        // Overrides the inherited hiding by setting an empty error message on the component.
        component.setErrorMessage("");
    }
}
