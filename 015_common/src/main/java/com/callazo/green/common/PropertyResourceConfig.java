/*
 * Registers four prototype-scoped factory methods for PropertyResource, so every request returns a
 * new PropertyResourceImpl built through the constructor of matching arity. The no-argument one
 * leaves its instance with no bundle loaded. The others load or reuse a cached bundle at
 * construction, using the locale, file name, loader and removal flag supplied when the bean is
 * requested.
 */
package com.callazo.green.common;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class PropertyResourceConfig {

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource() {
        return new PropertyResourceImpl();
    }

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource2(Locale currentLocale, String propertyFilename) {
        return new PropertyResourceImpl(currentLocale, propertyFilename);
    }

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource3(Locale currentLocale, String propertyFilename, PropertyClassLoader loader) {
        return new PropertyResourceImpl(currentLocale, propertyFilename, loader);
    }

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource4(Locale currentLocale, String propertyFilename, PropertyClassLoader loader, boolean removeIt) {
        return new PropertyResourceImpl(currentLocale, propertyFilename, loader, removeIt);
    }


}
