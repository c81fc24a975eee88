package com.callazo.salamander.api.logic;

import com.callazo.salamander.api.SalException;

/**
 * Checked exception raised when equipment cannot be opened, such as from openControlProgram.
 */
public class SalEquipmentException extends SalException {
    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message the detail message
     */
    public SalEquipmentException(final String message) {
        super(message);
    } // SalEquipmentException() //

    /**
     * Constructs a new exception with the specified detail message and
     * cause.
     *
     * @param message the detail message
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public SalEquipmentException(final String message, final Throwable cause) {
        super(message, cause);
    } // SalEquipmentException() //
} // SalEquipmentException //
