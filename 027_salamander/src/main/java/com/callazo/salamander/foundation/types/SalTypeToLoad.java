package com.callazo.salamander.foundation.types;

/**
 * This class has three possible values:
 * internal: Only show Sals that have the property Sal.isInternal==true.
 * external: Only show Sals that have the property Sal.isInternal!=true.
 * all: Show all Sals.
 *
 * The value in use comes from ResourceLord.getSalTypesToLoad().
 */
public enum SalTypeToLoad {
    /**
     * Sal.getAllVisible treats any value it does not match as all.
     */
    internal,
    external,
    all
}
