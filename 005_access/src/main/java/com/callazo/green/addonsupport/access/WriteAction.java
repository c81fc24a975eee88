/*
 * Callback given writable system access; execute may throw any exception.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

public interface WriteAction
{
    public void execute(@NotNull WritableSystemAccess access) throws Exception;
}
