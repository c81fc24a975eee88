/*
 * Wraps a JPanel as a tab page. The title is taken from the element and then from the properties
 * element, so the latter wins. The chosen title is kept in a field and also set as the panel's
 * component name.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JPanel;

import org.jdom.Element;

public class DluuxTab extends DluuxContainer {

    //
    // Construction
    //
    public DluuxTab(Element dluuxElement, DluuxInteraction dluuxInteraction) {
        super(dluuxElement, dluuxInteraction);
        init();
    }

    //
    //Operations
    //
    public void init() {
        super.init();

        //element attributes
        setTitle(element);

        //properties element attributes
        setTitle(getPropertiesElement());
    }

    /**
     * A null element or missing title leaves both the stored title and the panel name as they
     * were.
     */
    protected void setTitle(Element element) {
        if (element != null) {
            String title = getTitle(element);

            if (title != null) {
                this.title = title;
                tabComponent.setName(this.title);
            }
        }
    }

    //
    //ElementInterface Implementation
    //
    public Component getComponent() {
        return tabComponent;
    }

    //
    // Members
    //
    private JPanel tabComponent = new JPanel();
    /**
     * Stays empty until a title is found.
     */
    private String title = "";
}
