package com.callazo.green.security;

/**
 * The authorities whose certificates vouch for an artifact: signed add-ons, add-on licence files
 * and built-in extensions.
 */
public enum Authority {
    /**
     * Picks which certificate a check uses, in SecuritySupport.verifyAuthorized and
     * LicenseProcessor.decode.
     */
    ADDON,
    ADDON_LICENSE,
    BUILTIN
}
