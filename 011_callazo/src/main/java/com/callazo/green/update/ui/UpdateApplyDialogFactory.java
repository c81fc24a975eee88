/*
 * Creates the update-apply dialog as an application-context bean, passing through the parent
 * window, the language and the apply callback.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.awt.Window;

import org.jetbrains.annotations.NotNull;

public class UpdateApplyDialogFactory {
  private UpdateApplyDialogFactory() {
    // hidden constructor
  }

  @NotNull
  public static UpdateApplyDialog createDialog(@NotNull Window parent,
                                               @NotNull LanguageInfo languageInfo,
                                               @NotNull UpdateApplyDialog.UpdateInteraction interaction) {
    // Unlike UpdateAboutTabFactory, no package is passed; the lookup uses only the bean type, the
    // name updateApplyDialog and the three arguments.
    return ApplicationContextFactory.getBean(UpdateApplyDialog.class,
                                             "updateApplyDialog",
                                              parent, languageInfo, interaction);
  }
}
