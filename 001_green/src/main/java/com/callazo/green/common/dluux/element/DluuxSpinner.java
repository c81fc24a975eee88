/*
 * Represents the element as a JButton with a fixed height of 22. A numeric width attribute sets
 * its preferred width. The width is locked to that value only when flex is given and is not
 * "true"; otherwise the button can stretch from 0 to the largest int.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;

import org.jdom.Element;

public class DluuxSpinner extends DluuxElement {

    //
    //Construction
    //
    public DluuxSpinner(Element dluuxElement, DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        init();
    }

    //
    //ElementInterface Implementation
    //
    public void init() {
        super.init();
        setSize();
    }

    protected void setSize() {
        // Starts at the largest int width so that a size is always at hand; it only affects the
        // button when a width attribute replaces it.
        Dimension size = new Dimension(Integer.MAX_VALUE, 22);

        //Width
        String width = element.getAttributeValue("width");
        if (width != null && isNumeric(width)) {
            // Fractions are cut down, so "80.5" gives a preferred width of 80.
            size.width = new Float(width).intValue();
            buttonComponent.setPreferredSize(size);
        }

        //Flex
        String flex = element.getAttributeValue("flex");
        // All three must hold to lock the width. For example, width="80" with flex="false" gives
        // 80x22 for both minimum and maximum, while dropping flex lets the width range from 0 up.
        if (flex != null && buttonComponent.isPreferredSizeSet() &&
                new Boolean(flex) == false) {
            //flex disabled -- keep the fixed width
            buttonComponent.setMaximumSize(size);
            buttonComponent.setMinimumSize(size);
        } else {
            buttonComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
            buttonComponent.setMinimumSize(new Dimension(0, 22));
        }
    }

    public Component getComponent() {
        return buttonComponent;
    }


    //
    //Members
    //
    private JButton buttonComponent = new JButton();
}
