/*
 * Shows a BooleanEditorField as a check box inside a wrapper panel. The box's state is written to
 * the field on each user action, and updateState reads the field back into the box. The enabled
 * state combines the field's own flag with a local one set through setEnabled, while visibility
 * comes from setVisible. Until a field is bound, the wrapper is hidden and updateState does
 * nothing.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanSwingEditorField implements SwingEditorField {

    private JCheckBox checkBox;
    private ActionListener actionListener;
    private BooleanEditorField field;
    private JComponent wrapperComponent;

    private boolean isEnabled = true;
    private boolean isVisible = true;

    public BooleanSwingEditorField(String checkBoxText) {
        this(checkBoxText, null);
    }

    public BooleanSwingEditorField(String checkBoxText, Character mnemonic) {
        checkBox = new JCheckBox(checkBoxText);
        if (mnemonic != null) {
            checkBox.setMnemonic(mnemonic);
        }

        wrapperComponent = createWrapperComponent(checkBox);

        // Writes the check box state into the field. It is attached only by updateState, which
        // returns early when no field is bound.
        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                field.setValue(checkBox.isSelected());
            }
        };
    }

    /**
     * Passing null hides the wrapper. A non-null field is shown and registers this UI for updates
     * before the state is refreshed.
     */
    public void setBooleanEditorField(BooleanEditorField field) {
        this.field = field;
        if (this.field == null) {
            // This field will be invisible until we're updated so it won't be visible at the wrong time.
            wrapperComponent.setVisible(false);
        } else {
            wrapperComponent.setVisible(true);
            this.field.addEditorFieldUI(this);
        }
        updateState();
    }

    public void updateState() {
        if (field == null)
            return;

        // Removing the listener first keeps it registered once, however often updateState runs,
        // and it stays detached while the box is set from the field.
        checkBox.removeActionListener(actionListener);

        // The box is enabled only when both the field and this UI allow it.
        checkBox.setEnabled(field.isEnabled() && isEnabled);
        checkBox.setVisible(isVisible);
        checkBox.setSelected(field.getValue());

        checkBox.addActionListener(actionListener);
    }

    public JComponent getComponent() {
        return wrapperComponent;
    }

    public void cleanup() {
        this.checkBox.removeActionListener(actionListener);
        if (field != null)
            this.field.removeEditorFieldUI(this);
    }

    public EditorField getEditorField() {
        return field;
    }

    public void requestFocus() {
        checkBox.requestFocus();
    }

    public void setFont(Font font) {
        wrapperComponent.setFont(font);
        checkBox.setFont(font);
    }

    /**
     * Requires a bound field. It flips the field's value and refreshes the box to match.
     */
    public void toggleValue(){
        field.setValue(!field.getValue());
        updateState();
    }

    protected JComponent createWrapperComponent(JCheckBox checkBox) {
        return new BasicEditableFieldPanel(checkBox);
    }

    public void setHorizontalAlignment(int alignment){
        checkBox.setHorizontalAlignment(alignment);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        updateState();
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        updateState();
    }

    public void setLabelText(String text){
        checkBox.setText(text);
        updateState();
    }

    public void addMouseListener(MouseListener mouseListener) {
        checkBox.addMouseListener(mouseListener);
    }

    public void removeMouseListener(MouseListener mouseListener) {
        checkBox.removeMouseListener(mouseListener);
    }

}
