/*
 * Action that opens the default help address in the shared HTML viewer, with the main frame passed
 * to the viewer.
 */
package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.HelpLink;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.virtualbacview.userinterface.BacviewFrame;
import com.callazo.green.virtualbacview.userinterface.HelpLinks;

import java.awt.event.ActionEvent;

public class HelpAction extends InternationalizedAbstractAction  {

    /**
     * Resource path handed to the base constructor along with the title key; unlike the other
     * actions here, no mnemonic key is given.
     */
    private final static String HELP_IMAGE_PATH = "com/callazo/green/virtualbacview/help.gif";
    private BacviewFrame bacviewFrame;
    private LanguageInfo languageInfo;
    private HTMLViewer htmlViewer;

    public static HelpLink HELP_LINK_1 = new HelpLink("view_properties_graphic");

    public HelpAction(BacviewFrame iParentContainer, HTMLViewer iHTMLViewer, LanguageInfo iLanguageInfo) {
        super(iLanguageInfo, "virtualbacview.menu.title.help", HELP_IMAGE_PATH, null, null, null);

        bacviewFrame = iParentContainer;
        htmlViewer = iHTMLViewer;
        languageInfo = iLanguageInfo;
    }

    public void actionPerformed(ActionEvent event) {
        // Opens HelpLinks.HELP_LINK_DEFAULT, converted with toString, and passes the frame along
        // to the viewer.
        htmlViewer.displayHelpFileAtAddress(HelpLinks.HELP_LINK_DEFAULT.toString(), bacviewFrame);
    }

}
