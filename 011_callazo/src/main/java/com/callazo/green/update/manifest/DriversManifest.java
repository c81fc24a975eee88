/*
 * Adds no members; it joins Manifest with a non-null description.
 */
package com.callazo.green.update.manifest;

public interface DriversManifest extends Manifest, DescriptionBasedManifest {
}
