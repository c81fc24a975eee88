package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.LocationSorter;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The sorter and acceptor beans that {@link LocationSort} and {@link Acceptors} look up by name.
 */
@Configuration
public class AccessUtilConfig {
    /**
     * The three sorter beans have the default singleton scope, so each name gives one shared
     * sorter per context.
     */
    private final ILocationSorterFactory sorters = new ILocationSorterFactoryImpl();
    private final IOptimizedAcceptorFactory acceptors = new IOptimizedAcceptorFactoryImpl();

    @Bean
    public LocationSorter naturalSorter() {
        return sorters.createNaturalSorter();
    }

    @Bean
    public LocationSorter presentationSorter() {
        return sorters.createPresentationSorter();
    }

    @Bean
    public LocationSorter displayNameSorter() {
        return sorters.createDisplayNameSorter();
    }

    /**
     * Prototype scope: every lookup gets a new acceptor built from the aspect class and reference
     * names passed with it.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public <T extends Aspect> AspectAcceptor<T> optimizedNamedAspectAcceptor(Class<T> aspectClass, String[] refNames) {
        return acceptors.create(aspectClass, refNames);
    }
}
