package com.callazo.salamander.api.logic;

/*
 * This represents a type of resource used
 * in the logic.  Things like EB internal data
 * and sequence of operations stuffs.
 */
public enum LogicResourceType {
    /**
     * Selects which resources getResources returns, and is given when a resource is added.
     */
    SequenceOfOperations,
    EquipmentBuilderInternal
} // LogicResourceType //
