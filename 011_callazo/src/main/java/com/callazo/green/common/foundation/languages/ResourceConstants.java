package com.callazo.green.common.foundation.languages;

import org.jdom.Namespace;

import com.callazo.green.common.salamander.i18n.I18NConstants;

/**
 * Constants of the resource-base XML files that ResourcePropertyXMLConverter reads and writes.
 */
public interface ResourceConstants
{
   /**
    * The elements of resource-base files are read and written in this namespace.
    */
   Namespace NAMESPACE = Namespace.getNamespace(I18NConstants.NAMESPACE);
}
