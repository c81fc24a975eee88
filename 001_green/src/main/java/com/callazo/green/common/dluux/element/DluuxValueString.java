package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import org.jdom.Element;

/**
 * A valuestring tag holder.
 */
public class DluuxValueString extends DluuxElement {

    private String theValueString = "";
    /**
     * Both fields start as the same empty string, so propertyChanged(false) fires nothing until a
     * value differs.
     */
    private String thePreviousValue = theValueString;       // used to firePropertyChangeEvent

    /**
     * The constructor.
     * @param element the value for this Dluux component.
     * @param interaction the inter-action for this DluuxValueString.
     */
    public DluuxValueString(Element element, DluuxInteraction interaction) {
        // No init call is made here, so this element builds no component and installs no
        // validators.
        super(element, interaction);
    }

    /**
     * Retrieves the desired Component
     * @return null always. Visual Component is unnecessary
     */
    public Component getComponent()
    {
        // Callers must handle null because this element has no visual form.
        return null;
    }

    /**
     * Validate and fire a property changed event, if the value has really changed.
     *
     * @return true, if the event was fired; false otherwise.
     */
    public boolean propertyChanged()
    {
        return propertyChanged(false);
    }

    /**
     * Validate and fire a property changed event, if the value has really changed.
     * @param alwaysFirePropertyChanged states whether to send property changed event regardless
     *         of the value has been changed or not.
     *
     * @return true, if the event was fired; false otherwise.
     */
    public boolean propertyChanged(boolean alwaysFirePropertyChanged)
    {
        // Nothing here updates the previous value after firing, so repeated calls with no change
        // in between keep firing.
        if (thePreviousValue.equals(theValueString) && !alwaysFirePropertyChanged)
            return false;

        validate();

        // save the new value
        firePropertyChangeEvent(new PropertyChangeEvent(this, this.getId(), thePreviousValue, theValueString));

        return true;
    }

    /**
     * Checks the value from the given element, and set to the records.
     * @param element the element containing the value attribute.
     */
    protected void setValue(Element element)
    {
        if (element != null)
        {
            String value = getValue2(element);
            if (value != null)
            {
                // The outgoing value is kept so a later event can report both the old and the new
                // value.
                thePreviousValue = theValueString;
                theValueString = value;
            } else
            {
                thePreviousValue = "";
                theValueString = "";
            }
        }
    }

    /**
     * Loads a String value directly to the records and fires a property changed event.
     * @param value the String to be loaded.
     */
    public void loadValue(String value)
    {
        // The previous value is recorded before replacing the value, and the event is then forced
        // even when the two match.
        thePreviousValue = theValueString;
        theValueString = value;

        propertyChanged(true);
    }

    /**
     * Extracts the value and set it to the property element.
     */
    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }

    /**
     * Retrieves the stored value string.
     * @return the stored value string.
     */
    protected String getValue()
    {
        return theValueString;
    }
}
