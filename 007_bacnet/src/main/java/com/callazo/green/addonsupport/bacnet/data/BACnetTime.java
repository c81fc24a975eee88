package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Time, which may hold wildcards, so it is a time rule.
 */
public final class BACnetTime extends BACnetAny {
    /**
     * On the wire, each field the rule leaves open is the octet 0xFF.
     */
    @NotNull private final TimeRule rule;

    public BACnetTime(@NotNull TimeRule rule) {
        this.rule = rule;
    }

    @NotNull public TimeRule getRule() { return rule; }

    @Override
    Object[] parts() {
        return new Object[]{rule};
    }
}
