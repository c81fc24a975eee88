/*
 * Manifest whose description can only be read here and is never null.
 */
package com.callazo.green.update.manifest;

import org.jetbrains.annotations.NotNull;

public interface DescriptionBasedManifest extends Manifest {
    @NotNull
    String getDescription();

}
