package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.TipOfTheDay;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Panel which uses TipOfTheDay to present properly formatted HTML tips to a user.  The tips are
 * displayed in a JEditorPane, with buttons to show the previous and next tip and a check box to
 * choose whether tips are shown at startup.
 *
 * See {@link TipOfTheDay} for an example of the format of the XML description file.
 *
 *
 * @see TipOfTheDay
 * @see HTMLTipOfTheDayDialog
 */
public class HTMLTipOfTheDayPanel
{
    /**
     * Communication interface with this dialog
     */
    public static interface Interaction
    {
        public void close();
    }

    private TipOfTheDay tipOfTheDay;
    private Interaction interaction;
    private JEditorPane editorPane;
    private JCheckBox showTipsCheckBox;
    private InternationalizedButton closeButton;
    private LanguageInfo languageInfo;

    private JPanel mainPanel;

    /**
     * The Interaction is called when the close button is pressed; the panel does not close its
     * container itself.
     */
    public HTMLTipOfTheDayPanel(TipOfTheDay tipOfTheDay, Interaction interaction, LanguageInfo languageInfo)
    {
        this.tipOfTheDay = tipOfTheDay;
        this.interaction = interaction;
        setupUI(languageInfo);
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public JCheckBox getShowTipsCheckBox()
    {
        return showTipsCheckBox;
    }

    public InternationalizedButton getCloseButton()
    {
        return closeButton;
    }

    /**
     * Setup UI stuff locally
     *
     */
    private void setupUI(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getTopPanel(languageInfo), BorderLayout.NORTH);
        mainPanel.add(getEditorPane(), BorderLayout.CENTER);
        mainPanel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);
    }

    private Component getTopPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        // make the font of this label six sizes bigger
        Font font = languageInfo.getFont();
        // For a 12 point language font the heading uses 18 point.
        float newSize = font.getSize() + 6;
        Font newFont = font.deriveFont(Font.PLAIN, newSize);

        // create the label
        JLabel label = new JLabel(languageInfo.getText("did-you-know"));
        label.setFont(newFont);
        label.setIcon(languageInfo.getImageIcon("lightbulb.png"));
        panel.add(label);

        return panel;
    }

    private Component getEditorPane()
    {
        // Empty text at first; tips are set through displayTip.
        editorPane = new JEditorPane("text/html; charset=ISO-8559-1", "");
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setBackground(Color.WHITE);
        editorPane.setOpaque(true);
        editorPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        editorPane.setEditable(false);

        JScrollPane scroll = new JScrollPane(editorPane);

        return scroll;
    }

    private Component getBottomPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        showTipsCheckBox = new JCheckBox(languageInfo.getText("show-tips-on-startup"));
        showTipsCheckBox.setFont(languageInfo.getFont());
         // set the showTipsCheckBox to be selected based on the 
        // setting stored in the tip of the day interation
        showTipsCheckBox.setSelected(tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup());

        InternationalizedButton previousTipButton = new InternationalizedButton(
            new InternationalizedAbstractAction(languageInfo, "previous-tip")
            {
                public void actionPerformed(ActionEvent e)
                {
                    HTMLTipOfTheDayPanel.this.previousTip();
                }
            }, languageInfo);

        InternationalizedButton nextTipButton = new InternationalizedButton(
            new InternationalizedAbstractAction(languageInfo, "next-tip")
            {
                public void actionPerformed(ActionEvent e)
                {
                    HTMLTipOfTheDayPanel.this.nextTip();
                }
            }, languageInfo);

        closeButton = new InternationalizedButton(
            new InternationalizedAbstractAction(languageInfo, "general-close")
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Close is delegated to the owner, which decides how to save and dispose.
                    HTMLTipOfTheDayPanel.this.interaction.close();
                }
            }, languageInfo);

        panel.add(showTipsCheckBox);
        panel.add(Box.createHorizontalGlue());
        panel.add(previousTipButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(nextTipButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(closeButton);

        return panel;
    }

    /**
     * Calling this method displays the next tip
     *
     */
    public void nextTip()
    {
        // TipOfTheDay decides which tip comes next; the panel only shows the one returned.
        displayTip(tipOfTheDay.next());
    }

    /**
     * Calling this method selects the previous tip
     *
     */
    public void previousTip()
    {
        displayTip(tipOfTheDay.previous());
    }

    /**
     * Calling this method saves whether tips are shown at startup
     *
     */
    public void close()
    {
        tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(showTipsCheckBox.isSelected());
    }

    private void displayTip(TipOfTheDay.TipInfo tip)
    {
        // The tip is expected to be HTML text; getTip returns Object, so this cast fails for any
        // other type.
        editorPane.setText((String) tip.getTip(languageInfo));

        // reset the scroller to the top
        editorPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

        editorPane.setCaretPosition(0);
    }
}
