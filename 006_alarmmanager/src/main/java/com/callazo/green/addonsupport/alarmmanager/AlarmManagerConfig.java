package com.callazo.green.addonsupport.alarmmanager;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The beans of the alarm add-on API that need no running server: a fresh filter factory per
 * request.
 */
@Configuration
public class AlarmManagerConfig {
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    AlarmFilterFactory alarmFilterFactory() {
        return new AlarmFilterFactoryImpl();
    }
}
