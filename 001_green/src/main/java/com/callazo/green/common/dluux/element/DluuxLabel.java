package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;

import org.jdom.Element;

/**
 * DluuxLabel extends DluuxElement, and is a container for a javax.swing.JLabel.
 */
public class DluuxLabel extends DluuxElement
{
    private JLabel component = new JLabel();

    /**
     * A label constructor.
     *
     * @param element the element definition in an XML element
     * @param interaction the base interaction PropertyChangeListener
     */
    public DluuxLabel(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**
     * Performs some initialization specific to labels and calls the
     * root init method.
     */
    public void init()
    {
        super.init();

        // touch the nodes for a label; check only for a title.
        setTitle(element);
        // The properties element's title, when present, overrides the element's own title.
        Element propertyNode = getPropertiesElement();
        setTitle(propertyNode);

        // set size based on title
        setSize();
    }

    /**
     * Set the minimum, maximum, and preferred sizes of the label based
     * on the title characteristics.
     */
    protected void setSize()
    {
        String stringToWidth = component.getText();
        int textWidth = super.getWidthForText(stringToWidth);

        // set size in root node...
        Dimension size = new Dimension(textWidth, 22);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
        component.setMinimumSize(size);
    }

    /**
     * Change the text of the component (which is a JLabel) to
     * the title specified in the XML element.
     *
     * @param element the element which hopefully has a title
     */
    protected void setTitle(Element element)
    {
        if (element != null)
        {
            String propertiesValue = getTitle(element);
            // A null title leaves the current text as it is. An empty title does not.
            if (propertiesValue != null)
                component.setText(propertiesValue);

        }
    }

    /**
     * Retrieve the component embedded in this DluuxElement.
     *
     * @see com.callazo.green.common.dluux.element.DluuxElement#getComponent()
     */
    public Component getComponent()
    {
        return component;
    }
}
