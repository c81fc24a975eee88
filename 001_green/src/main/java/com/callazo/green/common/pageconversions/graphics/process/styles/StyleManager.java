/*
 * Keeps a stack of style contributions (class names, element names, inline property maps and reset
 * markers) that callers push and pop while walking the input, with the body style's name always at
 * the bottom. When a style id is requested, the current stack plus a type name forms a key; a
 * known key reuses its id, and a new key gets a fresh cjv style element whose attributes are built
 * by replaying the stack against the input styles and the base styles. Base styles are loaded from
 * a serialized file in the constructor, so they exist before any push or lookup, and storeRules
 * adds the input's own rules.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The StyleManager loads the base styles that are the default styles and stores the generic styles read from the
 * input, comparing them with the base styles. The style combinations used are recorded and a new cjv style element
 * is created for each of them. The id of that style element corresponds to the CJV format of the old style.
 */
public class StyleManager implements IStyleManager {
    /**
     * Serialized base style maps under the xml files directory; loadBaseRules reads one of them,
     * and StyleSerializer writes both.
     */
    static final File serializedStyles = new File(CJProduct.xmlfilesDir, "xsl/lvl5/jsp2cjv/fpnorm.styles");
    static final File serializedLgStyles = new File(CJProduct.xmlfilesDir, "xsl/lvl5/jsp2cjv/fplarge.styles");
    /**
     * First command-line argument that makes main regenerate both serialized style files.
     */
    static final String serializeStylesCommand = "-serializeStyles";

    /**
     * Maps extended names of control elements to rule names; pushElementInfo strips one trailing
     * hyphen, if present, before pushing the value.
     */
    private static final Map controlStartMap;

    static {
        Map tempMap = new HashMap();
        tempMap.put("gql:charstr", StyleUtilities.CHARSTR);
        tempMap.put("gql:number", StyleUtilities.NUMBER);
        tempMap.put("gql:minsec", StyleUtilities.DURATION);
        tempMap.put("gql:droplist", StyleUtilities.DROPLIST);
        tempMap.put("gql:date", StyleUtilities.DATE);
        tempMap.put("gql:time", StyleUtilities.TIME);
        tempMap.put("gql:textarea", StyleUtilities.TEXTAREA);
        tempMap.put("gql:bacnetoid", StyleUtilities.BACNETOID);
        tempMap.put("gql:imagearealabel", StyleUtilities.IMAGEAREALABEL);
        controlStartMap = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Fixed property maps pushed for plain HTML wrapper tags that have no rule of their own; the
     * unmodifiable wrappers let several tags share one map.
     */
    private static final Map BOLD = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-weight: bold;"));
    private static final Map ITALIC = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-style: italic;"));
    private static final Map MONOSPACE = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-size: 13px; font-family: Monospaced; "));
    private static final Map UNDERLINED = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("text-decoration: underline;"));
    private static final Map EMPTY = Collections.unmodifiableMap(new HashMap());

    /**
     * Tag name to the property map pushed for it; pushElementInfo uses it only when neither the
     * input nor the base has a rule by that name.
     */
    private static final Map genericWrapperHtmlStyles;

    static {
        // The var tag combines the monospace and italic properties in one map.
        Map monospaceItalicCombo = new HashMap();
        monospaceItalicCombo.putAll(MONOSPACE);
        monospaceItalicCombo.putAll(ITALIC);

        Map tempMap = new HashMap();
        tempMap.put("p", EMPTY);
        tempMap.put("span", EMPTY);
        tempMap.put("a", EMPTY);
        tempMap.put("nobr", EMPTY);
        tempMap.put("b", BOLD);
        tempMap.put("strong", BOLD);
        tempMap.put("cite", ITALIC);
        tempMap.put("dfn", ITALIC);
        tempMap.put("em", ITALIC);
        tempMap.put("i", ITALIC);
        tempMap.put("code", MONOSPACE);
        tempMap.put("kbd", MONOSPACE);
        tempMap.put("samp", MONOSPACE);
        tempMap.put("tt", MONOSPACE);
        tempMap.put("u", UNDERLINED);
        tempMap.put("var", Collections.unmodifiableMap(monospaceItalicCombo));
        tempMap.put("th", Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-size: 16px; font-weight: bold;")));

        //generate basefont-dependent styles
        HashMap fontSizeMap = new HashMap();
        // The big and small tags carry Size's relative markers as their font-size value instead of
        // a fixed size.
        fontSizeMap.put("font-size", Size.RELATIVE_BIG);
        tempMap.put("big", Collections.unmodifiableMap(fontSizeMap));

        fontSizeMap = new HashMap();
        fontSizeMap.put("font-size", Size.RELATIVE_SMALL);
        tempMap.put("small", Collections.unmodifiableMap(fontSizeMap));

        // Headings are bold with a named size taken from Size.absoluteSizes, counting down from
        // index 5: h1 gets index 5, which is x-large, and h6 gets index 0, which is xx-small.
        for (int i = 1; i <= 6; i++) {
            HashMap headingMap = new HashMap();
            headingMap.putAll(BOLD);
            headingMap.put("font-size", Size.absoluteSizes.get(6 - i));
            tempMap.put(new StringBuffer("h").append(i).toString(), Collections.unmodifiableMap(headingMap));
        }

        genericWrapperHtmlStyles = Collections.unmodifiableMap(tempMap);
    }

    private static final String BODY = "body";

    /**
     * Base body style, set in loadBaseRules; it is used when IgnorePreviousCombos is met and the
     * input defines no body rule.
     */
    private GenericStyle body;
    /**
     * Key is the stack snapshot plus the type as a List, and the value is the generated id. Lists
     * compare element by element, so an equal sequence of names and maps reuses the id, while
     * IgnorePreviousCombos markers compare only by identity.
     */
    private final Map combosUsed = new HashMap();

    /**
     * Base style name to GenericStyle, read from the serialized file.
     */
    private Map base;
    /**
     * Styles parsed from the input, filled by storeRules; the LinkedHashMap keeps them in the
     * order they were stored.
     */
    private final Map fromInput = new LinkedHashMap();

    private final Element staticTraitsRef;
    private final Stack combos;
    /**
     * The base font size starts at 3, and setBaseFontSize only accepts values from 1 to 7.
     */
    private int baseFontSize = 3;

    /**
     * loadBaseRules has to run before the push, because it is what assigns body.
     */
    public StyleManager(Element staticTraits, Locale defaultLocale) {
        staticTraitsRef = staticTraits;
        combos = new Stack();
        loadBaseRules(defaultLocale);
        combos.push(body.getName());
    }

    public void storeRules(String input) {
        StyleUtilities.storeRules(input, fromInput, base);
    }

    public void storeRules(File input) {
        StringBuffer content = StyleUtilities.extractDisplayStyles(input);
        storeRules(content.toString());
    }

    /**
     * retrieves the base combination appropriate for most text elements
     * @return the id of the style element for the current combination
     */
    public String retrieveStyleIdForText() {
        return retrieveStyleId(".text");
    }

    /**
     * Stack iteration runs from bottom to top, so the snapshot lists body first and the newest
     * push last, followed by the type.
     */
    private String retrieveStyleId(final String type) {
        List currentCombo = Collections.unmodifiableList(combos);
        List comboCopy = new ArrayList();
        comboCopy.addAll(currentCombo);
        comboCopy.add(type);

        if (combosUsed.containsKey(comboCopy))
            return (String) combosUsed.get(comboCopy);

        Element style = OutputElementUtilities.generateCjvElement("style");
        final String id = OutputElementUtilities.generateId("style");
        style.setAttribute("id", id);

        // The key is stored as a separate copy because the next line removes the type from
        // comboCopy. For example, with stack [body, .x] and type .text, the key is [body, .x,
        // .text], while appendStyleAttributes gets [body, .x] and .text.
        combosUsed.put(new ArrayList(comboCopy), id);
        appendStyleAttributes(style, comboCopy, (String) comboCopy.remove(comboCopy.size() - 1));
        // The new style element is added to the static traits only once per distinct key.
        staticTraitsRef.addContent(style);

        return id;
    }

    /**
     * Any element outside the GQL namespace is rejected with IllegalArgumentException.
     */
    public String retrieveStyleIdForControl(Element element) {
        if (!element.getNamespace().equals(InputElementUtilities.GQL))
            throw new IllegalArgumentException(
                    new StringBuffer("Element ").append(element.getName()).append(
                            " not allowed for retrieveStyleIdForControl").toString());

        // Counts this call's own pushes so exactly those are popped; pushElementInfo can push
        // nothing for an unlisted control name.
        int addedCombos = combos.size();
        pushElementInfo(element);
        addedCombos = combos.size() - addedCombos;

        // The category is pushed after the element info, so its properties are applied later than
        // the element's own rule.
        String categoryName = element.getAttributeValue("category");
        if (categoryName != null) {
            addedCombos++;
            pushInfo(new StringBuffer(".").append(categoryName).toString());
        }

        // The element's extended name is the type, so multipart styles give their output for this
        // control.
        String id = retrieveStyleId(InputElementUtilities.getExtendedElementName(element));

        for (; addedCombos > 0; addedCombos--)
            removeComboInfo();

        return id;
    }

    /**
     * Class names are stored with a leading dot, the same way the category is in
     * retrieveStyleIdForControl.
     */
    public void pushClassInfo(final String styleClass) {
        pushInfo(new StringBuffer(".").append(styleClass).toString());
    }

    public void pushCategoryInfo(final String categoryName) {
        pushClassInfo(categoryName);
    }

    /**
     * Inline style text is parsed into a property map, which appendStyleAttributes copies in
     * directly without any name lookup.
     */
    public void pushStyleProperties(String propertyString) {
        pushInfo(StyleUtilities.parsePropertyString(propertyString));
    }

    public void pushIgnoreAbove() {
        pushInfo(new IgnorePreviousCombos());
    }

    /**
     * A GQL element is pushed only if it is listed in controlStartMap; otherwise nothing is
     * pushed. A no-namespace element always pushes something, and an element in any other
     * namespace pushes nothing. Each push must be matched by one removeComboInfo call.
     */
    public void pushElementInfo(final Element element) {
        String extName = InputElementUtilities.getExtendedElementName(element);

        if (element.getNamespace().equals(InputElementUtilities.GQL)) {
            if (controlStartMap.containsKey(extName)) {
                String ruleStart = (String) controlStartMap.get(extName);
                if (ruleStart.endsWith("-"))
                    ruleStart = ruleStart.substring(0, ruleStart.length() - 1);
                pushInfo(ruleStart);
            }
        } else if (element.getNamespace().equals(Namespace.NO_NAMESPACE)) {
            // A name that has no rule anywhere and is not a known wrapper is still pushed, and
            // appendStyleAttributes later skips it.
            if (fromInput.containsKey(extName) || base.containsKey(extName))
                pushInfo(extName);
            else if (genericWrapperHtmlStyles.containsKey(extName))
                pushInfo(genericWrapperHtmlStyles.get(extName));
            else
                pushInfo(extName);
        }
    }

    public void removeComboInfo() {
        if (combos.size() > 1)   // never pop off the body
            combos.pop();
    }

    /**
     * used current combinations and generic styles defined in the html/jsp input stream to append the correct attributes
     * onto this element
     *
     * @param cjvStyle
     * @param currentCombo
     */
    private void appendStyleAttributes(Element cjvStyle, List currentCombo, String type) {
        // Walks the combo from bottom to top and sends each entry's properties to
        // StylePropertyHandler in that order. Each multipart style met is compared against every
        // multipart style that came before it in the same combo.
        List previousMultiparts = new ArrayList();

        Iterator iterator = currentCombo.iterator();
        while (iterator.hasNext()) {
            Map outputProperties = new HashMap();
            final Object next = iterator.next();
            if (next instanceof Map) {
                outputProperties.putAll((Map) next);
            } else {
                // Removes every attribute the element has gathered so far except id, then applies
                // the body properties, so only entries above the marker add to that reset.
                if (next instanceof IgnorePreviousCombos) {//ignore -- but this should be the only one for this use
                    List attributes = cjvStyle.getAttributes();
                    Iterator iter = attributes.iterator();
                    while (iter.hasNext()) {
                        Attribute attr = (Attribute) iter.next();
                        if (!attr.getName().equals("id"))
                            iter.remove();
                    }

                    // A body rule from the input takes precedence over the base body style.
                    GenericStyle style = retrieveStyleByName(BODY);
                    if (style == null)
                        style = body;
                    //body will not be a multipart style
                    outputProperties.putAll(
                            (style instanceof MultipartStyle) ?
                                    ((MultipartStyle) style).getOutputPropertyMap(type) :
                                    style.getOutputPropertyMap());
                } else {
                    // Names are matched in lower case, and a name with no rule in the input or the
                    // base adds nothing.
                    String name = ((String) next).toLowerCase();
                    GenericStyle style = retrieveStyleByName(name);
                    if (style == null) continue;

                    if (style instanceof MultipartStyle) {
                        Iterator previousMultipartStyleIter = previousMultiparts.iterator();
                        while (previousMultipartStyleIter.hasNext()) {
                            GenericStyle previousStyle = (GenericStyle) previousMultipartStyleIter.next();
                            style.compareToBase(previousStyle);
                        }
                        previousMultiparts.add(style);
                    }
                    outputProperties.putAll(
                            (style instanceof MultipartStyle) ?
                                    ((MultipartStyle) style).getOutputPropertyMap(type) :
                                    style.getOutputPropertyMap());
                }
            }

            // Values are cast to String, so every map on the stack must hold only String values.
            Iterator iter = outputProperties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                appendStyleAttribute(cjvStyle, (String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Input styles take precedence over base styles. When both exist, compareToBase is run on the
     * input style with the base style of the same name on every lookup.
     */
    private GenericStyle retrieveStyleByName(String name) {
        GenericStyle style = (GenericStyle) fromInput.get(name);
        if (style == null)
            style = (GenericStyle) base.get(name);
        else if (base.containsKey(name))
            style.compareToBase((GenericStyle) base.get(name));

        return style;
    }

    private void appendStyleAttribute(final Element style, final String propertyName, final String propertyValue) {
        StylePropertyHandler.getInstance().appendCjvProperty(style, propertyName, propertyValue);
    }

    /**
     * Marker with no equals override, so each instance is only equal to itself.
     */
    private class IgnorePreviousCombos {
    }

    private void pushInfo(final Object adjInfo) {
        combos.push(adjInfo);
    }

    /**
     * Locale strings zh_tw, zh and ko, matched ignoring case, select the large style file. For
     * example, zh_TW selects it while zh_CN falls back to the normal file.
     */
    private void loadBaseRules(Locale defaultLocale) {
        File stylesFile;
        if (defaultLocale.toString().equalsIgnoreCase("zh_tw") ||
                defaultLocale.toString().equalsIgnoreCase("zh") ||
                defaultLocale.toString().equalsIgnoreCase("ko"))
            stylesFile = serializedLgStyles;
        else
            stylesFile = serializedStyles;

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(stylesFile));
            base = (Map) ois.readObject();
        } catch (Exception e) {
            new StyleSerializer().loadAndSerializeStyles(false);
            try {
                FileHelper.closeQuiet(ois);
                ois = new ObjectInputStream(new FileInputStream(stylesFile));
                base = (Map) ois.readObject();
            } catch (Exception ex) {
                throw new NullPointerException("No base styles found");
            }
        } finally {
            if (ois != null) try {
                ois.close();
            } catch (IOException ignored) {
            }

            // The body is taken from the base map under the key body and must be a Style.
            body = (Style) base.get(BODY);
        }
    }

    public int getBaseFontSize() {
        return baseFontSize;
    }

    private void setBaseFontSize(int baseFontSize) {
        if (baseFontSize < 1 || baseFontSize > 7)
            throw new IllegalArgumentException("basefont size must be between 1 and 7 inclusive");
        this.baseFontSize = baseFontSize;
    }

    /**
     * With -serializeStyles as the first argument, both files are regenerated with errors printed;
     * any other first argument prints a help line, and no arguments does nothing.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            if (args[0].equals(serializeStylesCommand)) {
                StyleSerializer serializer = new StyleSerializer();
                serializer.loadAndSerializeStyles(true);
            } else {
                System.out.println("help: " + args[0] + " is not a supported command");
            }
        }
    }

    /**
     * The two arrays are paired by index, so the large sheet is written to serializedLgStyles and
     * the normal sheet to serializedStyles. Each sheet's failure is caught separately, so one
     * failing sheet does not stop the other. Rules are parsed with a null base, since no base
     * exists yet.
     */
    private static class StyleSerializer {
        void loadAndSerializeStyles(boolean printErrors) {
            String[] styleSheets = {
                    "graphics_controlstyles_lg_css.jsp",
                    "graphics_controlstyles_css.jsp"
            };
            File[] serializeTos = {
                    serializedLgStyles,
                    serializedStyles
            };
            for (int i = 0; i < styleSheets.length; i++) {
                String styleSheet = styleSheets[i];
                File serializeTo = serializeTos[i];
                BufferedInputStream bis = null;
                ObjectOutputStream oos = null;
                try {
                    final File styleSheetFile = new File(CJProduct.webrootDir, "_common/lvl5/includes/" + styleSheet);
                    Map styleMap = new LinkedHashMap();
                    StringBuffer styleSheetContent = StyleUtilities.extractDisplayStyles(styleSheetFile);
                    StyleUtilities.storeRules(styleSheetContent.toString(), styleMap, null);
                    oos = new ObjectOutputStream(new FileOutputStream(serializeTo));
                    oos.writeObject(styleMap);
                } catch (Exception e) {
                    if (printErrors)
                        e.printStackTrace();
                } finally {
                    FileHelper.closeQuiet(oos);
                    FileHelper.closeQuiet(bis);
                }
            }
        }
    }
}
