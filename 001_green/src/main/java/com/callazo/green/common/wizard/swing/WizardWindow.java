/*
 * Provides the wizard UI as a Swing window. createDialog or createFrame builds a modal dialog or a
 * frame and records it with its root pane. It routes Escape and the close box to the StepManager's
 * cancel, and lays out a step area above help, previous, next and cancel buttons. changeStep puts
 * a step's panel into the step area and sets up help from its help id, while the enable, show and
 * text setters act on the buttons directly. close tells the WizardInteraction whether the wizard
 * was canceled or completed, then hides and disposes the window. A create method has to run before
 * show, close or any button call, since they all use fields it fills in.
 */
package com.callazo.green.common.wizard.swing;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.wizard.Step;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.common.wizard.WizardUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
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
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * This class manages the wizard view window.
 */
public class WizardWindow implements WizardUI
{
  /**
   * Null until createDialog or createFrame runs; show and close rely on it.
   */
  private Window wizardWindow;
  private JRootPane wizardWindowRootPane;

  // data
  protected StepManager stepManager = null;

  // panels
  private JPanel mainPanel;
  private JPanel stepPanel;

  // buttons
  private InternationalizedButton cancelButton;
  private InternationalizedButton nextButton;
  private InternationalizedButton previousButton;
  private InternationalizedButton helpButton;

  // misc
  private HTMLViewer htmlViewer;
  /**
   * Receives exactly one notification per close call, chosen by its wasCanceled flag.
   */
  private WizardInteraction wizardInteraction;
  private String helpURL;
  private InternationalizationLord internationalizationLord;


  //
  // Public Methods
  //

  public WizardWindow(WizardInteraction wizardInteraction, StepManager stepManager, InternationalizationLord internationalizationLord, HTMLViewer htmlViewer, String helpURL)
  {
    this.wizardInteraction = wizardInteraction;
    this.helpURL = helpURL;
    this.htmlViewer = htmlViewer;
    this.internationalizationLord =internationalizationLord;
    this.stepManager = stepManager;

  }//WizardWindow


  public JDialog createDialog(JFrame parent)
  {
    // The dialog is modal, so show blocks the caller until the dialog is hidden, for example by
    // close.
    JDialog dlg = new JDialog(parent, true);
    wizardWindow = dlg;
    wizardWindowRootPane = dlg.getRootPane();
    // The window and root pane must be recorded before this, because both listeners are attached
    // to them.
    addListeners();

    // The close box does nothing by itself. windowClosing sends it through goCancel, which decides
    // whether the window actually closes.
    dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // Needs the window and root pane set, because it sets the default button on the root pane and
    // sizes and places the window.
    setupUI();
    dlg.getContentPane().add(mainPanel);

    return dlg;
  }

  public JFrame createFrame()
  {
    JFrame frame = new JFrame();
    wizardWindow = frame;
    wizardWindowRootPane = frame.getRootPane();
    addListeners();

    // Uses the same do-nothing constant as the dialog, so closing the frame also goes through
    // goCancel.
    frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setupUI();
    frame.getContentPane().add(mainPanel);

    return frame;
  }

    public void setHtmlViewer(HTMLViewer htmlViewer) {
        this.htmlViewer = htmlViewer;
    }

    private void addListeners()
  {
    // Escape anywhere in the focused window asks the StepManager to cancel, so it is allowed or
    // refused by the same rules as the cancel button.
    wizardWindowRootPane.registerKeyboardAction((
            new ActionListener()
            {
              public void actionPerformed(ActionEvent actionEvent)
              {
                stepManager.goCancel();
              }
            }),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    wizardWindow.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        stepManager.goCancel();
      }
    });
  }//addListeners


  public void show()
  {
    wizardWindow.setVisible(true);
  }

  public void close(boolean wasCanceled)
  {
    // The listener is notified before the window is hidden and disposed, so it runs while the
    // window still exists.
    if (wasCanceled)
        wizardInteraction.notificationOfWizardCanceled();
    else
        wizardInteraction.notificationOfWizardComplete();

      wizardWindow.setVisible(false);
    wizardWindow.dispose();
  }//close


  //
  // Private Methods
  //

  private void setupUI()
  {

    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    stepPanel = new JPanel(new BorderLayout());
    stepPanel.setBorder(BorderFactory.createEtchedBorder());
    mainPanel.add(stepPanel, BorderLayout.CENTER);

    JPanel bottomContainerPanel = new JPanel(new BorderLayout());
    bottomContainerPanel.add(this.getHelpButtonPanel(), BorderLayout.WEST);
    bottomContainerPanel.add(getFlowButtonPanel(), BorderLayout.EAST);

    mainPanel.add(bottomContainerPanel, BorderLayout.SOUTH);

    // Must come after getFlowButtonPanel, which creates nextButton; pressing Enter in the window
    // then triggers Next.
    wizardWindowRootPane.setDefaultButton(nextButton);
    wizardWindow.setSize(500,500);

    // For a frame the parent is null, which makes Swing center the window on the screen.
    wizardWindow.setLocationRelativeTo(wizardWindow.getParent());

  }//setupUI


  private JPanel getHelpButtonPanel()
  {
    JPanel panel = new JPanel();

    helpButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "help")
            {
              public void actionPerformed(ActionEvent e)
              {
                // htmlViewer may be null or set later through setHtmlViewer, so clicks are ignored
                // until one is present.
                if(null != htmlViewer)
                    htmlViewer.displayPageWithAbsoluteAddress(helpURL, wizardWindow);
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

    previousButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "previous")
            {
              public void actionPerformed(ActionEvent e)
              {
                stepManager.goPrevious();
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    previousButton.setPreferredSize(new Dimension(95, 27));
    panel.add(previousButton);

    nextButton = new InternationalizedButton(
            new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "next")
        {
              public void actionPerformed(ActionEvent e)
              {
                stepManager.goNext();
              }
            }, internationalizationLord.getCurrentApplicationLanguageInfo());

    nextButton.setPreferredSize(new Dimension(95, 27));
    panel.add(nextButton);

    cancelButton = new InternationalizedButton(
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

  ////
  //// Implementation of WizardUI
  ////


  public void changeStep(Step step)
  {
    String helpID = step.getHelpID();
    setupHelp(helpID);
    stepPanel.removeAll();

    // getUI must return a JPanel; any other object fails this cast.
    stepPanel.add((JPanel)step.getUI());

    stepPanel.updateUI();
  }//changeStep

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

  public void setCancelButtonText(String text)
  {
    cancelButton.setText(text);
  }

  /**
   * Not part of WizardUI, so only callers holding a WizardWindow can set the cancel mnemonic.
   */
  public void setCancelButtonText(String text, int mnemonic)
  {
    cancelButton.setText(text);
    cancelButton.setMnemonic(mnemonic);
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
   * A null or empty help id disables help and clears the URL. Otherwise the id is kept as the
   * absolute address that the help button opens.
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
      enableHelpButton(false);
      helpURL = "";
    }
  }//setupHelp


  //
  // Interaction interface
  //

  public static interface WizardInteraction
  {
    /**
     * close calls this when wasCanceled is true and notificationOfWizardComplete otherwise, in
     * both cases before the window is disposed.
     */
    void notificationOfWizardCanceled();

    void notificationOfWizardComplete();
  }//interface WizardInteraction


}//class WizardWindow
