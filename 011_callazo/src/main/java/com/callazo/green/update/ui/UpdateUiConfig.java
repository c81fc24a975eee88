package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.update.UpdateManager;

import java.awt.Window;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration for the update.ui package: a new about-dialog tab and a new apply dialog
 * for each request, as UpdateAboutTabFactory and UpdateApplyDialogFactory ask for them by name.
 */
@Configuration
public class UpdateUiConfig {
    @Bean
    @Scope("prototype")
    public CJAboutDialog.Tab cjAboutDialogTab(UpdateManager updateManager) {
        return new UpdateAboutTab(updateManager);
    }

    @Bean
    @Scope("prototype")
    public UpdateApplyDialog updateApplyDialog(Window parent, LanguageInfo languageInfo, UpdateApplyDialog.UpdateInteraction interaction) {
        return new UpdateApplyDialogImpl(parent, languageInfo, interaction);
    }
}
