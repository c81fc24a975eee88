package com.callazo.green.addonsupport;

import com.callazo.green.modulesupport.inject.CJInjector;

import org.jetbrains.annotations.NotNull;

/**
 * A class that identifies the licensing status of this server.  This status can change when the server is reactivated.
 */
public class LicensedFeatures {

    /**
     * Resolved eagerly when LicensedFeatures initializes, on the first static method call. Using
     * FeaturePackage alone does not trigger this, since the nested enum is its own class. If
     * injection fails, that first call throws ExceptionInInitializerError, and later calls throw
     * NoClassDefFoundError.
     */
    private static final ILicensedFeatures IMPL = (ILicensedFeatures) CJInjector.create(new String[]{"ILicensedFeaturesImpl"});

    /**
     * Private so the class stays a static-only facade.
     */
    private LicensedFeatures() {
    }

    /**
     * The set of licensed feature packages that affect API access.
     */
    public static enum FeaturePackage {
        /**
         * The Enterprise feature package.  Required for API access to work at all.
         */
        Enterprise,

        /**
         * The Advanced Security feature package.  Required for most of the authorization and security APIs to work.
         */
        AdvancedSecurity,

        /**
         * The Advanced Reporting feature package.  Required for portal access.
         */
        AdvancedReporting,

        /**
         * The Advanced Alarming feature package.  Required for alarm-related APIs to work.
         */
        AdvancedAlarming
    }

    /**
     * Check if this server is licensed for the specified feature package.
     *
     * @param fp the feature package to check
     * @return <code>true</code> if the server is licensed for the specified feature
     */
    public static boolean hasFeature(@NotNull FeaturePackage fp) {
        // Nothing is cached here. Each call asks IMPL, so a reactivation is seen whenever IMPL
        // reports it.
        return IMPL.hasFeature(fp);
    }

    /**
     * Get the server type code uniquely identifying this product. The server type is fixed for at least the life of this
     * server, but can change when the server is reactivated.
     *
     * @return the alphabetic server type code uniquely identifying this product.
     */
    public static String getServerTypeCode() {
        // Not cached: the code can change after reactivation, so callers should not hold on to it.
        return IMPL.getServerTypeCode();
    }
}
