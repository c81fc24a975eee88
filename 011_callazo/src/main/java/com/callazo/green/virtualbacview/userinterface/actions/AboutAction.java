/*
 * Menu action that opens a new AboutDialog over the window containing the stored component each
 * time it fires.
 */
package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DialogUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.virtualbacview.userinterface.AboutDialog;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class AboutAction extends InternationalizedAbstractAction {

Component parentContainer = null;

public AboutAction(Component iParentContainer, LanguageInfo iLanguageInfo) {
    // Only the title and mnemonic keys are given; the other base-class arguments are null.
    super(iLanguageInfo, "virtualbacview.menu.title.about", null, "virtualbacview.menu.mnemonic.about", null, null);

    parentContainer = iParentContainer;
}

public void actionPerformed(ActionEvent e) {
    // The owner window is looked up on every trigger, starting from the component passed at
    // construction.
    Window parentFrame = DialogUtility.getWindowAncestor(parentContainer);
    AboutDialog about = new AboutDialog(parentFrame);
    about.showDialog();
}

}
