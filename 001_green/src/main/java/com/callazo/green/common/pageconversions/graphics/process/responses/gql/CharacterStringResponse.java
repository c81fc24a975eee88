/*
 * Converts a GQL character string control into a character-string element under the parent
 * context, with a generated id, the common attributes, and a preview-text child whose
 * locale-tagged variant holds placeholder text.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Element;

public class CharacterStringResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element charString = createCjvElement("character-string");
        parentElement.addContent(charString);
        charString.setAttribute("id", OutputElementUtilities.generateId("character-string"));

        // handle the common attributes
        processCommonAttributes(sourceElement, charString, memory);

        Element previewElement = createCjvElement("preview-text");

        Element variant = createCjvElement("variant");
        variant.setAttribute("lang", memory.getDefaultLocale().toString());

        // Boolean.valueOf is true only for "true" in any case, so a missing or other value counts
        // as non-editable.
        boolean editable = Boolean.valueOf(sourceElement.getAttributeValue("editable")).booleanValue();

        if(editable) {
            // For editable controls, use a single character for the preview text.
            variant.addContent("?");
        }
        else {
            // For non-editable controls, replicate the letter set of correct length for preview text.
            String size = sourceElement.getAttributeValue("size");
            // Without a size the preview is "ABCD"; a size of 30 appends the alphabet once more to
            // 52 letters and keeps the first 30, "A" to "Z" then "ABCD".
            int realSize = (size == null) ? 4 : Integer.parseInt(size);
            StringBuffer alphabet = new StringBuffer(ALPHABET);
            while (alphabet.length() < realSize) alphabet.append(ALPHABET);
            variant.addContent(alphabet.substring(0,realSize));
        }
        previewElement.addContent(variant);

        charString.addContent(previewElement);

    }


    /**
     * Letters used, repeated as needed, to fill the previews of non-editable controls.
     */
    public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
