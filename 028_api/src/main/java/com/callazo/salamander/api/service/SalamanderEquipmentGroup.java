/*
 * A named group of equipment items that grows through addMenuItem;
 * SalamanderService.createEquipmentGroup builds these.
 */
package com.callazo.salamander.api.service;

import java.util.List;

public interface SalamanderEquipmentGroup {
    List<SalamanderEquipmentItem> getEquipmentItems();

    void addMenuItem(SalamanderEquipmentItem menuItem);

    String getReferenceName();

    String getDisplayName();
} // SalamanderEquipmentGroup //
