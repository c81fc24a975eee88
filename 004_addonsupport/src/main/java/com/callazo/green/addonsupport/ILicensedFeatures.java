package com.callazo.green.addonsupport;

import org.jetbrains.annotations.NotNull;

/**
 * Package-private: LicensedFeatures obtains its implementation through CJInjector and forwards its
 * public calls here.
 */
interface ILicensedFeatures {
    /**
     * Check if this server is licensed for the specified feature package.
     *
     * @param fp the feature package to check
     * @return <code>true</code> if the server is licensed for the specified feature
     */
    boolean hasFeature(@NotNull LicensedFeatures.FeaturePackage fp);

    /**
     * Get the server type code uniquely identifying this product.
     * The server type is fixed for at least the life of this server,
     * but can change when the server is reactivated.
     *
     * @return the alphabetic server type code uniquely identifying this product.
     */
    String getServerTypeCode();
}
