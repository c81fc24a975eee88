/*
 * Builds a fixed-size Swing radio button from an XML element. The element's title sets the label,
 * then a title in the properties element overrides it. The element's value sets the checked state,
 * and the size is computed last from the final label text.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JRadioButton;

import org.jdom.Element;

public class DluuxRadio extends DluuxElement {

    //
    //Construction
    //
    public DluuxRadio(Element dluuxElement, DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        // The field initializer has already created radioButtonComponent by the time the
        // constructor body runs, so init can use it here.
        init();
    }

    //
    // Operations
    //
    public void init() {
        // Order matters: the properties element's title is applied after the element's own, so it
        // wins. Sizing comes last because it measures whatever text ends up on the button.
        super.init();

        //element attributes
        setTitle(element);

        //properties element attributes
        setTitle(getPropertiesElement());

        //state
        setValue(element);

        //size
        setSize();
    }

    /**
     * A null element or a missing title leaves the current text unchanged.
     */
    public void setTitle(Element element) {
        if (element != null) {
            String title = getTitle(element);
            if (title != null) {
                radioButtonComponent.setText(title);
            }
        }
    }

    public void setValue(Element element) {
        if (element != null) {
            String selected = getValue2(element);
            if (selected != null) {
                // new Boolean(String) is true only for "true" in any letter case, so a value such
                // as "yes" or "1" unchecks the button.
                radioButtonComponent.setSelected(new Boolean(selected));
            }
        }
    }

    protected void setSize() {
        String text = radioButtonComponent.getText();
        int width = super.getWidthForText(text);
        // The 20 pixels make room for the round button beside the text, so text 50 wide gives a
        // 70x22 button. Setting preferred, maximum and minimum to the same size keeps layouts from
        // stretching or shrinking it.
        width += 20; //button width

        Dimension size = new Dimension(width, 22);
        radioButtonComponent.setPreferredSize(size);
        radioButtonComponent.setMaximumSize(size);
        radioButtonComponent.setMinimumSize(size);
    }

    //
    //ElementInterface Implementation
    //
    public Component getComponent() {
        return radioButtonComponent;
    }


    //
    // Members
    //
    private JRadioButton radioButtonComponent = new JRadioButton();
}
