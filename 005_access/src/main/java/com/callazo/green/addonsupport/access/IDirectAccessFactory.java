/*
 * Declares a factory that supplies a new, non-null DirectAccess object.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

public interface IDirectAccessFactory {
    @NotNull
    DirectAccess newDirectAccess();

}
