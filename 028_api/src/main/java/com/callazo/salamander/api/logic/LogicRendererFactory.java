/*
 * The provider calls supports() for a type and then createLogicRenderer().
 */
package com.callazo.salamander.api.logic;

public interface LogicRendererFactory {
    boolean supports(LogicRendererType type);

    LogicRendererAPI createLogicRenderer();
}
