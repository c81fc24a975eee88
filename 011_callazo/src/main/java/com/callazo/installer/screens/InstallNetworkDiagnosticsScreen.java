/*
 * Wizard screen that asks whether to install the network diagnostics tools and passes the answer
 * to InstallNetworkDiagnosticsAction. isHidden decides whether the screen shows at all, and when
 * it does it first stores false as the choice; next then overwrites that with the Yes button's
 * state. The layout puts the banner image on the leading side, with a description and a Yes/No
 * radio pair beside it and Yes selected by default.
 */
package com.callazo.installer.screens;

import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.callazo.installer.actions.InstallNetworkDiagnosticsAction;
import com.install4j.api.screens.AbstractInstallerOrUninstallerScreen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class InstallNetworkDiagnosticsScreen extends AbstractInstallerOrUninstallerScreen
{
    private JPanel winPCapPanel;
    private String productName;
    private JRadioButton yesRadioButton, noRadioButton;


    @Override
    public JComponent createComponent()
    {
        return setupUI();
    }

    @Override
    public String getTitle()
    {
        return "Network Diagnostic Utility";
    }

    @Override
    public String getSubTitle()
    {
        return  "Select the option to install the network diagnostics utility.";
    }

    @Override
    public boolean isFillVertical()
    {
        return true;
    }

    @Override
    public boolean isFillHorizontal()
    {
        return true;
    }

    @Override
    public boolean next()
    {
        // Only the Yes state is stored; because the two buttons share a ButtonGroup, not Yes means
        // No.
        InstallNetworkDiagnosticsAction.setShouldInstall(getInstallerContext(), yesRadioButton.isSelected());

        return true;
    }

    @Override
    public boolean isHidden() {
        if (Mode.isDeveloperMode()) return true;  //Don't install network diagnostics in developer mode

        // Storing false before the screen is shown means the recorded choice stays false unless
        // next runs, even though Yes is preselected in the UI.
        if (InstallNetworkDiagnosticsAction.shouldPresentOptionToInstallNetworkDiagnosticsInstaller(getInstallerContext())) {
            InstallNetworkDiagnosticsAction.setShouldInstall(getInstallerContext(), false);
            return false;
        }

        return true;
    }

    @Override
    public boolean handleUnattended() {
        // Returns true without touching the stored choice.
        return true;
    }

    private JPanel setupUI ()
    {
        winPCapPanel = new JPanel();
        winPCapPanel.setLayout( new BorderLayout());

        // productName must be read before the selection panel is built, because
        // createDescriptionPanel puts it into the text; winPCapPanel must also exist already,
        // since the description copies its font and background.
        productName = getContext().getCompilerVariable("application.fullName");

        winPCapPanel.add( Utility.getBannerImage( getContext()), BorderLayout.BEFORE_LINE_BEGINS );
        winPCapPanel.add( createWinPSelectionPanel() );

        return winPCapPanel;
    }

    private JPanel createWinPSelectionPanel()
    {
        initializeButtons();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(2,10,2,2));

        panel.add(createDescriptionPanel());
        panel.add(Utility.leftJustifyComponent(yesRadioButton));
        panel.add(Utility.leftJustifyComponent(noRadioButton));
        // An empty panel at the bottom of the vertical box takes up the leftover height, keeping
        // the rows packed at the top.
        panel.add( new JPanel());

        return panel;
    }

    private JPanel createDescriptionPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout());
        panel.setBorder( BorderFactory.createEmptyBorder(0,10,0,0));

        // A text area is used rather than a label so the embedded line breaks are kept; its
        // border, font and background match the outer panel so it reads like plain text.
        JTextArea description = new JTextArea();
        description.setBorder( BorderFactory.createEmptyBorder());
        description.setFont( winPCapPanel.getFont());
        description.setBackground( winPCapPanel.getBackground());
        description.setText(new StringBuilder()
                .append( productName).append( " can capture and remotely display network \n")
                .append( "communications for diagnostic purposes. This requires the \n")
                .append( "tools Windump and WinPcap. If they are not already \n")
                .append( "installed, do you want to install them now? \n\n")
                .append( "NOTE: You can install both utilities later from your installation DVD.")
                .toString());
        panel.add( description);

        return panel;
    }

    private void initializeButtons()
    {
        // Yes starts selected on screen, but the stored choice is still false until next runs.
        yesRadioButton = new JRadioButton( "Yes", true)
        {
            protected void fireActionPerformed( ActionEvent e)
            {
                super.fireActionPerformed( e);
            }
        };
        noRadioButton = new JRadioButton( "No")
        {
            protected void fireActionPerformed( ActionEvent e)
            {
                super.fireActionPerformed( e);
            }
        };
        yesRadioButton.setMnemonic( 'y');
        noRadioButton.setMnemonic( 'n');
        // The group makes the two buttons mutually exclusive, so exactly one stays selected.
        ButtonGroup group = new ButtonGroup();
        group.add( yesRadioButton);
        group.add( noRadioButton);
    }
}
