/*
 * Lays out a wizard control panel: a center panel for the current step's UI, and a bottom strip
 * with help on the left and previous, next and cancel on the right. The navigation buttons call
 * the StepManager's goPrevious, goNext and goCancel, and help opens the stored help URL in the
 * HTMLViewer. changeUI swaps in a step's panel and updates help from its id. It then disables
 * next, previous and cancel so the step has to enable them again. Language changes are forwarded
 * to each of the four buttons.
 */
package com.callazo.green.common.wizard.swing;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.common.wizard.WizardStep;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This is the control panel for the Wizard. The step UI is displayed in the
 * middle of this panel, with the help and navigation buttons below it.
 * */

public class MainWizardPanel extends JPanel implements InternationalizationObserver, WizardStep
{
  // panel splitting
  BorderLayout dialogLayout = new BorderLayout();
  /**
   * Static, so every MainWizardPanel and getMainPanel share this one panel. Adding it to a new
   * instance in setupPanel takes it out of any earlier one, since a Swing component has only one
   * parent.
   */
  static JPanel mainPanel = new JPanel();
  /**
   * This BoxLayout is bound to the static mainPanel when the class loads and stacks the step UI
   * vertically.
   */
  static BoxLayout mainLayout = new BoxLayout(MainWizardPanel.mainPanel, BoxLayout.Y_AXIS);

  // button handling
  private JPanel bottomContainerPanel = new JPanel();
  private BorderLayout bottomContainerLayout = new BorderLayout();
  private InternationalizedButton cancelButton;
  private InternationalizedButton nextButton;
  private InternationalizedButton previousButton;
  private InternationalizedButton helpButton;

  // drivers
  private Frame parent;
  private HTMLViewer htmlViewer;
  private String helpURL;
  StepManager stepManager = null;
  private InternationalizationLord internationalizationLord;


  /**
   * Exceptions from setupPanel are printed and swallowed, so a failed build still returns a panel,
   * possibly with some button fields left null.
   */
  public MainWizardPanel(StepManager stepManager, InternationalizationLord internationalizationLord, Frame parent, HTMLViewer htmlViewer, String helpURL)
  {
    try
    {
      this.stepManager = stepManager;
      this.internationalizationLord = internationalizationLord;
      this.parent = parent;
      this.htmlViewer = htmlViewer;
      this.helpURL = helpURL;
      // Runs after the fields are assigned, because the buttons it builds read the language
      // manager and their actions read the step manager, viewer and help URL.
      setupPanel();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }//MainWizardPanel

  //
  // Private Methods
  //


  private void setupPanel() throws Exception
  {
    this.setLayout(dialogLayout);

    /* set panel properties */
    mainPanel.setLayout(mainLayout);
    mainPanel.setBorder(BorderFactory.createEtchedBorder());
    this.add(mainPanel, BorderLayout.CENTER);

    bottomContainerPanel.setLayout(bottomContainerLayout);
    bottomContainerPanel.add(this.getHelpButtonPanel(), BorderLayout.WEST);
    bottomContainerPanel.add(this.getFlowButtonPanel(), BorderLayout.EAST);
    this.add(bottomContainerPanel, BorderLayout.SOUTH);
  }

  private JPanel getHelpButtonPanel()
  {
    JPanel panel = new JPanel();

    this.helpButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "help")
            {
              public void actionPerformed(ActionEvent e)
              {
                // Reads helpURL at click time, so it opens whatever setupHelp last stored,
                // including the empty string when the step has no help id.
                htmlViewer.displayPageWithAbsoluteAddress(helpURL, parent);
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    helpButton.setAlignmentX(0f);
    helpButton.setPreferredSize(new Dimension(95, 27));
    panel.add(helpButton);
    return panel;
  }

  private JPanel getFlowButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout());

    this.previousButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "previous")
            {
              public void actionPerformed(ActionEvent e)
              {
                stepManager.goPrevious();
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    previousButton.setPreferredSize(new Dimension(95, 27));
    panel.add(previousButton);

    this.nextButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "next")
            {
              public void actionPerformed(ActionEvent e)
              {
                stepManager.goNext();
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    nextButton.setPreferredSize(new Dimension(95, 27));
    panel.add(nextButton);

    this.cancelButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "Cancel")
            {
              public void actionPerformed(ActionEvent e)
              {
                stepManager.goCancel();
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    cancelButton.setPreferredSize(new Dimension(95, 27));
    panel.add(cancelButton);

    return panel;
  }//getFlowButtonPanel

  public JButton getNextButton()
  {
    return nextButton;
  }

  public static JPanel getMainPanel()
  {
    return mainPanel;
  }

  public void changeUI(Object stepUI, String helpID)
  {
    setupHelp(helpID);
    mainPanel.removeAll();
    // The step UI must be a JPanel; any other object fails this cast with ClassCastException.
    mainPanel.add((JPanel) stepUI);
    mainPanel.updateUI();

    // disable the buttons so the step has to enable them
    enableNextButton(false);
    // Help is left alone here, because setupHelp above has already enabled or disabled it from the
    // help id.
    enablePreviousButton(false);
    enableCancelButton(false);

  }//changeUI

  public String getNextButtonText()
  {
    return getNextButton().getText();
  }

  ////
  //// Implementation of WizardStep
  ////

  public void enableHelpButton(boolean enable)
  {
    helpButton.setEnabled(enable);
  }


  public void showHelpButton(boolean show)
  {
    helpButton.setVisible(show);
  }//showHelpButton

  public void enableNextButton(boolean enable)
  {
    nextButton.setEnabled(enable);
  }

  public void enablePreviousButton(boolean enable)
  {
    previousButton.setEnabled(enable);
  }


  public void showPreviousButton(boolean show)
  {
    previousButton.setVisible(show);
  }//showPreviousButton

  public void enableCancelButton(boolean enable)
  {
    cancelButton.setEnabled(enable);
  }

  public void setNextButtonText(String buttonText, int buttonMnemonic)
  {
    nextButton.setText(buttonText);
    nextButton.setMnemonic(buttonMnemonic);
  }


  public void setNextButtonText(String buttonText)
  {
    nextButton.setText(buttonText);
  }//setNextButtonText

  /**
   * A null or empty help id disables the help button and clears the URL. Otherwise the id itself
   * is stored and later passed to the viewer as an absolute address.
   */
  public void setupHelp(String helpID)
  {
    if (helpID != null && helpID.length() != 0)
    {
      enableHelpButton(true);
      helpURL = helpID;
    }
    else
    {
      this.enableHelpButton(false);
      helpURL = "";
    }
  }

     /**
      * This method is called when the language changes. The components
      * of this class can react accordingly.
      *
      * @param languageInfo
      *        The new language that all components should respond to.
      */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // All four buttons must already have been created by setupPanel, or these calls hit null
        // fields.
        cancelButton.languageInfoChanged(languageInfo);
        nextButton.languageInfoChanged(languageInfo);
        previousButton.languageInfoChanged(languageInfo);
        helpButton.languageInfoChanged(languageInfo);
    }//languageInfoChanged


}//MainWizardPanel
