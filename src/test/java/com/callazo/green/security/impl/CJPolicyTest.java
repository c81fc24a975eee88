package com.callazo.green.security.impl;

import com.callazo.green.security.SecuritySupport;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.io.File;
import java.io.FilePermission;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The policy SecuritySupport installs: code from the add-ons folder gets only the add-on API
 * permission, other code everything.
 */
public class CJPolicyTest {
    /**
     * Captured when the test object is made, before init installs the product policy, so restore
     * can put the JVM-wide policy back for later tests.
     */
    private final Policy previous = Policy.getPolicy();

    @After
    public void restore() {
        Policy.setPolicy(previous);
    }

    private static CodeSource source(File file) throws Exception {
        // No certificates, so the policy can only decide by the code's location.
        return new CodeSource(file.toURI().toURL(), (Certificate[]) null);
    }

    @Test
    public void addOnCodeGetsOnlyTheAddOnApi() throws Exception {
        File addons = new File("/opt/product/addons");
        // init replaces the JVM-wide policy, so the policy is read only after it.
        SecuritySupport.getInstance().init(addons, null);
        Policy policy = Policy.getPolicy();
        assertTrue(policy instanceof CJPolicy);

        PermissionCollection addOn = policy.getPermissions(source(new File(addons, "demo.addon")));
        assertTrue(addOn.implies(AddOnAPIPermission.ALARM_MANAGER));
        assertFalse(addOn.implies(new FilePermission("/etc/passwd", "read")));

        // a jar one folder deeper is not add-on code
        PermissionCollection nested = policy.getPermissions(source(new File(addons, "demo/lib/a.jar")));
        assertTrue(nested.implies(new AllPermission()));

        // A location outside the add-ons folder altogether.
        PermissionCollection core = policy.getPermissions(new CodeSource(new URL("file:/opt/product/lib/core.jar"), (Certificate[]) null));
        assertTrue(core.implies(new AllPermission()));
    }
}
