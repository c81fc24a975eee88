/*
 * A JDOM filter that accepts only Element and Text nodes, so comments and other content kinds are
 * skipped.
 */
package com.callazo.green.common.pageconversions.graphics.jdom;

import org.jdom.Element;
import org.jdom.Text;
import org.jdom.filter.Filter;

public class ElementAndTextFilter implements Filter {
    @Override
    public boolean matches(Object object) {
        return object instanceof Element || object instanceof Text;
    }
}
