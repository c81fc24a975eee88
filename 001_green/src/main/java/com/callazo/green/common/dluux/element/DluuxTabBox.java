/*
 * Gives a tab-box element a TabbedPanel as its component, with no setup beyond the container's own
 * init.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import org.jdom.Element;

public class DluuxTabBox extends DluuxContainer {

    //
    //Construction
    //
    public DluuxTabBox(Element dluuxElement, DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        init();
    }

    //
    //Operations
    //
    public void init() {
        super.init();
    }

    //
    //ElementInterface Implementation
    //
    public Component getComponent() {
        // Returns the same panel created with the object.
        return tabComponent;
    }

    //
    //Members
    //
    private TabbedPanel tabComponent = new TabbedPanel();
}
