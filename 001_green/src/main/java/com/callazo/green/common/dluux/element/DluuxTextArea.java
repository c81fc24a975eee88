package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.element.validation.AlphabeticValidator;
import com.callazo.green.common.dluux.element.validation.AlphanumericValidator;
import com.callazo.green.common.dluux.element.validation.DecimalValidator;
import com.callazo.green.common.dluux.element.validation.DluuxDocumentValidator;
import com.callazo.green.common.dluux.element.validation.LengthValidator;
import com.callazo.green.common.dluux.element.validation.NumericValidator;
import com.callazo.green.common.dluux.element.validation.Validate;
import com.callazo.green.common.dluux.element.validation.ValidateGreaterThanBoundsAlphanumeric;
import com.callazo.green.common.dluux.element.validation.ValidateGreaterThanBoundsNumeric;
import com.callazo.green.common.dluux.element.validation.ValidateLessThanBoundsAlphanumeric;
import com.callazo.green.common.dluux.element.validation.ValidateLessThanBoundsNumeric;
import com.callazo.green.common.dluux.element.validation.ValidationContainer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
 * A textarea wrapper.
 */
public class DluuxTextArea extends DluuxElement
{
    // the different panel components of a Dluux textarea
    private JScrollPane scrollPane = null;
    private JTextArea component = new JTextArea();
    private JPanel panel = new JPanel();

    /**
     * The constructor.
     * @param element the value for this Dluux component.
     * @param interaction the inter-action for this DluuxTextArea.
     */
    public DluuxTextArea(Element element, DluuxInteraction interaction)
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
        // The container must exist before setPostValidation adds bounds checks to it, so this line
        // has to stay ahead of those calls.
        validatorContainer = new ValidationContainer();

        setEditable(element);
        // This installs a new document on the text area, so it must run before setValue; text set
        // earlier would be dropped along with the old document.
        setRealTimeValidation();
        setPostValidation();

        // The element's own value comes first and the properties element second, so a stored
        // property value overrides the default from the markup.
        setValue(element);
        setValue(getPropertiesElement());

        // listens for a CTRL + ENTER event, to save the value
        component.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e)
            {
                // This uses the deprecated modifier mask; any extra modifier held together with
                // CTRL still passes the bitwise test.
                if (((e.getModifiers() & InputEvent.CTRL_MASK) > 0) && e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    propertyChanged();
                }
            }

            public void keyTyped(KeyEvent e)
            {
            }

            public void keyReleased(KeyEvent e)
            {
            }
        });

        // listens when it loses focus, to save the value
        component.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event)
            {
            }

            public void focusLost(FocusEvent event)
            {
                // Losing focus commits the text, and propertyChanged returns without firing when
                // the text matches the recorded initial value.
                propertyChanged();
            }
        });

        // listens when right-click occurs, to show the popup menu
        component.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent event)
            {
            }

            public void mousePressed(MouseEvent event)
            {
            }

            public void mouseReleased(MouseEvent event)
            {
                if (event.getButton() == MouseEvent.BUTTON3)
                {
                    JPopupMenu popupMenu = getPopup();
                    if (popupMenu != null)
                    {
                        // Focus is requested before the popup is shown, so popup actions work on
                        // this text area.
                        component.requestFocus();
                        popupMenu.show(component, event.getPoint().x, event.getPoint().y);                  
                    }
                }
            }

            public void mouseEntered(MouseEvent event)
            {
            }

            public void mouseExited(MouseEvent event)
            {
            }
        });

        component.setLineWrap(true);
        component.setWrapStyleWord(true);

        // stack the component vertically, so it won't take the extra height
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The scroll pane is created here rather than at field declaration because setSize needs
        // it and must run after it exists.
        scrollPane = new JScrollPane(component);
        panel.add(scrollPane);

        // do the final sizing
        setSize();

        // validate
        validate();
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
        // This relies on setValue having stored INITIAL_VALUE_KEY; if it never stored a value, the
        // equals call below throws a NullPointerException.
        String initialValue = (String) component.getClientProperty(INITIAL_VALUE_KEY);
        String newValue = component.getText();

        if (initialValue.equals(newValue) && !alwaysFirePropertyChanged)
            return false;

        validate();
        // The new text becomes the baseline, so the next call with the same text returns false and
        // fires nothing.
        component.putClientProperty(INITIAL_VALUE_KEY, newValue);

        // save the new value
        firePropertyChangeEvent(new PropertyChangeEvent(this, this.getId(), initialValue, newValue));

        return true;
    }

    /**
     * Change the editable state of the component based on the information from
     * the element argument.
     *
     * @param element the element containing the attribute.
     */
    protected void setEditable(Element element)
    {
        String value = element.getAttributeValue("readonly");
        // Boolean.valueOf gives false for null or any text other than "true", ignoring case, so
        // only an explicit true makes the area read-only.
        boolean bool = Boolean.valueOf(value).booleanValue();
         // A false or missing attribute leaves the component's default editable state unchanged.
         if (value != null && bool)
            setEditable(!bool);
    }

    /**
     *
     * Sets the editable state of the Component.
     *
     * @param editable a boolean value: true if the Component is to be editable; false otherwise
     */
    public void setEditable(boolean editable)
    {
        component.setEditable(editable);
    }

    /**
     * Checks the lessthan/greaterthan bounds values, and add the correspondng
     * validator.
     */
    protected void setPostValidation()
    {
        String greatThan_Bounds = element.getAttributeValue("greaterthan_bounds");
        String setType = element.getAttributeValue("validsettype");

        // check for minimum bound
        if (greatThan_Bounds != null && greatThan_Bounds.length() > 0)
        {
            // The numeric comparison is used only when the bound parses as a number and
            // validsettype is "numeric", ignoring case. Any other bound falls back to the
            // alphanumeric comparison.
            if (super.isNumeric(greatThan_Bounds) &&
                    setType != null && setType.equalsIgnoreCase("numeric"))
            {
                validatorContainer.addValidation(new ValidateGreaterThanBoundsNumeric(greatThan_Bounds));
            } else
            {
                validatorContainer.addValidation(new ValidateGreaterThanBoundsAlphanumeric(greatThan_Bounds));
            }
        }

        String lessThan_Bounds = element.getAttributeValue("lessthan_bounds");

        // check for maximum bound
        if (lessThan_Bounds != null && lessThan_Bounds.length() > 0)
        {
            if (super.isNumeric(lessThan_Bounds) &&
                    setType != null && setType.equalsIgnoreCase("numeric"))
            {
                validatorContainer.addValidation(new ValidateLessThanBoundsNumeric(lessThan_Bounds));
            } else
            {
                validatorContainer.addValidation(new ValidateLessThanBoundsAlphanumeric(lessThan_Bounds));
            }
        }
    }

    /**
     * Checks all the necessary real-time validation values, and add the correspondng
     * validators.
     */
    protected void setRealTimeValidation()
    {
        Vector validators = new Vector();

        int sizeLimit = Integer.MAX_VALUE;
        String value = element.getAttributeValue("maxlength");

        // check for maximum length
        if (super.isNumeric(value))
        {
            // Parsing as a Float and truncating allows fractional input, so "10.7" gives a limit
            // of 10.
            sizeLimit = new Float(value).intValue();
            validators.add(new LengthValidator(component, sizeLimit));
        }

        String theSetToUse = null;
        boolean allowedCharacters = false;

        // checking the valid/invalid set
        String invalidSetValue = element.getAttributeValue("invalidset");
        String validSetValue = element.getAttributeValue("validset");

        // When both attributes are present, invalidset takes precedence and validset is ignored.
        if (invalidSetValue != null)
        {
            // Put invalid set, if there is.
            theSetToUse = invalidSetValue;
            allowedCharacters = false;
        } else if (validSetValue != null)
        {
            // If not, then check if valid set is defined.
            theSetToUse = validSetValue;
            allowedCharacters = true;
        }

        // by default, set to alphanumeric only.
        Validate typeValidator = new AlphanumericValidator(component, theSetToUse, allowedCharacters);

        // checking the type: numeric, alphabetic or decimal
        String validSetTypeValue = element.getAttributeValue("validsettype");

        if (validSetTypeValue != null)
        {
            // These type names are compared case-sensitively, unlike setPostValidation, so
            // "Numeric" keeps the alphanumeric default here but still selects numeric bounds.
            if (validSetTypeValue.equals("numeric"))
            {
                // only numbers allowed
                typeValidator = new NumericValidator(component, theSetToUse, allowedCharacters);
            } else if (validSetTypeValue.equals("alphabetic"))
            {
                // only alphabets allowed (No space, no special characters)
                typeValidator = new AlphabeticValidator(component, theSetToUse, allowedCharacters);
            } else if (validSetTypeValue.equals("decimal"))
            {
                // only numbers and '.' allowed
                typeValidator = new DecimalValidator(component, theSetToUse, allowedCharacters);
            }
        }

        validators.add(typeValidator);

        Validate[] theValidators = new Validate[validators.size()];
        validators.copyInto(theValidators);

        // The length check goes in first and the type check second, and both are applied by the
        // document as edits are made.
        component.setDocument(new DluuxDocumentValidator(theValidators));
    }

    /**
     * Checks the width and rows values, and do sizing the component accordingly.
     */
    protected void setSize()
    {
        // Without both width and rows, the size stays at the maximum. The else branch below can
        // only run when the preferred size was set, so this placeholder is never applied as the
        // maximum or minimum.
        Dimension size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

        String width = element.getAttributeValue("width");
        String rows = element.getAttributeValue("rows");

        // check for width and rows values
        if (width != null && isNumeric(width) && rows != null && isNumeric(rows))
        {
            size.width = (new Float(width)).intValue();
            // use the rows value and multiply against the font height to get the total rows' height.
            size.height = Integer.parseInt(rows) * component.getFontMetrics(component.getFont()).getHeight();

            scrollPane.setPreferredSize(size);
        }

        String flexValue = element.getAttributeValue("flex");
        boolean flexible = new Boolean(flexValue).booleanValue();

        // implement flex setting, to see if the width takes the extra space
        if (!scrollPane.isPreferredSizeSet() || flexible || flexValue == null)
        {
            scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            scrollPane.setMinimumSize(new Dimension(1, 1));
        } else
        {
            scrollPane.setMaximumSize(size);
            scrollPane.setMinimumSize(size);
        }
    }

    /**
     * Checks the value from the given element, and set to the component.
     * @param element the element containing the value attribute.
     */
    protected void setValue(Element element)
    {
        if (element != null)
        {
            String value = getValue2(element);
            if (value != null)
            {
                component.setText(value);
                // The loaded text is recorded as the baseline, so it does not by itself count as a
                // user change.
                component.putClientProperty(INITIAL_VALUE_KEY, value);
            } else
            {
                // A missing value leaves the existing text as it is but resets the baseline to
                // empty.
                component.putClientProperty(INITIAL_VALUE_KEY, "");
            }
        }
    }

    /**
     * Loads a String value directly to text component and fires a property changed event.
     * @param value the String to be loaded.
     */
    public void loadValue(String value)
    {
        component.setText(value);
        // The event is forced even when the text is unchanged, so listeners are always told about
        // a load.
        propertyChanged(true);
    }

    /**
     * Retrieves the component.
     * @return the panel holding the scrollable JTextArea of this wrapper.
     */
    public Component getComponent()
    {
        // Callers get the panel rather than the JTextArea, so layout works on the scroll pane and
        // its container.
        return panel;
    }

    /**
     * Extracts the value and set it to the property element.
     */
    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }

    /**
     * Retrieves the value from the JTextArea component.
     * @return the value from the JTextArea component.
     */
    protected String getValue()
    {
        return component.getText();
    }

    /**
     * Mark as invalid on constraint violation.
     * @return true if valid; false if invalid.
     */
    public boolean isValid()
    {
        String value = component.getText();

        if (!super.isValid(value))
        {
            setInvalid();
            return false;
        }
        return true;
    }

    /**
     * Set as invalid, and highlights the text.
     */
    public void setInvalid()
    {
        super.setInvalid();
        // Selecting the whole text marks the rejected value so the user can retype it.
        component.select(0, component.getText().length());
    }

    /**
     * Sets the focus state; when not valid, marks the text as invalid and clears the initial value.
     * @param valid whether the current value is valid.
     */
    public void setFocus(boolean valid)
    {
        super.setFocus(valid);
        if (!valid)
        {
            setInvalid();
            // Clearing the baseline means the next propertyChanged call sees a difference and
            // fires again, unless the text is empty.
            component.putClientProperty(INITIAL_VALUE_KEY, "");
        }
    }
}
