/*
 * Common contract that lets the launcher serialize any request to XML.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import org.dom4j.Element;

public interface ClientRequest
{
    Element serialize();

}
