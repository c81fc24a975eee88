package com.callazo.green.addonsupport.access.eqdef;

import com.callazo.green.addonsupport.access.UnresolvableException;

import org.jetbrains.annotations.NotNull;

/**
 * This exception is thrown when a user attempts to access a nonexistent EquipmentDefinition
 * by name.
 *
 */
public class NoSuchEquipmentDefinitionException extends UnresolvableException
{
    /**
     * Set once in the constructor from the requested name.
     */
    @NotNull
    private String missingDefinitionName;

    /**
     * Creates a new instance of <code>NoSuchEquipmentDefinitionException</code> without a cause.
     * @param definition The name of the (non-existant) equipment definition that was requested
     */
    public NoSuchEquipmentDefinitionException(@NotNull String definition)
    {
        // Passing null gives an exception with no cause; the message still names the definition.
        this(definition, null);
    }

    /**
     * Constructs an instance of <code>NoSuchEquipmentDefinitionException</code> with the specified cause.
     * @param definition The name of the (non-existant) equipment definition that was requested
     * @param cause The cause of this exception
     */
    public NoSuchEquipmentDefinitionException(@NotNull String definition, Throwable cause)
    {
        // The message quotes the name, so an empty name shows as ''.
        super("No equipment definition named '" + definition + "' was found", cause);
        // Stored separately so callers can read the name without parsing the message.
        this.missingDefinitionName = definition;
    }

    /**
     * Returns the name of the non-existant equipment definition.
     * @return The name of the equipment definition
     */
    @NotNull
    public String getMissingDefinitionName()
    {
        return missingDefinitionName;
    }
}
