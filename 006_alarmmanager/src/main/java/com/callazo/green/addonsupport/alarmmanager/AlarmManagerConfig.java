package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemConnectionImpl;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The beans of the alarm add-on API: a fresh filter factory per request, and over the event
 * database an alarm manager per connection and a category per reference name.
 */
@Configuration
public class AlarmManagerConfig {
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    AlarmFilterFactory alarmFilterFactory() {
        return new AlarmFilterFactoryImpl();
    }

    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    AlarmManager alarmManager(SystemConnection connection) {
        // The cast requires the connection bean to be a SystemConnectionImpl; any other
        // implementation fails here with a ClassCastException.
        return new AlarmManagerImpl((SystemConnectionImpl) connection);
    }

    /**
     * Prototype scope: each request for the bean builds a new category from the reference name
     * passed in.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    AlarmCategory alarmCategory(String referenceName) {
        return new AlarmCategoryImpl(referenceName);
    }
}
