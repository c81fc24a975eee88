package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The "trendRange" bean that {@link TrendRangeFactory} looks up.
 */
@Configuration
public class AccessTrendConfig {
    private final ITrendRangeFactory factory = new ITrendRangeFactoryImpl();

    /**
     * Prototype scope: each lookup passes its own start and end dates and gets a new range built
     * from them.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public TrendRange trendRange(Date start, Date end) {
        return factory.byDateRange(start, end);
    }
}
