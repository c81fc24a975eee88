package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Date, which may hold wildcards, so it is a date rule.
 */
public final class BACnetDate extends BACnetAny {
    @NotNull private final DateRule rule;

    public BACnetDate(@NotNull DateRule rule) {
        this.rule = rule;
    }

    @NotNull public DateRule getRule() { return rule; }

    @Override
    Object[] parts() {
        // Equality and hashing rest on those of the DateRule.
        return new Object[]{rule};
    }
}
