/*
 * Builds the target document: exposes its root, screen, static-traits, runtime-traits and
 * attachment-info elements, holds the default locale, and records raw-markup resource references.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

public interface ITargetCollector {

    Locale getDefaultLocale();

    void setAttachmentInfoProperties(Map attachmentInfoProperties);

    Element getAttachmentInfo();

    void setAttachmentInfoProperty(String key, String value);

    Element getRootElement();

    Element getScreenElement();

    Element getStaticTraitsElement();

    Element getRuntimeTraitsElement();

    void addRawMarkupResource(Element resourceRef);
}
