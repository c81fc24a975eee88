package com.callazo.green.security.authentication.impl;

import com.callazo.green.security.authentication.ProfileFactoryImpl;
import com.callazo.green.security.authentication.Profiles;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the authentication package.
 */
@Configuration
public class ProfileConfig {
    /**
     * The bean name comes from the method name; Profiles looks it up as "profileFactory", so
     * renaming the method breaks that lookup.
     */
    @Bean
    public Profiles.ProfileFactory profileFactory() {
        return new ProfileFactoryImpl();
    }
}
