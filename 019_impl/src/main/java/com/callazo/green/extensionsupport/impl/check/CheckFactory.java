package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

import org.jdom.Element;

/**
 * Provides support to construct specific checks based on XML requirement elements.
 */
public class CheckFactory {
    /**
     * Returned for any element name not matched below, so an unknown requirement makes the check
     * fail when it runs rather than when it is built.
     */
    private static final Check UNEXPECTED_CHECK = new Check() {
        public void performCheck(BaseExtensionImpl extension) throws Exception {
            throw new Exception("Unexpected requirement check type");
        }
    };

    /**
     * Constructs and returns an appropriate Check based on the corresponding XML element.
     *
     * @param element the XML representation of the requirement
     * @return the requirement check
     */
    public static Check createCheck(Element element) {
        // Element names are matched ignoring case, so "Feature" and "FEATURE" both yield a
        // FeatureCheck.
        if ("feature".equalsIgnoreCase(element.getName()))
            return new FeatureCheck(element.getTextTrim());

        if ("license-file".equalsIgnoreCase(element.getName()))
            return new LicenseFileCheck(element.getAttributeValue("id"), Boolean.parseBoolean(element.getAttributeValue("optional", "false")));

        if ("family-key".equalsIgnoreCase(element.getName()))
            return new FamilyKeyCheck(element.getTextTrim());

        return UNEXPECTED_CHECK;
    }
}
