/*
 * Menu action that passes each trigger straight to the ExitGrunt given at construction, with its
 * title and mnemonic taken from the exit language keys.
 */
package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.virtualbacview.foundation.grunts.ExitGrunt;

import java.awt.event.ActionEvent;

public class ExitAction extends InternationalizedAbstractAction {

    /**
     * The grunt must not be null, because actionPerformed calls it without a check.
     */
    public ExitAction(ExitGrunt iExitGrunt, LanguageInfo iLanguageInfo) {
        super(iLanguageInfo, "virtualbacview.menu.title.exit", null, "virtualbacview.menu.mnemonic.exit", null, null);

        // Remember the input parameters
        //
        exitGrunt = iExitGrunt;
    }

    private ExitGrunt exitGrunt;

    public void actionPerformed(ActionEvent iActionEvent) {
        // Exit the application
        //
        exitGrunt.exit();
    }
}
