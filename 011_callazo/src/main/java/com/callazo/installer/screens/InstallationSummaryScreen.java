/*
 * Wizard screen shown just before installation that displays the chosen installation directory
 * and, except on Linux, the program group. The component is built once with empty read-only text
 * areas. activated fills them from the installer context each time the screen is shown, so changes
 * made on earlier screens are picked up. Pressing Enter anywhere in the window presses Next
 * through the wizard context.
 */
package com.callazo.installer.screens;

import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerOrUninstallerScreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class InstallationSummaryScreen extends AbstractInstallerOrUninstallerScreen
{

    private JPanel summaryPanel;
    private JTextArea installLocationLabel;
    private JTextArea programGroupLabel;

    @Override
    public JComponent createComponent() {
        // The local variable hides the field of the same name; both refer to the same panel
        // because setupUI assigns the field before returning it.
        final JPanel summaryPanel = setupUI();
        // WHEN_IN_FOCUSED_WINDOW makes Enter work whichever child has focus, as long as the window
        // itself is focused.
        summaryPanel.registerKeyboardAction(new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
            goNext();
          }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return summaryPanel;
    }

    private void goNext() {
      InstallerContext context = getInstallerContext();
      // Without an installer or wizard context, Enter does nothing.
      if (context != null && context.getWizardContext() != null) {
        context.getWizardContext().pressNextButton();
      }
    }

    @Override
    public String getTitle()
    {
        return "Installation Summary";
    }

    @Override
    public String getSubTitle()
    {
        return "Choose 'Next' to accept and begin installation...";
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
    public boolean isNextVisible()
    {
        return true;
    }

    @Override
    public boolean isPreviousVisible()
    {
          return true;
    }

    @Override
    public boolean isCancelVisible()
    {
          return true;
    }

    @Override
    public void activated() {
        super.activated();

        // Read again on every activation because the user can go back and choose another
        // directory.
        String installationDirectory = getInstallerContext().getInstallationDirectory().toString();
        installLocationLabel.setText(installationDirectory);

        // A null program group variable is taken to mean that no program group was chosen.
        Object programGroupValue = getInstallerContext().getVariable("sys.programGroupDir");
        if (programGroupValue == null) {
            programGroupLabel.setText("The option to create a 'Program Group' was not selected.");
        } else {
            String sub = programGroupValue.toString();
            // Only the last path segment is shown: Programs\MyApp on Windows shows MyApp. With no
            // separator, lastIndexOf gives -1, the start index becomes 0, and the whole string is
            // kept.
            programGroupLabel.setText(sub.substring(sub.lastIndexOf(File.separatorChar)+1));
        }
    }

    @Override
    public boolean handleUnattended() {
        return true;
    }

    private JPanel setupUI ()
    {
        summaryPanel = new JPanel();
        summaryPanel.setLayout( new BorderLayout());

        summaryPanel.add( Utility.getBannerImage( getContext()), BorderLayout.BEFORE_LINE_BEGINS);
        summaryPanel.add( createSummaryContentPanel(), BorderLayout.CENTER);

        return summaryPanel;
    }

    /**
     * Text areas stand in for labels so long paths wrap at word boundaries; the Label colors and
     * font from UIManager, with no border, no opacity and no editing, make them look like labels.
     */
    private static void makeTextAreaLikeLabel(JTextArea textArea) {
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        textArea.setBorder(null);
        textArea.setEditable(false);
        textArea.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
        textArea.setBackground(UIManager.getDefaults().getColor("Label.background"));
        textArea.setFont(UIManager.getDefaults().getFont("Label.font"));
    }

    private JPanel createSummaryContentPanel()
    {
        // Both areas are created on every platform, so activated can set their text even on Linux,
        // where the program group rows are never added.
        installLocationLabel = new JTextArea();
        programGroupLabel = new JTextArea();
        makeTextAreaLikeLabel(installLocationLabel);
        makeTextAreaLikeLabel(programGroupLabel);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        // Headers use the panel's own font in bold at the same size.
        final Font labelHeaderFont = new Font(panel.getFont().getName(), Font.BOLD, panel.getFont().getSize());

        if (!Util.isLinux()) {
            JLabel programGroupLabelHeader = new JLabel("Program Group:");
            programGroupLabelHeader.setFont(labelHeaderFont);
            addLeftJustifiedComponent(programGroupLabelHeader, panel);
            panel.add( Box.createVerticalStrut(5));
            addLeftJustifiedComponent(programGroupLabel, panel);
            panel.add( Box.createVerticalStrut(20));

        }

        JLabel locationLabelHeader = new JLabel("Location:");
        locationLabelHeader.setFont(labelHeaderFont);
        addLeftJustifiedComponent(locationLabelHeader, panel);
        panel.add( Box.createVerticalStrut(5));
        addLeftJustifiedComponent(installLocationLabel, panel);
        panel.add( Box.createVerticalStrut(20));

        // Placing the box in the NORTH of a BorderLayout keeps the rows at their preferred height
        // at the top instead of stretching them down the screen.
        final JPanel outterPanel = new JPanel(new BorderLayout());
        outterPanel.add(panel, BorderLayout.NORTH);
        return outterPanel;
    }

    /**
     * Wraps the component in a horizontal box with trailing glue; the glue takes the extra width,
     * so the component stays at the left edge.
     */
    private void addLeftJustifiedComponent( Component component, JPanel parent)
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS));
        panel.add( component);
        panel.add( Box.createHorizontalGlue());
        parent.add( panel);
    }
}
