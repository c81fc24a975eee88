package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.collector.AnalogCollectorInputStatus;
import com.callazo.green.addonsupport.access.collector.InputLocation;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <b>This aspect provides access to an analog collector.</b>
 * An analog collector instance stores references (as a list of {@link InputLocation}
 * instances) to objects which are to be processed by the collector using its {@link Operation}.
 */
public interface AnalogCollector extends Aspect {
    /**
     * An enumerator of operations that can be performed on this collector's inputs.
     */
    public enum Operation{
        /**
         * Constant names are lowercase, so valueOf and name() use these exact spellings. Adding or
         * reordering constants changes ordinal values and any exhaustive switch over Operation.
         * The operation only says how the collector combines its inputs; the values themselves
         * come from getInputStatus, where each status may still throw on getValue.
         */
        total, average, min, max
    }

    /**
     * Gets the <code>Operation</code> associated with this collector.
     * @return the operation
     */
    public @NotNull Operation getOperation();

    /**
     * Get the input status (values) for the <code>InputLocation</code> objects
     * in this collector.
     *
     * @return a <code>List</code> of <code>AnalogCollectorInputStatus</code> objects.
     *
     * @throws InvalidValueException if the value cannot be retrieved
     */
    public @NotNull List<AnalogCollectorInputStatus>getInputStatus() throws InvalidValueException;

    /**
     * Gets the <code>InputLocation</code> objects associated with this collector.
     *
     * @return a <code>List</code> of this collector's <code>InputLocation</code> objects.
     */
    public @NotNull List<InputLocation> getInputLocations();

}
