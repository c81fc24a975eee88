/*
 * The renderer kinds that a factory can claim through supports().
 */
package com.callazo.salamander.api.logic;

public enum LogicRendererType {
    equipmentBuilderWeb,
    equipmentBuilderStandalone,
    discovery,
    factoryTool,
    openTools
}
