package com.callazo.green.security.license.impl;

import com.callazo.green.security.license.LicenseProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the licence package.
 */
@Configuration
public class LicenseConfig {
    /**
     * The method name is the bean name, which LicenseProcessor.getInstance looks up as
     * "licenseProcessor".
     */
    @Bean
    public LicenseProcessor licenseProcessor() {
        return new LicenseProcessorImpl();
    }
}
