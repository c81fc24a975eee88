/*
 * Description-based manifest whose description and workingDistInstall value can both be set;
 * ServicePackManifest builds on it.
 */
package com.callazo.green.update.manifest;

import org.jetbrains.annotations.NotNull;

public interface PatchManifest extends Manifest, DescriptionBasedManifest {
    public void setDescription(@NotNull String description);
    
    public void setWorkingDistInstall(String workingDistInstall);

    public String getWorkingDistInstall();
}
