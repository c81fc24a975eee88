package com.callazo.green.update.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Window;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration for the update.ui package: a new apply dialog for each request, as
 * UpdateApplyDialogFactory asks for it by name.
 */
@Configuration
public class UpdateUiConfig {
    /**
     * Prototype scope gives each request its own dialog; nothing here is shared between dialogs.
     */
    @Bean
    @Scope("prototype")
    public UpdateApplyDialog updateApplyDialog(Window parent, LanguageInfo languageInfo, UpdateApplyDialog.UpdateInteraction interaction) {
        return new UpdateApplyDialogImpl(parent, languageInfo, interaction);
    }
}
