/*
 * An equipment entry with a picture type, version and restriction; being Comparable, items can be
 * sorted.
 */
package com.callazo.salamander.api.service;

public interface SalamanderEquipmentItem extends Comparable<SalamanderEquipmentItem> {
    String getPicType();

    String getVersion();

    String getReferenceName();

    String getDisplayName();

    String getRestriction();
}
