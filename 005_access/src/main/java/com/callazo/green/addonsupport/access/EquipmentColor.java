package com.callazo.green.addonsupport.access;

/**
 * The status color of a piece of equipment. Its constants follow the color definitions of the system database (read by the server core).
 */
public enum EquipmentColor {
}
