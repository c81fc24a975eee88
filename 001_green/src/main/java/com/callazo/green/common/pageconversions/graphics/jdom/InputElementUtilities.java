/*
 * Supplies the namespace and element-name constants used to recognise source page elements, plus
 * static helpers that build lookup keys from element names, map prefixes to namespaces and detach
 * nodes. Each public static method delegates to a private method on one eagerly created instance.
 * getExtendedElementName produces keys in the same form as the constants: names in no namespace
 * come out bare and lowercase, GQL names as "gql:" followed by the lowercase name. A key can
 * therefore be compared directly with a constant such as TD or BUTTON.
 */
package com.callazo.green.common.pageconversions.graphics.jdom;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

public class InputElementUtilities {
    /**
     * Sole instance, created at class load and used by every static wrapper below; the private
     * constructor keeps any other from being made.
     */
    private static InputElementUtilities instance = new InputElementUtilities();

    // Namespace definitions
    public static final Namespace GQL = Namespace.getNamespace("gql", "http://www.callazo.com/jsp/gql");
    public static final Namespace JSP = Namespace.getNamespace("jsp", "http://java.sun.com/JSP/Page");
    public static final Namespace INTEROP = Namespace.getNamespace("interop", "http://www.callazo.com/interop");
    public static final Namespace TRANSFORMATION = Namespace.getNamespace("jsp2cjv", "http://www.callazo.com/jsp2cjv");

    // Top level JSP page elements
    public static final String LOGISTAT_INCLUDE = "logistat_include";

    // HTML input elements
    public static final String A = "a";
    public static final String AREA = "area";
    public static final String B = "b";
    public static final String BIG = "big";
    public static final String BR = "br";
    public static final String DFN = "dfn";
    public static final String DIV = "div";
    public static final String CITE = "cite";
    public static final String CODE = "code";
    public static final String EM = "em";
    public static final String FONT = "font";
    public static final String I = "i";
    public static final String IMG = "img";
    public static final String KBD = "kbd";
    public static final String LINK = "link";
    public static final String MAP = "map";
    public static final String NOBR = "nobr";
    public static final String P = "p";
    public static final String SAMP = "samp";
    public static final String SCRIPT = "script";
    public static final String SMALL = "small";
    public static final String SPAN = "span";
    public static final String STRONG = "strong";
    public static final String STYLE = "style";
    public static final String TABLE = "table";
    public static final String TD = "td";
    public static final String TH = "th";
    public static final String TR = "tr";
    public static final String TT = "tt";
    public static final String U = "u";
    public static final String VAR = "var";

    // HTML attribute keys
    public static final String STYLE_ATTRIBUTE = "style";

    public static final String CLASS_ATTRIBUTE = "class";
    public static final String BORDER_WIDTH_ATTRIBUTE = "border-width";
    public static final String BORDER_COLOR_ATTRIBUTE = "border-color";

    // GQL input elements
    public static final String BACNETOID = "gql:bacnetoid";
    public static final String BUTTON = "gql:button";
    public static final String CHARSTR = "gql:charstr";
    public static final String COLORMAP = "gql:colormap";
    public static final String CONDITIONAL = "gql:conditional";
    public static final String DATE = "gql:date";
    public static final String DROPLIST = "gql:droplist";
    public static final String IMAGES = "gql:images";
    public static final String IMAGETEXT = "gql:imagetext";
    public static final String IMAGEAREALABEL = "gql:imagearealabel";
    public static final String GQLLINK = "gql:link";
    public static final String MINSEC = "gql:minsec";
    public static final String NUMBER = "gql:number";
    public static final String OCTETSTR = "gql:octetstr";
    public static final String PRIMITIVE = "gql:primitive";
    public static final String SETPOINT = "gql:setpoint";
    public static final String SLIDER = "gql:slider";
    public static final String TEXT = "gql:text";
    public static final String TEXTAREA = "gql:textarea";
    public static final String TIME = "gql:time";
    public static final String TREND = "gql:trend";

    private InputElementUtilities() {
    }

    /**
     * Builds the key from the element's own namespace and local name; getExtendedName holds the
     * rules and the failure cases.
     */
    public static String getExtendedElementName(final Element sourceElement) {
        return instance.getExtendedName(sourceElement.getNamespace(), sourceElement.getName());
    }

    public static String getExtendedElementName(final Namespace namespace, final String name) {
        return instance.getExtendedName(namespace, name);
    }

    /**
     * Only the "gql" and "jsp" prefixes resolve to a namespace; any other prefix, including null
     * and the prefixes of INTEROP and TRANSFORMATION, yields NO_NAMESPACE.
     */
    public static Namespace getNamespace(String prefix) {
        return instance.getNamespaceForPrefix(prefix);
    }

    /**
     * Removes each entry of the list from its own parent; removeFromParent states what the entries
     * must be.
     */
    public static void detach(List contents) {
        instance.removeFromParent(contents);
    }

     //*********************************
     //            private ...
     //*********************************

    private String getExtendedName(final Namespace namespace, final String name) {
        // A null namespace or name, or an empty name, is rejected before any key is built.
        if (namespace == null)
            throw new NullPointerException("getExtendedName: namespace cannot be null");
        if (name == null)
            throw new NullPointerException("getExtendedName: name cannot be null");
        if (name.length() == 0)
            throw new IllegalArgumentException("getExtendedName: element name have valid length");

        // Only the local name is lowercased; the prefix is kept as declared. Example: namespace
        // GQL with name "Button" gives "gql:button", while NO_NAMESPACE with "TD" gives "td".
        StringBuffer key = new StringBuffer();
        if (!namespace.equals(Namespace.NO_NAMESPACE))
            key.append(namespace.getPrefix()).append(":");
        key.append(name.toLowerCase());
        return key.toString();
    }

    private Namespace getNamespaceForPrefix(final String prefix) {
        if (GQL.getPrefix().equals(prefix))
            return GQL;
        else if (JSP.getPrefix().equals(prefix))
            return JSP;
        return Namespace.NO_NAMESPACE;
    }

    private void removeFromParent(final List contents) {
        // Every entry must be JDOM Content attached to a parent: a non-Content entry throws
        // ClassCastException, and a detached one, whose getParent returns null, throws
        // NullPointerException.
        Iterator iterator = contents.iterator();
        while (iterator.hasNext()) {
            final Content child = (Content)iterator.next();
            child.getParent().removeContent(child);
        }
    }
}
