/*
 * Holds a node's localized display names as parallel language and value lists, plus an optional
 * display-name key. copy gathers the extended display-name attributes of a node, skipping the
 * "default" language; paste writes each one back through a language lookup and sets the key when
 * present. The key is filled only by fromXmlElement, and toXmlElement writes the localized names
 * as DISPLAY-NAME elements with a locale attribute.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DisplayNames {

    /**
     * languages and values are parallel, so entry i of one pairs with entry i of the other; both
     * stay null until the first entry arrives.
     */
    private List languages;
    private List values;
    private String key;

    public static DisplayNames copy(CopyContextImpl context, CoreNode target) throws CopyException {
        DisplayNames dispNames = new DisplayNames();
        List allAttrs = target.getAttributes();
        for (int i = 0; i < allAttrs.size(); i++)
            {
                NodeAttribute na = (NodeAttribute)allAttrs.get(i);
                // Only extended instances of the display-name attribute count; the "default"
                // language is left out.
                if (na.isExtendedInstance() && na.getBaseAttribute() == CoreNode.DISPLAY_NAME) {
                    if (!na.getLanguage().equals("default")) {
                        if (dispNames.languages == null) {
                            dispNames.languages = new ArrayList();
                            dispNames.values = new ArrayList();
                        }
                        dispNames.languages.add(na.getLanguage());
                        dispNames.values.add(target.getAttribute(na));
                    }
                }
            }
        // A node with no localized display names yields an instance whose lists are both null, not
        // empty.
        return dispNames;
    }

    public void paste(PasteContextImpl context, CoreNode target) throws PasteException {
        try {
            if (languages != null) {
                for (int i = 0; i < languages.size(); i++) {
                    NodeAttribute na = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, (String)languages.get(i));
                    // A language that NodeAttribute.lookup does not recognize is skipped without
                    // error.
                    if (na != null)
                        target.setAttribute(na, (String)values.get(i));
                }
            }
            if (key != null) {
                target.setAttribute(CoreNode.DISPLAY_NAME_KEY, key);
            }
        } catch (CJDataValueException ex) {
            throw new PasteException(ex.getMessage());
        }
    }

    public void toXmlElement(Element elem) {
        if (languages != null) {

            for (int i = 0; i < languages.size(); i++) {
            	Element dispNameElem = JDomHelper.addChildWithText(elem, "DISPLAY-NAME", (String)values.get(i));
                dispNameElem.setAttribute("locale", (String)languages.get(i));
            }
        }
    }


    /**
     * With no DISPLAY-NAME children the lists stay null, matching copy. A missing locale attribute
     * adds a null language.
     */
    public static DisplayNames fromXmlElement(Element elem) {
    	DisplayNames dispNames = new DisplayNames();
        Iterator it = elem.getChildren("DISPLAY-NAME").iterator();
        while (it.hasNext()) {
            Element el = (Element)it.next();
            if (dispNames.languages == null) {
                dispNames.languages = new ArrayList();
                dispNames.values = new ArrayList();
            }
            dispNames.languages.add(el.getAttributeValue("locale"));
            dispNames.values.add(el.getTextTrim());
        }
        
        dispNames.key = elem.getChildTextTrim("DISPLAY-NAME-KEY");
        return dispNames;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DisplayNames)
            return equals((DisplayNames)obj);
        return false;
    }

    /**
     * Order does not matter. Each language of this instance is found in dn by indexOf and the
     * values compared, so [en, fr]/[A, B] equals [fr, en]/[B, A]. The sizes must match, and the
     * key is ignored. If either list is null, the result is true only when both are.
     */
    public boolean equals(DisplayNames dn) {
        if (languages != null && dn.languages != null) {
            if (languages.size() != dn.languages.size())
                return false;
            for (int i = 0; i < languages.size(); i++) {
                String lang = (String)languages.get(i);
                int idx = dn.languages.indexOf(lang);
                if (idx == -1)
                    return false;
                String val1 = (String)values.get(i);
                String val2 = (String)dn.values.get(idx);
                if (!val1.equals(val2))
                    return false;
            }
            return true;
        }

        return languages == dn.languages;
    }

    /**
     * Finds a value for a given language in this DisplayNames data structure.
     * @param language is the language identifier.
     * @return the value for the particular language, or null if there is no value for that language.
     */
    public String findValue(String language) {
        if (languages == null) return null;

        int idx = languages.indexOf(language);
        if (idx == -1)
            return null;

        return (String)values.get(idx);
    }
}
