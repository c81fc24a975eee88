package com.callazo.green.addonsupport.access.value;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The error helper and "errorMessage" beans that {@link InvalidValueException} looks up.
 */
@Configuration
public class AccessValueConfig {
    private final IErrorHelperFactory factory = new IErrorHelperFactoryImpl();

    /**
     * Prototype scope: each lookup gets a new helper with its own error list.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    IErrorHelper errorHelper() {
        return factory.newErrorHelper();
    }

    /**
     * Each lookup gets a new message built from the error text and flag passed with it.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ErrorMessage errorMessage(String error, boolean systemError) {
        return factory.newErrorMessage(error, systemError);
    }
}
