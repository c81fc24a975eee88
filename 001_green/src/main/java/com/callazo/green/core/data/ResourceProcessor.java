package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResourceProcessor {

    private static final CJTrace trace = new CJTrace(ResourceProcessor.class);

    private Map propertyResourceMap = new HashMap();

    private static EquipmentClassLoader programsLoader = null;
    private static PropertyClassLoader resourcesLoader = null;
    private boolean overwrite;

    public ResourceProcessor() {
        this(true);
    }

    public ResourceProcessor(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Given a raw text value, check whether it is a resource key (starts with '@');
     *        if it is, do the lookup in the resources for
     *          the specified language and return the real text
     *
     * if it is not a language-sensitive text (no '@'), then
     *         just return the value.
     *
     * @param textNode     Node which controls the text (resource id's bound to container)
     * @param textValue    Raw form of the text, including key
     * @param equipmentName   equipement container or null if not an equipment (server text)
     * @param language     Language indicator (en, esES, etc etc)
     * @return Processed text
     * @throws com.callazo.green.core.xml.CoreXmlParsingException
     */
    public String convertKey(CoreNode textNode, String textValue, String equipmentName, String language)
        throws CoreXmlParsingException
    {
        final int keyMarker = (int)'@';

        if (trace.verbose) trace.info("converting \"" + textValue + "\" for block " + textNode.getReferenceName());
        String breakOut = "";
        // Null or empty input returns an empty string without any lookup.
        if (textValue == null || textValue.equals("")) return breakOut;

        // Only a leading '@' marks a resource key; an '@' elsewhere leaves the text unchanged.
        if (textValue.indexOf(keyMarker) == 0) {
            breakOut = getResourceString(textNode, equipmentName, language, textValue);
        } else {
            breakOut = textValue;
        }
        return breakOut;
    }

    public void convertKeyToAttribute(CoreNode textNode, String textValue,
                                      String equipmentName, NodeAttribute baseAttribute)
        throws CoreXmlParsingException
    {
        final int keyMarker = (int)'@';
        if (trace.verbose) trace.info("converting " + baseAttribute + " attribute \"" + textValue + "\" for block " + textNode.getReferenceName());
        try {
            NodeAttribute currAttribute = NodeAttribute.lookup(baseAttribute, "en");

            // Plain text is stored only under the "en" attribute; a key is resolved and stored
            // once per active language.
            if (textValue.length() == 0 || textValue.charAt(0) != keyMarker) {
                textNode.setAttribute(currAttribute, textValue);
            } else {
                // iterate over the supported languages,
                // pull resources from the appropriate resource files
                // and set the values (one per language) for the attribute

                List suppLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
                for(Iterator iter = suppLangs.iterator(); iter.hasNext();) {
                    LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo) iter.next();
                    String langKey = langInfo.getLangExt();
                    currAttribute = NodeAttribute.lookup(baseAttribute, langKey);
                    String breakOut = getResourceString(textNode, equipmentName, langKey, textValue);
                    textNode.setAttribute(currAttribute, breakOut);
                }
            }
        } catch (CJDataValueException ex) {
            trace.error("Cannot set " + baseAttribute + " attribute for " + textNode.getFullPath() + " - " + ex.toString());
            throw new CoreXmlParsingException("Cannot set " + baseAttribute + " attribute for " + textNode.getFullPath() + " - " + ex.toString());
        }
    }

    /**
     * The loaders are static, so every processor shares the first ones created.
     */
    private void createClassLoaders() {
        if (programsLoader == null){
            programsLoader = new EquipmentClassLoader("programs");
        }
        if (resourcesLoader == null){
            resourcesLoader = new PropertyClassLoader("");
        }
    }

    private String getResourceString(CoreNode textNode, String equipmentName, String language, String key){
        PropertyResource pr = equipmentName != null ? getPropertyResource(equipmentName, language) : getSystemPropertyResource(language);
        String realValue = "";
        // The lookup reports a missing key as "??key??" without the '@'; the same form is returned
        // here when nothing is found, e.g. "@title" gives "??title??".
        final String keyNotFound = new StringBuffer().append("??").append(key.substring(1)).append("??").toString();

        if (pr.hasBundle()) {
            realValue = pr.lookup(key.substring(1));
            if (realValue.equals(keyNotFound)) {
                realValue = "";
                if (equipmentName != null){
                    // no value for this key in equipment file so lets fall back to the system file.
                    realValue = getResourceString(textNode, null, language, key);

                }else{// no value for this key in the system file either
                    textNode.getSession().logError(ErrorNumber.CONTROL_PROGRAM_ERROR, "no value for " + key + " in language " + language + " in system resource");
                }
            }
        } else {
            // no localized file, so fall back to the system file or return the key in question (and a warning)

            if (equipmentName != null){
                // no equipment file, fall back to the system file
                realValue = getResourceString(textNode, null, language, key);

            }else{// no system file either
                textNode.getSession().logError(ErrorNumber.CONTROL_PROGRAM_ERROR,
                                               "no system resource file for language" + language + ": needed for lookup of key " + key);
            }
        }
        // An empty resolved value is reported as not found, so a key deliberately mapped to ""
        // shows as "??key??".
        return realValue.equals("") ? keyNotFound : realValue;

    }

    private PropertyResource getPropertyResource(String equipmentName, String language){
        // System resources are cached under "equipment_" plus the language and equipment ones
        // under "program_" plus the equipment name and the language, so each equipment file has
        // its own cache entry per language within a processor.
        String key  = equipmentName == null ? "equipment_" + language : "program_" + equipmentName + "_" + language;
        String filename = equipmentName == null ? Core.getSystemDirectory().getName() + File.separator + "resources" + File.separator + "equipment" : equipmentName;
        PropertyResource pr = (PropertyResource)propertyResourceMap.get(key);

        if (pr == null) {
            Locale locale = CoreLanguageManager.createLocaleFromString(language);

            createClassLoaders();// this will do nothing unless this is the first pass
            PropertyClassLoader loader = equipmentName == null ? resourcesLoader : programsLoader;
            pr = new PropertyResource(locale, filename, loader, overwrite);
            propertyResourceMap.put(key, pr);
        }
        return pr;
    }
    private PropertyResource getSystemPropertyResource(String language){
        return getPropertyResource(null,language);
    }
}
