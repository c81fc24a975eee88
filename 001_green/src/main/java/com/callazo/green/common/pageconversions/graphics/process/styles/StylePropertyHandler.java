/*
 * Turns one CSS property and its value into attributes on a cjv style element. A fixed table maps
 * the supported property names to handler objects, and any other name gets a new
 * OmittedPropertyHandler built for that name. Callers reach the one shared instance through
 * getInstance.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

class StylePropertyHandler {
    private static final String FONT_WEIGHT = "font-weight";
    private static final String FONT_FAMILY = "font-family";
    private static final String FONT = "font";
    private static final String FONT_STYLE = "font-style";

    /**
     * Keys are exact property names, so lookup is case-sensitive, and the font shorthand has a
     * handler of its own.
     */
    static final Map cssHandlerMap;

    static {
        HashMap tempMap = new HashMap();
        tempMap.put("font-size", new FontSizeHandler());
        tempMap.put("color", new ColorHandler());
        tempMap.put(FONT_WEIGHT, new FontWeightHandler());
        tempMap.put(FONT_FAMILY, new FontFamilyHandler());
        tempMap.put(FONT, new FontHandler());
        tempMap.put(FONT_STYLE, new FontStyleHandler());
        tempMap.put("text-decoration", new TextDecorationHandler());

        cssHandlerMap = Collections.unmodifiableMap(tempMap);
    }

    private static StylePropertyHandler instance;

    private StylePropertyHandler() {//do nothing
    }

    /**
     * Every property passes through exactly one handler, which writes onto the given element.
     */
    public void appendCjvProperty(final Element styleElement, final String cssProperty, final String cssPropertyValue) {
        if (cssHandlerMap.containsKey(cssProperty)) {
            CSSPropertyHandler handler = (CSSPropertyHandler) cssHandlerMap.get(cssProperty);
            handler.handle(styleElement, cssPropertyValue);
        } else {
            OmittedPropertyHandler omitted = new OmittedPropertyHandler(cssProperty);
            omitted.handle(styleElement, cssPropertyValue);
        }
    }

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static StylePropertyHandler getInstance() {
        if (instance == null)
            instance = new StylePropertyHandler();
        return instance;
    }
}
