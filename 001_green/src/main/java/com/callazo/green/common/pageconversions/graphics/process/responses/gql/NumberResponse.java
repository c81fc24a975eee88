/*
 * Converts a gql number into a cjv number with a generated id and the common attributes, and
 * copies the maxrightdigits, minleftdigits and showplus values verbatim when they are present. It
 * also writes expected-left-digits as size minus maxrightdigits, where a missing size counts as 4
 * and a missing maxrightdigits as 2.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

public class NumberResponse extends GqlResponse{
    public static final String SHOW_PLUS = "showplus";

    @Override
    protected void process(final Element sourceElement, final Element parentElement, IRuleManager ruleManager, final ProcessMemory memory) {

        Element number = createCjvElement("number");
        parentElement.addContent(number);

        number.setAttribute("id", OutputElementUtilities.generateId("number"));

        processCommonAttributes(sourceElement, number, memory);

        Attribute maxrightdigits = sourceElement.getAttribute("maxrightdigits");
        Attribute minleftdigits = sourceElement.getAttribute("minleftdigits");
        Attribute showplus = sourceElement.getAttribute("showplus");

        if (maxrightdigits != null) {
            // Values are copied as text without checking. Only the computation below requires them
            // to be integers.
            number.setAttribute("maximum-right-digits", maxrightdigits.getValue());
        }

        if (minleftdigits != null) {
            number.setAttribute("minimum-left-digits", minleftdigits.getValue());
        }

        if (showplus != null) {
            number.setAttribute("showplus", showplus.getValue());
        }

            // Extract size
            final String size = sourceElement.getAttributeValue("size");
            // Examples: size 8 with maxrightdigits 3 gives 5; neither attribute gives 4 - 2 = 2;
            // size 2 with maxrightdigits 3 gives -1, which is written unchanged.
            final int realSize = size == null ? 4 : Integer.parseInt(size);

            // Extract maxrightdigits
            final int realMaxrightdigits = maxrightdigits == null ? 2 : Integer.parseInt(maxrightdigits.getValue());

            number.setAttribute("expected-left-digits" , String.valueOf(realSize - realMaxrightdigits));
        }
}
