/*
 * Declares a package-private factory interface for creating error helpers and error messages, each
 * returned non-null.
 */
package com.callazo.green.addonsupport.access.value;

import org.jetbrains.annotations.NotNull;

interface IErrorHelperFactory {
    public @NotNull IErrorHelper newErrorHelper();
    public @NotNull ErrorMessage newErrorMessage(String error, boolean systemError);
}
