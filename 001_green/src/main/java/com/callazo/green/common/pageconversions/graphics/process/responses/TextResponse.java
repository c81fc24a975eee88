/*
 * Turns a run of source text into output: the Content overload unwraps a JDOM Text node and passes
 * its string on. The String overload appends an inline-text element to the current parent context
 * held in ProcessMemory, giving it a fresh id and the text style id from the style manager. Inside
 * it, a variant element tagged with the default locale holds the text after filterText has
 * replaced char 160 with plain spaces and decoded hex character entities.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

/** For Text portions of the HTML
 */
public class TextResponse implements ConversionResponse {

    public void init(RulePartConfigInfo responsePart) {
        // nothing to do
    }

    /**
     * @inheritDoc
     */
    public void invoke(Content text, IRuleManager manager, ProcessMemory memory) {
        // Only a JDOM Text node is accepted here; any other Content fails the cast with a
        // ClassCastException.
        invoke(((Text)text).getText(),manager,memory);
    }

    /**
     *
     * @param text The content to use.
     * @param manager The rule manager to use.
     */
    public void invoke(String text, IRuleManager manager, ProcessMemory memory){

        if(text.length() > 0) {

            Element parent = memory.retrieveParentContext();
            Element location = OutputElementUtilities.generateCjvElement("inline-text");
            location.setAttribute("id", OutputElementUtilities.generateId("inline-text"));
            location.setAttribute("style-idref", memory.getStyleManager().retrieveStyleIdForText());
            parent.addContent(location);

            Element variant = OutputElementUtilities.generateCjvElement("variant");
            variant.setAttribute("lang", memory.getDefaultLocale().toString());
            location.addContent(variant);

            variant.addContent(filterText(text));
        }
    }

    private String filterText(String text) {
        text = text.replaceAll(String.valueOf((char)160), " ");
        // decode hex character entities, e.g. "&#x24;" -- 1 to 4 hex digits
        String hexCharacterEntityPatternStr = "&#x[0-9a-fA-F]{1,4}+;";
        Pattern charcEntPattern = Pattern.compile(hexCharacterEntityPatternStr);
        Matcher charcEntMatcher = charcEntPattern.matcher(text);
        StringBuffer str = new StringBuffer();

        // Each call handles only the first entity and leaves the rest of the string to the
        // recursive call below, so "&#x41;&#x42;" becomes 'A' followed by filterText("&#x42;"),
        // giving "AB".
        if (charcEntMatcher.find()) {
            int start = charcEntMatcher.start();
            int end = charcEntMatcher.end();

            str.append(text.substring(0,start));

            // Skips the leading "&#x" (3 chars) and the trailing ";", e.g. "&#x24;" gives "24",
            // parsed as hex 36, the char '$'.
            String hexCharString = text.substring(start+3, end-1);
            // The pattern matches at most four hex digits, so the value stays within 0 to 0xFFFF
            // and the char cast loses nothing.
            int hexChar = Integer.parseInt(hexCharString, 16);

            str.append((char) hexChar);
            // When the entity ends the string, end equals the length and the recursion stops with
            // an empty tail.
            str.append(text.length() > end ? filterText(text.substring(end)) : "");
        }
        else {
            str.append(text);
        }
        return str.toString();
    }
}
