package com.callazo.green.common.salamander.i18n;

public interface I18NConstants
{
    // XML schema namespace.
    String NAMESPACE = "http://www.callazo.com/rbase1.0";

    // Section id for Logic/Graphic text.
    String LOGIC_GRAPHIC_SECTION_ID = "Logic/Graphic_Text";

    // XML Tags.
    String TAG_RESOURCE_BASE = "resource-base";
    String TAG_SECTION = "section";
    String TAG_NOTE = "note";
    String TAG_TRANSLATION = "translation";
    String TAG_VARIANT = "variant";

    // XML Tag attributes
    String ATTRIBUTE_ID = "id";
    String ATTRIBUTE_VERSION = "version";
    /**
     * Attribute name used when writing; reads match the local name in LANG_READ, with the XML
     * namespace given separately.
     */
    String ATTRIBUTE_XML_LANG_WRITE = "xml:lang";
    String ATTRIBUTE_XML_LANG_READ = "lang";
    String ATTRIBUTE_KEY = "key";
    String ATTRIBUTE_NEW = "new";
    String ATTRIBUTE_APPROVED = "approved";

    // Translation file name.
    String TRANSLATION_FILE_NAME = "translation.xml";

    // Translation file version.
    String TRANSLATION_FILE_VERSION = "1.0";

    // Name of the top-level directory.
    String TOP_DIRECTORY_NAME = "languagesEB";

    // Name of zip archive.
    String ZIP_FILE_NAME = TOP_DIRECTORY_NAME;

    // Previous data directory name
    String PREVIOUS_DIRECTORY_NAME = "previous";
}
