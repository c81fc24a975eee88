package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration for the extensionsupport package: the one system extension, and a new
 * built-in or add-on for each request.
 */
@Configuration
public class ExtensionConfig {
    /**
     * Singleton by default: one system extension per context.
     */
    @Bean
    public Extension system() {
        return new SystemExtensionImpl();
    }

    /**
     * Prototype scope: each lookup builds a new built-in from the arguments passed to that lookup.
     */
    @Bean
    @Scope("prototype")
    public Extension builtIn(String name, File file) {
        return new BuiltInExtensionImpl(name, file);
    }

    /**
     * Also prototype: each lookup builds a new add-on.
     */
    @Bean
    @Scope("prototype")
    public Extension addOn(String name, File file, boolean legacyAddon) {
        return new AddOnExtensionImpl(name, file, legacyAddon);
    }
}
