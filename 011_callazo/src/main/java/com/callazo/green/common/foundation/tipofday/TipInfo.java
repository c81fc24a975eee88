package com.callazo.green.common.foundation.tipofday;

/**
 * Marker interface so that TipOfTheDay can deal with all the tips without
 * caring about what these interfaces really are. A factory will do the work
 * for turning the binary data into something else.
 *
 * @see TipOfTheDayReaderWriter.TipFactory
 */
public interface TipInfo {
}
