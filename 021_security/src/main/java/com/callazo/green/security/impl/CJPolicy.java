package com.callazo.green.security.impl;

import com.callazo.green.security.permission.AddOnAPIPermission;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;

import sun.security.provider.PolicyFile;

/**
 * Security policy for add-ons, defining the {@link AddOnAPIPermission} provided to
 * code loaded from the addons folder.
 */
class CJPolicy extends PolicyFile {
    /**
     * Parent directory that marks code as add-on code; isAddon compares it by File.equals, so the
     * path form must match the code source's parent exactly.
     */
    private final File addonsDir;
    private final File webappsDir;
    /**
     * Built once and returned as is to every add-on domain when no security manager is set, so
     * callers share this collection.
     */
    private final PermissionCollection addonPermissions = new Permissions();
    /**
     * Shared collection returned for all non-add-on code when no security manager is set.
     */
    private final PermissionCollection allPermissions = new Permissions();

    CJPolicy(File addonsDir, File webappsDir) {
        this.addonsDir = addonsDir;
        this.webappsDir = webappsDir;
        addonPermissions.add(new AddOnAPIPermission("*"));
        allPermissions.add(new AllPermission());
    }

    /**
     * Without a security manager, grants AllPermission to code not from the add-ons or webapps
     * directory and AddOnAPIPermission to code from those directories. With a security manager,
     * the default policy permissions are returned, plus AddOnAPIPermission for add-on code.
     */
    @Override
    public PermissionCollection getPermissions(ProtectionDomain protectionDomain) {
        PermissionCollection defaultPermissions = null;

        // If we have a security manager set up, consult the parent class to
        // get permissions from standard grant{} entries in the policy file(s).
        
        if (System.getSecurityManager() != null)
            defaultPermissions = super.getPermissions(protectionDomain);

        // Both overloads meet here so add-on detection is the same whether the domain or the bare
        // code source is asked about.
        return getMyPermissions(protectionDomain.getCodeSource(), defaultPermissions);
    }

    /**
     * Without a security manager, grants AllPermission to code not from the add-ons or webapps
     * directory and AddOnAPIPermission to code from those directories. With a security manager,
     * the default policy permissions are returned, plus AddOnAPIPermission for add-on code.
     */
    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        PermissionCollection defaultPermissions = null;

        // Same rule as the ProtectionDomain overload: policy file grants are only consulted once a
        // security manager is installed.
        if (System.getSecurityManager() != null)
            defaultPermissions = super.getPermissions(codesource);

        return getMyPermissions(codesource, defaultPermissions);
    }

    private PermissionCollection getMyPermissions(CodeSource codeSource, PermissionCollection defaultPermissions) {
        // A non-null default means a security manager is active; the add-on permission is added to
        // the parent's collection instead of replacing it.
        if (defaultPermissions != null) {
            if (isAddon(codeSource)) {
                // add our permission to whatever default the PolicyFile parent decides on
                defaultPermissions.add(new AddOnAPIPermission("*"));
            }
            return defaultPermissions;
        }

        // With no security manager, add-on code gets only the add-on API permission while
        // everything else gets AllPermission.
        if (isAddon(codeSource)) {
            return addonPermissions;
        }
        return allPermissions;
    }

    private boolean isAddon(CodeSource codeSource) {
        // Only the directory directly holding the jar counts; a jar in a subfolder of the add-ons
        // directory does not match. A null code source or location throws here.
        final File codesourceFile = new File(codeSource.getLocation().getFile());
        final File parentDir = codesourceFile.getParentFile();
        // webappsDir may be null, in which case only the add-ons directory is checked.
        return addonsDir.equals(parentDir) || (webappsDir != null && webappsDir.equals(parentDir));
    }
}
