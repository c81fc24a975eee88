package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.TipOfTheDay;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Dialog which uses TipOfTheDay to present properly formatted tips to a user.
 *
 * See {@link TipOfTheDay} for an example of the format of the XML description file.
 *
 * See {@link HTMLTipInfoInteraction} for more information on the HTML tips.
 *
 *
 * @see TipOfTheDay
 * @see HTMLTipOfTheDayPanel
 * @see PreferencesAssistant
 */
public class HTMLTipOfTheDayDialog
{
    /**
     * Key under which PreferencesAssistant stores and restores the dialog's window settings.
     */
    private static final String PREFS_ID = "tip-of-the-day-dialog";

    private TipOfTheDay tipOfTheDay;
    private JDialog dialog;
    private HTMLTipOfTheDayPanel htmlTipOfTheDayPanel;

    private LanguageInfo languageInfo;

    /**
     * Constructor
     *
     * @param tipOfTheDay  provides tips to be displayed by the dialog.
     */
    public HTMLTipOfTheDayDialog(TipOfTheDay tipOfTheDay)
    {
        this.tipOfTheDay = tipOfTheDay;
    }

    /**
     * Show the TipOfTheDay to the user.
     *
     * @param parent
     * @param languageInfo  Current language to be used when displaying this tip
     * @param forceShow     Should the tip be displayed even though the user disabled
     *                      showing tips at startup.
     */
    public void show(JFrame parent, LanguageInfo languageInfo, boolean forceShow)
    {
        // Forcing reloads the tips even if showing at startup was turned off; otherwise a disabled
        // setting skips the dialog entirely.
        if (forceShow)
            tipOfTheDay.forceLoad();
        else  // only display is user wants to see a tip
            if (!tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup())
                return;

        this.languageInfo = languageInfo;

        // setup the gui
        dialog = new JDialog(parent, false);
        // The panel's close callback routes through closeDialog so button, Escape and close box
        // all save settings the same way.
        htmlTipOfTheDayPanel = new HTMLTipOfTheDayPanel(tipOfTheDay,
            new HTMLTipOfTheDayPanel.Interaction()
            {
                public void close()
                {
                    closeDialog();
                }
            }, languageInfo);

        setupUI(languageInfo);

        // display the first tip
        htmlTipOfTheDayPanel.nextTip();
        dialog.setVisible(true);
    }

    /**
     * Setup UI stuff locally
     *
     */
    private void setupUI(LanguageInfo languageInfo)
    {
        // Default size, overwritten by any saved size restored next.
        dialog.setSize(500, 400);

        // Restore runs after the default size is set so a saved size wins, then the dialog is
        // centered on its parent.
        PreferencesAssistant.restoreSettings(dialog, PREFS_ID, getClass());

        // Center the dialog
        dialog.setLocationRelativeTo(dialog.getParent());

        // set the title for the window
        dialog.setTitle(languageInfo.getText("tip-of-the-day-title"));

        // add the tip panel
        JPanel htmlPanel = htmlTipOfTheDayPanel.getMainPanel();
        htmlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(htmlPanel);

        // set the default button and listen for the escape key for closing the dialog
        dialog.getRootPane().setDefaultButton(htmlTipOfTheDayPanel.getCloseButton());
        // Escape closes the dialog whenever focus is anywhere in the window.
        dialog.getRootPane().registerKeyboardAction(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent actionEvent)
                {
                    closeDialog();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // close the dialog when it is closed with the system menu or close box
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeDialog();
            }
        });
    }

    /**
     * Responsible for closing the dialog and saving its contents
     *
     */
    private void closeDialog()
    {
        // Settings are saved before dispose, while the dialog still has its final size and
        // position.
        PreferencesAssistant.saveSettings(dialog, PREFS_ID, getClass());

        // set the enabled mode for the tip of the day...
        tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(htmlTipOfTheDayPanel.getShowTipsCheckBox().isSelected());

        // finally close the panel
        htmlTipOfTheDayPanel.close();

        dialog.dispose();
    }
}
