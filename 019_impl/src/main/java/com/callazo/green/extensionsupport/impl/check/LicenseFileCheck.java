/*
 * Requirement check for an add-on license file that records the license id on the extension and
 * then looks for a matching .license file under the resources directory. A missing file is
 * accepted only when the requirement is optional. Otherwise the file is decoded through
 * LicenseProcessor for the ADDON_LICENSE authority, and its license.id property must equal the
 * expected id. Only then are the loaded properties stored on the extension, and read or security
 * failures are all reported as an invalid or corrupt license.
 */
package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;
import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class LicenseFileCheck implements Check {
    private static final String LICENSE_PATH = "licenses/addons";
    private static final String LICENSE_EXT = ".license";

    private final String licenseId;
    private final boolean optional;

    public LicenseFileCheck(String licenseId, boolean optional) {
        this.licenseId = licenseId;
        this.optional = optional;
    }

    public void performCheck(BaseExtensionImpl extension) throws Exception {
        // The id is set before any file test, so the extension carries it even when an optional
        // license is absent or the check fails.
        extension.setLicenseId(licenseId);

        final File licenseDir = new File(CJProductDirectories.getResourcesDir(), LICENSE_PATH);
        // For the id "abc" this resolves to <resources>/licenses/addons/abc.license.
        final File licenseFile = new File(licenseDir, licenseId + LICENSE_EXT);
        if(!licenseFile.exists())
            if(optional)
                return;
            else
                throw new Exception("Missing license file (" + licenseFile.getName() + ')');

        try {
            final Properties licenseProps = new Properties();
            licenseProps.load(LicenseProcessor.getInstance().decode(licenseFile, 1, 1, Authority.ADDON_LICENSE));

            final String propLicenseId = licenseProps.getProperty("license.id");
            // A decodable file whose license.id is absent or names a different id is rejected, so
            // properties are stored only on an exact match.
            if(propLicenseId == null || !propLicenseId.equals(licenseId))
                throw new Exception("Invalid license file (" + licenseFile.getName() + ')');

            extension.setLicenseProperties(licenseProps);
        } catch(IOException e) {
            throw new Exception("Invalid or corrupt license file (" + licenseFile.getName() + ')');
        } catch (GeneralSecurityException e) {
            throw new Exception("Invalid or corrupt license file (" + licenseFile.getName() + ')');
        }

    }
}
