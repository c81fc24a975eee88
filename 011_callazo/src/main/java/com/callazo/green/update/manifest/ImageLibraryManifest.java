/*
 * Clean-first manifest that also carries an image library version as a long.
 */
package com.callazo.green.update.manifest;

public interface ImageLibraryManifest extends Manifest, CleanFirstManifest {
    public long getImageLibraryVersion();
}
