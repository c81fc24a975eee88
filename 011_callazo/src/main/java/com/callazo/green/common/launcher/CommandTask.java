package com.callazo.green.common.launcher;

/**
 * Perform an action using a command and its arguments.
 */
public interface CommandTask
{
    /**
     * Perform an action using the given command and arguments.
     * @param args The command and arguments.
     * @return  The result of the operation.
     */
    boolean execute(String[] args);
}
