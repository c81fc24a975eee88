package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.update.UpdateManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration for the update.ui package: a new about-dialog tab for each request, as
 * UpdateAboutTabFactory asks for it by name.
 */
@Configuration
public class UpdateAboutTabConfig {
    /**
     * Prototype scope builds a new tab for each lookup; Spring supplies updateManager as a method
     * argument.
     */
    @Bean
    @Scope("prototype")
    public CJAboutDialog.Tab cjAboutDialogTab(UpdateManager updateManager) {
        return new UpdateAboutTab(updateManager);
    }
}
