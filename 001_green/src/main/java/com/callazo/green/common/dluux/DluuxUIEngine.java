/*
 * Builds a Swing panel from an XML descriptor and then serves as the hub for the elements it
 * created. getUI takes the descriptor from a supplied stream or from the descriptors folder under
 * the working directory, and parses it with JDOM. It installs the property table built from the
 * properties string, creates the root element through DluuxElementFactory and recursively adds
 * child elements into the root panel, recording each one in dluuxElementsVector. Tracked elements
 * report property, focus and enable changes back to this engine, which applies rules and relays
 * the events to its own listeners and to the optional interaction. setInteraction must be called
 * before getUI for the factory to receive it, and the id-based accessors only find elements after
 * getUI has run.
 */
package com.callazo.green.common.dluux;

import com.callazo.green.common.dluux.element.DluuxElement;
import com.callazo.green.common.dluux.element.DluuxElementFactory;
import com.callazo.green.common.dluux.element.DluuxElementPropertyTable;
import com.callazo.green.common.dluux.element.DluuxFocusEvent;
import com.callazo.green.common.dluux.element.DluuxValueString;
import com.callazo.green.common.dluux.element.validation.DluuxDocumentValidator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DluuxUIEngine
        implements PropertyChangeListener, FocusListener, ChangeListener {

    /**
     * Used to build the descriptor file path when no stream was supplied, and named in parse error
     * messages; it stays empty for the stream constructor.
     */
    private String descriptorName = "";

    /**
     * Passed to the DluuxElementPropertyTable constructor in getUI to seed the class-wide property
     * table.
     */
    private String properties = null;

    /**
     * When a constructor supplies it, getUI parses it directly; otherwise getUI fills it by
     * opening the descriptor file.
     */
    private InputStream descriptorStream = null;

    /**
     * Static, so all engines share it: every constructor overwrites it, and getParentWindow
     * returns the window given to the most recently constructed engine.
     */
    private static Window parentWindow = null;

    public static Window getParentWindow() {
        return parentWindow;
    }

    /**
     * Stays null until getPropertiesDescriptorStream falls back to user.dir, unless the
     * four-argument constructor sets it; the stream constructor leaves it null.
     */
    private String workingDirectory = null;

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    private static final String DLUUX_XML_EXTENSION = ".dluux";

    private static final String DLUUX_XML_DIRECTORY = "descriptors";

    private String windowTitle = "";

    public String getTitle() {
        return windowTitle;
    }

    /**
     * Each of the three listener vectors is notified in insertion order by the matching fire
     * method.
     */
    public Vector propertyListeners = new Vector();

    public Vector focusListeners = new Vector();

    public Vector enableChangeListeners = new Vector();

    /**
     * Updated only by focusLost from tracked elements; insertTextIntoLastComponent writes into it.
     */
    private Component theLastComponentWithFocus = null;

    /**
     * Starts with no rules and is replaced whenever buildPropertiesPanel meets a "rules" element,
     * so the last such element wins.
     */
    private DluuxRules rules = new DluuxRules();

    /**
     * Passed to the factory for each element it creates and told of every relayed property change;
     * it may be null.
     */
    private DluuxInteraction interaction = null;

    /**
     * Reads the descriptor named descriptorName from the descriptors folder under user.dir.
     */
    public DluuxUIEngine(Window parentWindow, String descriptorName,
                         String properties) {
        DluuxUIEngine.parentWindow = parentWindow;
        this.descriptorName = descriptorName;
        this.properties = properties;
    }

    public DluuxUIEngine(Window parentWindow, String descriptorName,
                         String properties, String workingDirectory) {
        DluuxUIEngine.parentWindow = parentWindow;
        this.descriptorName = descriptorName;
        this.properties = properties;
        this.workingDirectory = workingDirectory;
    }

    /**
     * Skips the file lookup; descriptorName stays empty, so parse error messages show an empty
     * name.
     */
    public DluuxUIEngine(Window parentWindow,
                         InputStream descriptorStream,
                         String properties) {
        DluuxUIEngine.parentWindow = parentWindow;
        this.descriptorStream = descriptorStream;
        this.properties = properties;
    }

    /**
     * Each registered element is asked to extractProperty before the shared table is serialized to
     * XML, so the result reflects current UI values; call it only after getUI.
     */
    public String getProperties() {
        for (int index = 0; index < dluuxElementsVector.size(); index++) {
            DluuxElement uiElement =
                    (DluuxElement) dluuxElementsVector.get(index);

            uiElement.extractProperty();
        }

        DluuxElementPropertyTable propertiesContainer =
                DluuxElement.getProperties();
        String xmlProperties = propertiesContainer.getXmlFormattedProperties();
        return xmlProperties;
    }

    /**
     * The loop condition stops at the first invalid element, so later elements are not checked;
     * with no elements the result is true.
     */
    public boolean validate() {
        boolean isValid = true;

        for (int index = 0;
             index < dluuxElementsVector.size() && isValid;
             index++) {
            DluuxElement uiElement =
                    (DluuxElement) dluuxElementsVector.get(index);
            isValid = uiElement.isValid();
        }
        return isValid;
    }

    /**
     * The property table is installed before any element is created, finishInit runs only after
     * the whole tree is built, and rules are applied last. The root element's component must be a
     * JPanel, or the cast throws. The root itself is not added to dluuxElementsVector, so
     * validate, getProperties and the id lookups only see its descendants.
     */
    public JPanel getUI() throws DluuxException {
        if (descriptorStream == null)
            descriptorStream = getPropertiesDescriptorStream(descriptorName);

        if (descriptorStream != null) {
            Element xmlRoot = getXMLFileRoot(descriptorStream);
            if (xmlRoot != null) {
                DluuxElement.setProperties(
                        new DluuxElementPropertyTable(properties));
                DluuxElement rootContainer =
                        DluuxElementFactory.getDluuxElement(xmlRoot,
                            interaction);
                JPanel rootPanel = (JPanel) rootContainer.getComponent();
                buildPropertiesPanel(xmlRoot, rootPanel);
                finishInitializingElements();
                applyRules();
                return rootPanel;
            }
        }

        return null;
    }

    /**
     * Returns the id unless it is missing or track is exactly "false" (case-sensitive). For
     * example, id="name" with track="FALSE" still returns "name", while track="false" returns
     * null.
     */
    public static String trackIt(Element element) {
        String id = element.getAttributeValue("id");
        String trackValue;

        if (id != null) {
            boolean trackIt = true;

            trackValue = element.getAttributeValue("track");
            if (trackValue != null && trackValue.equals("false"))
                trackIt = false;

            if (trackIt)
                return id;
        }

        return null;
    }

    /**
     * Walks dluuxElementsVector in its post-order, so a container's children are finished before
     * the container.
     */
    public void finishInitializingElements() {
        for (int index = 0; index < dluuxElementsVector.size(); index++) {
            DluuxElement control =
                    (DluuxElement) dluuxElementsVector.get(index);
            control.finishInit();
        }
    }

    /**
     * Runs the rules once per element with the flag set to true, unlike propertyChange, which uses
     * the single-argument form for the one changed element.
     */
    public void applyRules() {
        for (int index = 0; index < dluuxElementsVector.size(); index++) {
            DluuxElement control =
                    (DluuxElement) dluuxElementsVector.get(index);
            rules.applyRules(control, true);
        }
    }

    /**
     * Element types are handled differently: DluuxValueString elements have no component and are
     * only registered, elements with a null component are dropped, and unknown tags other than
     * "rules" are ignored. Only elements whose trackIt returns an id get this engine as a
     * listener.
     */
    private void buildPropertiesPanel(Element element,
                                      Container parentContainer) {
        List listOfChildElements = element.getChildren();
        if (listOfChildElements.size() > 0) {
            for (int index = 0; index < listOfChildElements.size(); index++) {
                Element childElement = (Element) listOfChildElements.get(index);

                DluuxElement dluuxElement =
                        DluuxElementFactory.getDluuxElement(childElement,
                        interaction);
                if (dluuxElement != null) {
                    if (dluuxElement instanceof DluuxValueString) {
                        if (trackIt(dluuxElement.getElement()) != null)
                            dluuxElement.addPropertyChangeListener(this);
                        dluuxElementsVector.add(dluuxElement);
                    } else {
                        Component childComponent = dluuxElement.getComponent();

                        if (childComponent != null) {
                            if (trackIt(dluuxElement.getElement()) != null) {
                                dluuxElement.addPropertyChangeListener(this);
                                dluuxElement.addFocusListener(this);
                                dluuxElement.addEnableChangeListener(this);
                            }
                            // Recursing before the add calls means grandchildren are placed in the
                            // child container, and registered in the list, before the child joins
                            // its parent.
                            if (childElement.getContentSize() > 0 &&
                                    childComponent instanceof Container)
                                buildPropertiesPanel(childElement,
                                        (Container) childComponent);
                            parentContainer.add(childComponent);
                            dluuxElementsVector.add(dluuxElement);
                        }
                    }
                } else
                    if (childElement.getName().equals("rules"))
                        rules = new DluuxRules(childElement, this);
            }
        }
    }

    /**
     * Example: workingDirectory "/app" and type "job" give "/app/descriptors/job.dluux" on a Unix
     * separator. When workingDirectory is null, it is set to user.dir as a side effect, which
     * getWorkingDirectory then reports.
     */
    private InputStream getPropertiesDescriptorStream(String propertiesType)
            throws DluuxException {
        String executingDirectory = workingDirectory;
        if (workingDirectory == null) {
            executingDirectory = System.getProperty("user.dir");
            workingDirectory = executingDirectory;
        }

        String relativeFilePath =
                executingDirectory + File.separator + DLUUX_XML_DIRECTORY +
                File.separator +
                propertiesType + DLUUX_XML_EXTENSION;

        return getProperitesDescriptorStream(propertiesType, relativeFilePath);
    }


    /**
     * Any failure to open the file is printed and rethrown as a DluuxException that names the
     * path.
     */
    private InputStream getProperitesDescriptorStream(
            String propertiesType, String filePath) throws DluuxException {
        try {
            FileInputStream input = new FileInputStream(filePath);

            return (input);
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            throw new DluuxException(
                    "Problem finding ''" + filePath + "'' descriptor file.");
        }
    }

    /**
     * String.getBytes uses the platform default charset, so the XML is decoded with that encoding.
     */
    Element getXMLRoot(String xml) throws DluuxException {
        return getXMLFileRoot(new ByteArrayInputStream(xml.getBytes()));
    }

    /**
     * An IOException and a JDOMException both become the same DluuxException, which names
     * descriptorName rather than the stream.
     */
    private Element getXMLFileRoot(InputStream inputStream)
            throws DluuxException {
        Element rootElement = null;

        try {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities
            builder.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            builder.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            Document doc = builder.build(inputStream);

            rootElement = doc.getRootElement();

            return rootElement;
        }
        catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            ioe.printStackTrace();
            throw new DluuxException(
                    "Error in ''" + descriptorName +
                    ".com.callazo.green.common.dluux'' descriptor file.");
        }
        catch (JDOMException jde) {
            System.out.println(jde.getMessage());
            jde.printStackTrace();
            throw new DluuxException(
                    "Error in ''" + descriptorName +
                    ".com.callazo.green.common.dluux'' descriptor file.");
        }
    }

    public void addFocusListener(FocusListener listener) {
        focusListeners.add(listener);
    }

    public void removeFocusListener(FocusListener listener) {
        focusListeners.remove(listener);
    }

    /**
     * Forwards the event unchanged to every registered focus listener.
     */
    public void focusGained(FocusEvent event) {
        Iterator notify = focusListeners.iterator();

        while (notify.hasNext())
            ( (FocusListener) notify.next()).focusGained(event);
    }

    /**
     * The cast requires a DluuxFocusEvent, so any other FocusEvent throws ClassCastException.
     * Listeners are notified before the component is recorded as the last one with focus.
     */
    public void focusLost(FocusEvent event) {
        DluuxFocusEvent dluuxEvent = (DluuxFocusEvent) event;

        Iterator notify = focusListeners.iterator();
        while (notify.hasNext())
            ((FocusListener) notify.next()).focusLost(dluuxEvent);
        theLastComponentWithFocus = dluuxEvent.getComponent();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.remove(listener);
    }

    /**
     * Local listeners are notified first, then the interaction; the new value must be a String or
     * null, or the cast throws.
     */
    public void firePropertyChangeEvent(PropertyChangeEvent event) {
        Iterator notify = propertyListeners.iterator();

        while (notify.hasNext())
            ( (PropertyChangeListener) notify.next()).propertyChange(event);
        if (interaction != null)
            interaction.setPropertyValue(event.getPropertyName(),
                                         (String) event.getNewValue());
    }

    /**
     * The source must be a DluuxElement. Rules run before the event is relayed, so listeners see
     * the state after the rules have taken effect.
     */
    public void propertyChange(PropertyChangeEvent event) {
        DluuxElement element = (DluuxElement) event.getSource();
        rules.applyRules(element);
        firePropertyChangeEvent(event);
    }

    public void addEnableChangeListener(ChangeListener listener) {
        enableChangeListeners.add(listener);
    }

    public void removeEnableChangeListener(ChangeListener listener) {
        enableChangeListeners.remove(listener);
    }

    public void fireEnableChangeEvent(ChangeEvent event) {
        Iterator notify = enableChangeListeners.iterator();

        while (notify.hasNext())
            ( (ChangeListener) notify.next()).stateChanged(event);
    }

    /**
     * Enable changes from tracked elements are relayed to this engine's own listeners without
     * modification.
     */
    public void stateChanged(ChangeEvent event) {
        fireEnableChangeEvent(event);
    }

    /**
     * An unknown id is silently ignored.
     */
    public void setDluuxFocus(String id, boolean valid) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            dluuxElement.setFocus(valid);
    }

    public void setDluuxFocus(String id) {
        setDluuxFocus(id, true);
    }

    /**
     * Returns null when no element has this id.
     */
    public String getDluuxProperty(String id) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null) {
            return dluuxElement.getProperty();
        }
        return null;
    }

    public void loadDluuxProperty(String id, String value) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            dluuxElement.loadValue(value);
    }

    public void setDluuxProperty(String id, String value) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            dluuxElement.setProperty(value);
    }

    /**
     * Returns an empty string, not null, for an unknown id.
     */
    public String getDluuxElementType(String id) {
        DluuxElement element = getDluuxElement(id);
        if (element != null)
            return element.getType();
        else
            return "";
    }

    /**
     * Filled only during getUI, in post-order with the root excluded; every id-based method
     * searches it.
     */
    private Vector dluuxElementsVector = new Vector();

    /**
     * Linear search: with duplicate ids the first registered element wins, elements without an id
     * never match, and a null id matches nothing.
     */
    DluuxElement getDluuxElement(String id) {
        for (int index = 0; index < dluuxElementsVector.size(); index++) {
            DluuxElement dluuxElement =
                    (DluuxElement) dluuxElementsVector.get(index);
            String dluuxId = dluuxElement.getId();
            if (dluuxId != null && dluuxId.equals(id))
                return dluuxElement;
        }
        return null;
    }

    /**
     * Enabled and editable are always set together from the same flag.
     */
    public void setDluuxElementEnabled(String id, boolean enable) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null) {
            dluuxElement.setEnabled(enable);
            dluuxElement.setEditable(enable);
        }
    }

    public boolean isDluuxElementEnabled(String id) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            return dluuxElement.isEnabled();
        return false;
    }

    /**
     * These three methods act on DluuxDocumentValidator's static methods, so the switch is not
     * scoped to this engine.
     */
    public void turnValidationOn() {
        DluuxDocumentValidator.turnValidationOn();
    }

    public void turnValidationOff() {
        DluuxDocumentValidator.turnValidationOff();
    }

    public boolean isValidationOn() {
        return DluuxDocumentValidator.isValidationOn();
    }

    /**
     * Inserts at the caret of the last text component that lost focus; a BadLocationException is
     * swallowed and nothing is inserted.
     */
    public void insertTextIntoLastComponent(String insert) {
        if (canInsertTextIntoLastComponent()) {
            JTextComponent textComponent =
                    (JTextComponent) theLastComponentWithFocus;
            if (textComponent != null) {
                javax.swing.text.Document doc = textComponent.getDocument();
                int caretPosition = textComponent.getCaretPosition();
                try {
                    doc.insertString(caretPosition, insert, null);
                } catch (BadLocationException e) {
                }
            }
        }

    }

    public boolean canInsertTextIntoLastComponent() {
        return canInsertTextIntoComponent(theLastComponentWithFocus);
    }

    /**
     * Only JTextComponent instances qualify; null is rejected because instanceof is false for
     * null.
     */
    private boolean canInsertTextIntoComponent(Component component) {
        if (component instanceof JTextComponent) {
            return true;
        }
        return false;
    }

    public void setDluuxPropertyInvalid(String id, String errorMessage) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            dluuxElement.setInvalid(errorMessage);
    }

    /**
     * Marks the element invalid with a null error message.
     */
    public void setDluuxPropertyInvalid(String id) {
        setDluuxPropertyInvalid(id, null);
    }

    public void setDluuxPropertyValid(String id) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null)
            dluuxElement.resetInvalid();
    }

    /**
     * Returns -1 as the marker for an unknown id.
     */
    public int getValuePackageType(String id) {
        DluuxElement dluuxElement = getDluuxElement(id);
        if (dluuxElement != null) {
            return dluuxElement.getValuePackageType();
        }
        return -1;
    }

    /**
     * Elements already built keep whatever interaction they were created with;
     * firePropertyChangeEvent reads the field on each call.
     */
    public void setInteraction(DluuxInteraction interaction) {
        this.interaction = interaction;
    }

}
