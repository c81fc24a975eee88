/*
 * Package-private contract that creates a non-null SimpleTime from hour, minute, second and
 * hundredth.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

interface ISimpleTimeFactory {
    @NotNull
    SimpleTime create(int hour, int minute, int second, int hundredth);
}
