/*
 * Turns a spacer element into a Box filler for layout. When orient is set and flex is absent or
 * "true", it makes glue that takes up spare space along that axis. Any other flex value makes a
 * rigid area sized from the width (horizontal) or height (vertical) attribute. With no orient, an
 * unknown orient, or a missing or non-numeric size, the component stays null.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

import org.jdom.Element;

public class DluuxSpacer extends DluuxElement {

    //
    //Construction
    //
    public DluuxSpacer(Element dluuxElement, DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        init();
    }

    //
    //ElementInterface Implementation
    //
    protected void init() {
        super.init();

        //create spacer
        createSpacer();
    }

    protected void createSpacer() {
        //check if flex is negated
        String flex = element.getAttributeValue("flex");
        String orient = element.getAttributeValue("orient");

        // The Boolean is unboxed before the comparison, so this tests its value. Only "true", in
        // any case, counts, so flex="no" takes the rigid branch.
        if (orient != null && (flex == null || new Boolean(flex) == true)) {
            //default to flex
            if (orient.equals("horizontal")) {
                component = Box.createHorizontalGlue();
            } else if (orient.equals("vertical")) {
                component = Box.createVerticalGlue();
            }
        } else if (orient != null) {
            //not flex
            String width = element.getAttributeValue("width");
            String height = element.getAttributeValue("height");

            if (orient.equals("horizontal")) {
                if (width != null && isNumeric(width)) {
                    Float value;
                    // Fractional widths are cut down, so "12.9" gives a 12x0 area that adds width
                    // only.
                    value = new Float(width);//should be float
                    component = Box.createRigidArea(new Dimension(value.intValue(), 0));
                }
            } else if (orient.equals("vertical")) {
                if (height != null && isNumeric(height)) {
                    Float value;
                    value = new Float(height);//should be float
                    component = Box.createRigidArea(new Dimension(0, value.intValue()));
                }
            }
        }
    }

    /**
     * May be null when createSpacer matched no case, so callers adding it must allow for that.
     */
    public Component getComponent() {
        return component;
    }


    //
    //Members
    //
    private java.awt.Component component = null;

}
