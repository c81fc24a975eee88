/*
 * Treats a RadioGroupPanel's button group as one element whose value is the zero-based index of
 * the selected button, held as a string. The starting index comes from the element and then from
 * the properties element. The last applied or reported value is kept in the panel's
 * INITIAL_VALUE_KEY client property and becomes the old value in change events. finishInit must
 * run after the buttons are in the group, because only buttons present then get the click
 * listener. A click calls propertyChanged, which fires only when the index differs from the stored
 * one, while loadValue always fires.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.jdom.Element;

public class DluuxRadioGroupBox extends DluuxBox {

    //
    // Construction
    //
    public DluuxRadioGroupBox(Element dluuxElement,
                              DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        // Unlike the simpler elements, construction only sets up the box; the selection and
        // listeners wait for finishInit.
        init();
    }

    //
    // Operations
    //
    public void init() {
        super.init();
    }

    public void finishInit() {
        //State
        setValue(element);

        //Properties State
        setValue(getPropertiesElement());

        //Add listener to each radio button
        ButtonGroup group = radioGroupBoxComponent.getButtonGroup();
        // Each click re-reads the selected index and compares it with the stored one, so clicking
        // the already selected button fires nothing.
        Enumeration buttons = group.getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            button.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            propertyChanged();
                        }
                    }
            );
        }
    }

    /**
     * A missing or non-numeric value falls back to button 0 and stores "0". A number is truncated:
     * "2.7" selects the third button, but the stored string stays "2.7".
     */
    protected void setValue(Element element) {
        if (element != null) {
            String selected = getValue2(element);
            if ((selected != null) && (isNumeric(selected))) {

                Float value = new Float(selected);//should be float
                int selectedButton = value.intValue();//convert to int

                radioGroupBoxComponent.putClientProperty(
                        INITIAL_VALUE_KEY, selected);
                setButton(selectedButton);
            } else {
                //default
                radioGroupBoxComponent.putClientProperty(
                        INITIAL_VALUE_KEY, SELECTED_BUTTON_DEFAULT.toString());
                setButton(SELECTED_BUTTON_DEFAULT.intValue());
            }
        }
    }

    /**
     * Unlike setValue, this does not store the new value first. The forced propertyChanged then
     * reports the old stored value against the new index and stores the new one.
     */
    public void loadValue(String value) {
        if ((value != null) && (isNumeric(value))) {

            Float fvalue = new Float(value);//should be float
            int selectedButton = fvalue.intValue();//convert to int

            setButton(selectedButton);
        } else {
            //default
            setButton(SELECTED_BUTTON_DEFAULT.intValue());
        }

        //always fire property changed
        propertyChanged(true);
    }

    public boolean propertyChanged() {
        return propertyChanged(false);
    }

    /**
     * setValue must already have stored a value, because oldValue is dereferenced without a check.
     * After firing, the new value is stored so later comparisons are made against it.
     */
    public boolean propertyChanged(boolean forceChange) {
        String oldValue = (String) radioGroupBoxComponent.getClientProperty(
                INITIAL_VALUE_KEY);
        String newValue = getValue();
        if (oldValue.equals(newValue) == false || forceChange == true) {//property changed
            firePropertyChangeEvent(
                    new PropertyChangeEvent(this, getId(), oldValue, newValue));
            radioGroupBoxComponent.putClientProperty(INITIAL_VALUE_KEY, newValue);
            return true;
        }

        return false;
    }

    /**
     * An index at or past the button count is ignored and the selection is left as it was. A
     * negative index skips nothing and selects the first button. With three buttons, index 1 skips
     * one and selects the second.
     */
    protected void setButton(int buttonNumber) {

        ButtonGroup buttonGroup = radioGroupBoxComponent.getButtonGroup();
        Enumeration e = buttonGroup.getElements();//buttons in group
        int buttonCount = radioGroupBoxComponent.getButtonGroup().getButtonCount();

        if (buttonCount > buttonNumber) {
            //skip the buttons before buttonNumber
            for (int i = 0; (buttonNumber > i) && e.hasMoreElements(); i++) {
                e.nextElement();
            }

            //select button
            AbstractButton abstractButton = (AbstractButton) e.nextElement();
            ButtonModel m = abstractButton.getModel();
            buttonGroup.setSelected(m, true);
        }
    }

    //
    //Overridden Methods
    //
    @Override
    public Component getComponent() {
        return radioGroupBoxComponent;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each button is enabled or disabled on its own, since the state of the group panel alone
        // is not applied to them.
        ButtonGroup buttonGroup = radioGroupBoxComponent.getButtonGroup();
        Enumeration enumButtons = buttonGroup.getElements();

        while (enumButtons.hasMoreElements()) {
            JComponent button = (JComponent) enumButtons.nextElement();

            button.setEnabled(enabled);
        }

        //fire change for existing elements
        fireEnableChangeEvent(new ChangeEvent(this));
    }

    @Override
    public void extractProperty() {
        //Update Properties Element to reflect current state
        String value = getValue();
        // Copies the current index, not the initial one, into the properties element.
        setPropertiesValue(value);
    }

    @Override
    protected String getValue() {
        // The counter starts at -1 so the first button counted is index 0, and the loop stops at
        // the selected button. If the second button is selected the result is "1". If none is
        // selected the result is "0".
        ButtonGroup buttonGroup = radioGroupBoxComponent.getButtonGroup();
        Enumeration e = buttonGroup.getElements();//buttons in group
        int buttonCounter = -1;
        boolean found = false;

        while (e.hasMoreElements() && (found == false)) {
            buttonCounter++;
            AbstractButton abstractButton =
                    (AbstractButton) e.nextElement();
            ButtonModel m = abstractButton.getModel();

            if (buttonGroup.isSelected(m)) {
                //found selected button - do not advance
                found = true;
            }
        }

        //if we didnt find a selected button default to set first button
        if (found == false) {
            buttonCounter = SELECTED_BUTTON_DEFAULT.intValue();
        }

        return Integer.toString(buttonCounter);
    }

    //
    // Members
    //
    private RadioGroupPanel radioGroupBoxComponent = new RadioGroupPanel();
    /**
     * Index 0 is the fallback for missing, non-numeric and unselected states, shared by all
     * instances.
     */
    private static Integer SELECTED_BUTTON_DEFAULT = new Integer(0);
}
