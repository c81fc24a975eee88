/*
 * Package-private contract for getting a new, non-null BACnet instance.
 */
package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedReturnValue, unused")
interface IBACnetFactory {
    @NotNull
    BACnet newBACnet();
}
