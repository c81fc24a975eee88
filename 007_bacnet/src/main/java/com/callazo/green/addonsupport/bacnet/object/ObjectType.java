package com.callazo.green.addonsupport.bacnet.object;

/**
 * The BACnet object types. Its constants and their numbers come with the BACnet add-on API (issue 14);
 * the access API only names the type.
 */
public enum ObjectType {
}
