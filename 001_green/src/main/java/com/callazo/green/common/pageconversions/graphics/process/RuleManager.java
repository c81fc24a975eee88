/*
 * Sends JDOM content to conversion rules taken from a shared rule map. Element lists are keyed by
 * the element's extended name, and three reserved keys hold the rule lists for the document, for
 * text and for elements with no list of their own. Handling a document starts at its root element
 * with the document rule list. The chosen response gets this manager as an argument, so it can
 * pass child content back through handle(Content, ...), which sends elements and text to their own
 * lists.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

/**
 * This class is not thread safe.
 */
public class RuleManager implements IRuleManager {


    private static final String DOCUMENT_RULELIST = ".document";
    private static final String TEXT_RULELIST = ".text";
    private static final String DEFAULTELEMENT_RULELIST = ".defaultelement";

    /**
     * Loaded once when the class is initialized and shared by every instance; it maps each
     * rule-list name to a List of ConversionRule.
     */
    private static final Map ruleMap = TransformationApp.getInstance().getRuleMap();

    public void handle(final Document document, final ProcessMemory processMemory )  {
        List rulelist = (List)ruleMap.get(DOCUMENT_RULELIST);
        //TODO: throw appropriate exception
        if (rulelist == null) throw new NullPointerException("no rules provided for document");

        handleContent(rulelist, document.getRootElement(), processMemory);
    }


    /**
     * Only Element and Text, including JDOM's CDATA, which extends Text, reach a rule list;
     * comments and processing instructions are skipped without error.
     */
    public void handle(final Content sourceContent, final ProcessMemory processMemory) {
        if (sourceContent instanceof Element) {
            this.handle((Element) sourceContent, processMemory);
        } else if (sourceContent instanceof Text ) {
            this.handle((Text) sourceContent, processMemory);
        }
    }


    private void handle(final Element sourceElement, final ProcessMemory processMemory)
    {
        String elementName = InputElementUtilities.getExtendedElementName(sourceElement);
        List rulelist = (List)ruleMap.get(elementName);
        // An element without its own list falls back to the default-element list, so a rule map
        // lacking both fails here.
        if (rulelist == null) rulelist = (List)ruleMap.get(DEFAULTELEMENT_RULELIST);
        if (rulelist == null) throw new NullPointerException("defaultelement rules not found");

        handleContent(rulelist, sourceElement, processMemory);
    }

    private void handle(final Text text, final ProcessMemory processMemory)
    {
        List rulelist = (List)ruleMap.get(TEXT_RULELIST);
        if (rulelist == null) throw new NullPointerException("text rules not found");

        handleContent(rulelist, text, processMemory);
    }

    private void handleContent(final List rulelist, final Content sourceContent, final ProcessMemory processMemory) {

        ConversionResponse response = null;

        // the first rule whose condition is met applies; the last rule applies when none is met
        for (Iterator iterator = rulelist.iterator(); iterator.hasNext();) {
            ConversionRule conversionRule = (ConversionRule) iterator.next();
              if ( conversionRule.getCondition().isMet(sourceContent) || !iterator.hasNext()) {
                response = conversionRule.getResponse();
                break;
            }
        }

        // The last rule is always taken, so this is reached only when the list is empty or the
        // chosen rule has no response.
        if (response == null) throw new NullPointerException("Missing rules");

        response.invoke(sourceContent, this, processMemory);
    }
}
