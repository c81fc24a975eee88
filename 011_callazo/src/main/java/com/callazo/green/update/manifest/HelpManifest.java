/*
 * Clean-first manifest that also carries a help version as a long.
 */
package com.callazo.green.update.manifest;

public interface HelpManifest extends Manifest, CleanFirstManifest {
    public long getHelpVersion();
}
