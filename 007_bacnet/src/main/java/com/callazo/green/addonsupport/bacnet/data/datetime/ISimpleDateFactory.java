/*
 * Package-private contract that creates a non-null SimpleDate from year, Month and day.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

interface ISimpleDateFactory {
    @NotNull
    SimpleDate create(int year, @NotNull Month month, int day);
}
