/*
 * Valuator that returns a fixed string, given directly or taken from an element's text, and
 * ignores the node passed to it.
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Valuator;

import org.jdom.Element;

/**
 * Static text values.
 */
public class Text implements Valuator
{
    private String value;

    public Text(String value) {
        this.value = value;
    }
    public Text(Element elem) {
        value = elem.getText();
    }

    public String getValue(CoreNode node) {
        return value;
    }
}
