package com.callazo.green.addonsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;

import org.jetbrains.annotations.NotNull;

/**
 * The feature packages read from the server's licence features.
 */
class ILicensedFeaturesImpl implements ILicensedFeatures {

    public boolean hasFeature(@NotNull LicensedFeatures.FeaturePackage fp) {
        // Each package maps to one licence feature. A package without a case here counts as not
        // licensed.
        switch (fp) {
            case Enterprise:
                return Feature.Soap.isSupported();
            case AdvancedSecurity:
                return Feature.SecurityDomains.isSupported();
            case AdvancedReporting:
                return Feature.AdvReporting.isSupported();
            case AdvancedAlarming:
                return Feature.ScheduledActions.isSupported();
            default:
                return false;
        }
    }

    public String getServerTypeCode() {
        return CJProduct.getLicenseClassification();
    }
}
