/*
 * Holds a named style made of ordered parts, each a Style with its own property map, and builds
 * one output property map for a control type. addPart adds a part or merges properties into an
 * existing part of the same name. For control types listed in the static map, the output combines
 * the properties of the listed parts; otherwise the first part's properties stand for the whole
 * style. compareToBase walks the parts alongside the same-named parts of a base style.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class MultipartStyle extends AbstractStyle {

    /**
     * Maps a control type to the part names whose properties form its output; every entry shown
     * lists exactly one part.
     */
    private static final Map controlExtensionMap;

    static {
        HashMap temp = new HashMap();

        // Names are lower-cased here, so parts must be added under lower-case names such as
        // "widgettextinput-base" to be found.
        temp.put("gql:charstr", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:number", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:droplist", new Object[]{"WidgetLightDropList-base".toLowerCase()});
        temp.put("gql:minsec", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:date", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:time", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:textarea", new Object[]{"WidgetTextArea-base".toLowerCase()});
        temp.put("gql:octetstr", new Object[]{"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:bacnetoid", new Object[]{"WidgetTextInput-base".toLowerCase()});

        controlExtensionMap = Collections.unmodifiableMap(temp);
    }

    /**
     * Insertion order is kept, so the first-part fallback in getOutputPropertyMap returns the
     * first part added.
     */
    private final Map parts = new LinkedHashMap();

    MultipartStyle(String name) {
        super(name);
    }

    /**
     * putAll copies the references, so the copy shares its Style objects with old.
     */
    MultipartStyle(MultipartStyle old) {
        this(old.name);

        parts.putAll(old.parts);
    }

    /**
     * An existing part gets the new properties merged over its own, and equal keys are
     * overwritten; otherwise a new Style is created for the name.
     */
    void addPart(String partName, Map partProperties) {
        if (parts.containsKey(partName)) {
            Style style = (Style) parts.get(partName);

            style.getOutputPropertyMap().putAll(partProperties);
        } else {
            parts.put(partName, new Style(partName, partProperties));
        }
    }

    /**
     * A base that is not a MultipartStyle is ignored.
     */
    public void compareToBase(GenericStyle style){
        if (style instanceof MultipartStyle) {
            compareToBase((MultipartStyle) style);
        }
    }

    /**
     * Compares each part style with the matching part of the given base style, stopping at the
     * first pair whose unused parts do not match.
     *
     * @param multipartStyle the base MultipartStyle
     */
    public void compareToBase(MultipartStyle multipartStyle) {

        for (Iterator iterator = parts.keySet().iterator(); iterator.hasNext();)  {
            String key = (String) iterator.next();
            Style style = (Style) parts.get(key);
            Style baseStyle = (Style) multipartStyle.parts.get(key);

            if (baseStyle == null) {//no base to match with
                continue;
            }

            if (!doStylesUnusedPartsMatch(style, baseStyle)) {//check for "unused" part match
                break;
            }
        }
    }

    public Map getOutputPropertyMap() {
        return getOutputPropertyMap(null);
    }

    Map getOutputPropertyMap(String type) {

        Object[] typeExtensions = null;
        
        // A null, empty or unmapped type takes the first-part fallback.
        if (type != null && type.length() != 0 && controlExtensionMap.containsKey(type)) {
            typeExtensions = (Object[]) controlExtensionMap.get(type);
        }

        if (typeExtensions == null) {
            //fall back to the properties of the first part
            Iterator keys = parts.keySet().iterator();
            // With no parts, a new empty HashMap is returned, so changes made to it are not kept
            // by this style.
            if (keys.hasNext()) {
                String key = (String) keys.next();

                return ((Style) parts.get(key)).getOutputPropertyMap();

            } else {
                return new HashMap();
            }
        } else {
            //get each one and combine results...
            HashMap properties = new HashMap();

            for (int i = 0; i < typeExtensions.length; i++) {
                String typeExtension = (String) typeExtensions[i];
                // Every listed part must be present, since a missing one makes parts.get return
                // null and the call throws NullPointerException; later parts overwrite equal keys
                // from earlier ones.
                properties.putAll(((Style) parts.get(typeExtension)).getOutputPropertyMap());
            }

            return properties;
        }
    }
}
