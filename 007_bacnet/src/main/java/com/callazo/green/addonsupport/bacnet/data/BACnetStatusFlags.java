package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetStatusFlags: the bit string in-alarm, fault, overridden, out-of-service.
 */
public final class BACnetStatusFlags extends BACnetAny {
    /**
     * Field order is the bit order on the wire, from bit 0 in-alarm to bit 3 out-of-service.
     */
    private final boolean inAlarm, fault, overridden, outOfService;

    public BACnetStatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
        this.inAlarm = inAlarm;
        this.fault = fault;
        this.overridden = overridden;
        this.outOfService = outOfService;
    }

    public boolean isInAlarm() { return inAlarm; }
    public boolean isFault() { return fault; }
    public boolean isOverridden() { return overridden; }
    public boolean isOutOfService() { return outOfService; }

    @Override
    Object[] parts() {
        return new Object[]{inAlarm, fault, overridden, outOfService};
    }
}
