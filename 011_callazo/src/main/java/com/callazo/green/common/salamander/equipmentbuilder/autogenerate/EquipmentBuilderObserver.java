package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

/**
 * Callbacks for the builder's startup and shutdown phases, plus error text, on top of status
 * messages and cancellation.
 */
@SuppressWarnings("unused")
public interface EquipmentBuilderObserver extends EquipmentBuilderStatusObserver
{
    void startingUp();
    void startupComplete();
    void shuttingDown();
    void shutdownComplete();
    /**
     * Receives an error message.
     * @param error string sent with error event
     */
    void receiveError(String error);
}
