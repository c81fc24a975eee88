package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CancelMechanism;

/**
 * Status text channel that also carries the cancellation contract of CancelMechanism.
 */
@SuppressWarnings("unused")
public interface EquipmentBuilderStatusObserver extends CancelMechanism
{
    /**
     * Receives a textual status message.
     * @param status status string sent with status event
     */
    void receiveStatus (String status);
}
