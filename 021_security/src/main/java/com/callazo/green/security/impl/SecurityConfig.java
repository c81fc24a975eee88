package com.callazo.green.security.impl;

import com.callazo.green.security.SecuritySupport;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the security package: one SecuritySupportImpl for the process.
 */
@Configuration
public class SecurityConfig {
    /**
     * The method name gives the bean name, which must stay "securitySupport" for
     * SecuritySupport.getInstance.
     */
    @Bean
    public SecuritySupport securitySupport() {
        return new SecuritySupportImpl();
    }
}
