package com.callazo.green.update.manifest;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A service pack is a patch that can also make earlier patches obsolete.
 */
public interface ServicePackManifest extends Manifest, DescriptionBasedManifest, PatchManifest {

    /**
     * Returns a list of Strings for each description of update that this service pack replaces/obsoletes.
     *
     * @return a list of strings representing the descriptions of patches that should be replaced with this
     *         update pack.
     */
    @NotNull
    public List<String> getObsoleteUpdateDescriptions();

    /**
     * Entries are compared against patch descriptions to decide which earlier patches this pack
     * replaces.
     */
    public void setObsoleteUpdateDescriptions( @NotNull List<String> obsoleteUpdateDescriptions);
}
