/*
 * Converts a gql:text element into a cjv "inline-text" element that holds one translated variant.
 * The text is looked up by key in language resources for a locale taken from the element, or else
 * from the default locale. A style class is pushed for the text's category so that a style id can
 * be taken for it, and it is removed again in a finally block. Any failure in the lookup falls
 * back to the key itself. A missing key produces only a level-3 audit message and no output.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import java.util.Locale;

import org.jdom.Content;
import org.jdom.Element;

public class TextResponse extends AbstractConversionResponse
{
    @Override
    protected Element determineParent(Content sourceContent, ProcessMemory memory)
    {
        // The parent is the current parent context kept in memory, not something derived from the
        // source content.
        return memory.retrieveParentContext();
    }

    @Override
    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        // The cast assumes the matched content is an element. Any other content type would throw a
        // ClassCastException here.
        Element i18nTextElement = (Element) sourceContent;

        //get the key that represents the desired text
        String keyAttribute = i18nTextElement.getAttributeValue("key");


        if (keyAttribute != null)
        {
            //get the locale from the incoming gql:text, otherwise fall back to the default locale
            Locale processingLocale = null;
            String languageAttribute = i18nTextElement.getAttributeValue("language");
            if (languageAttribute != null)
            {
                String countryAttribute = i18nTextElement.getAttributeValue("country");
                // Example: language "en" with no country gives new Locale("en", ""), whose string
                // form is "en". Adding country "US" gives "en_US".
                processingLocale = new Locale(languageAttribute, (countryAttribute == null) ? "" : countryAttribute);
            }
            else
            {
                processingLocale = memory.getDefaultLocale();
            }

            //get the category for style
            String textStyleClassification = i18nTextElement.getAttributeValue("category");
            if (textStyleClassification == null)
            {
                //the default category if no specific classification
                textStyleClassification = "normText";
            }

            //see if resource has some special value
            String resourceAttribute = i18nTextElement.getAttributeValue("resource");


            //create style class info for this inline-text
            IStyleManager styles = memory.getStyleManager();
            // This push must come before retrieveStyleIdForText, which reads the pushed
            // classification. The finally block below pops it again with removeComboInfo.
            styles.pushClassInfo(textStyleClassification);


            Element inlineText = createCjvElement("inline-text");
            inlineText.setAttribute("id", OutputElementUtilities.generateId("inline-text"));
            //add style idref
            String inlineId = styles.retrieveStyleIdForText();
            inlineText.setAttribute("style-idref", inlineId);


            //the js and parameterkey attributes are not supported
            String jsAttribute = i18nTextElement.getAttributeValue("js");
            String parameterKeyAttribute = i18nTextElement.getAttributeValue("parameterkey");
            // js and parameterkey are never copied to the output. Their presence is only reported.
            if ((jsAttribute != null) || (parameterKeyAttribute != null))
            {
              AuditManager.getInstance().addMessage(2, inlineId, "used_unsupported_attributes", null);
            }

            // The element is attached before the lookup, so it is present even when translation
            // fails.
            parentElement.addContent(inlineText);

            // Starting from the key means that every failure path below still leaves usable text.
            String variantValue = keyAttribute;
            try
            {
                // resourceAttribute may be null, and it is passed through unchanged.
                PropertyResource pr = memory.findLanguageResources(resourceAttribute, processingLocale);

                //look up that key in the language resource
                String lookupValue = pr.lookup(keyAttribute);
                if (lookupValue != null)
                {
                    variantValue = lookupValue;
                } else
                {
                    //no translation found, so the key is kept as the text
                    addKeyAsVariantWarning(inlineId, keyAttribute);
                }
                
            } catch (Exception e)
            {
                // Any exception from finding resources or from the lookup lands here, so the key
                // stays as the text.
                addKeyAsVariantWarning(inlineId, keyAttribute);
                //could not get translated text, so using key as substitute
            } finally {
              // The finally block always adds exactly one variant and pops the style info, which
              // keeps the style stack balanced on both paths.
              inlineText.addContent(createVariant(processingLocale, variantValue));
              styles.removeComboInfo();
            }
        } else
        {
          // No element is created and no style is pushed when the key is missing.
          AuditManager.getInstance().addMessage(3, "missing_required_attribute", new Object[] {"gql:text", "key"});
        }
    }

    /**
     * Records a level-2 message against the given id, with the untranslated key as its argument.
     */
    private void addKeyAsVariantWarning(String inlineTextId, String key)
    {
      AuditManager.getInstance().addMessage(2, inlineTextId, "could_not_locate_translation", new Object[] {key});
    }

    /**
     * Builds a variant whose lang is the locale's string form and whose text is the given content.
     */
    private Element createVariant(Locale locale, String content)
    {
        Element variant = createCjvElement("variant");
        variant.setAttribute("lang", locale.toString());
        variant.addContent(content);
        return variant;
    }

}
