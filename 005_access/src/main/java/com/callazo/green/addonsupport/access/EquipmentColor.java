package com.callazo.green.addonsupport.access;

public enum EquipmentColor {
}
