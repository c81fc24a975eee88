package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JPanel;

import org.jdom.Element;

/**
 * A window container wrapper.
 */
public class DluuxWindow extends DluuxContainer
{

    private JPanel component = new JPanel();
    private String title = "";

    /**
     * The constructor.
     * @param element the value for this Dluux component.
     * @param interaction the inter-action for this DluuxWindow.
     */
    public DluuxWindow(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**
     * Do the initialization of the component.
     */
    public void init()
    {
        super.init();
        setTitle(element);
        // The properties element is applied second, so its title overrides the one from the
        // markup.
        setTitle(getPropertiesElement());
    }

    /**
     * Checks the title from the given element, and set it as the component's name.
     * @param element the element containing the title.
     */
    protected void setTitle(Element element)
    {
        if (element != null)
        {
            String value = getTitle(element);
            // A missing title leaves the current title and name unchanged.
            if (value != null)
            {
                title = value;
                // The title is applied as the component name, which TabbedPanel checks before
                // adding a panel as a tab.
                component.setName(title);
            }
        }
    }

    /**
     * Retrieves the component.
     * @return the JPanel component value of this wrapper.
     */
    public Component getComponent()
    {
        return component;
    }
}
