/*
 * Hosts a PropertiesSwingEditor's component in a JDialog with OK, Cancel and Help buttons, and
 * observes the editor's PropertiesEditor for error and busy changes. show() registers as observer,
 * builds the UI on first use, swaps the editor component into a replaceable panel, sets the
 * buttons and makes the dialog visible. OK, Cancel, Escape and the window close box all go through
 * close(), which detaches the observer and asks the editor to complete editing. On success the
 * dialog saves its settings and hides; on failure it re-attaches and refreshes the buttons.
 * Subclasses can override close to run completion differently.
 */
package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.utility.swing.ScreenSizeUtility;
import com.callazo.green.toolscommon.utility.swing.VisibilityHierarchyAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

public class BasicSwingPropertiesEditorDialog
  implements PropertiesEditor.PropertiesEditorObserver
{
  /**
   * Key passed to PreferencesAssistant when restoring and saving the dialog's settings; used only
   * when preferencesClass is non-null.
   */
  private static final String DIALOG_LOCATION = "dialog-location";

  protected JDialog dialog;
  /**
   * Null turns off restoring and saving of the dialog's settings.
   */
  protected Class preferencesClass;
  /**
   * Created once by setupUI; being non-null is what marks the UI as already built.
   */
  private JPanel replaceablePanel; //used to contain the current editor component.
  /**
   * Set by show(); the close path and the observer callbacks dereference it, so they rely on
   * show() having run first.
   */
  protected PropertiesSwingEditor propertiesSwingEditor;

  //buttons
  protected JButton okButton;
  /**
   * Hidden together with the OK button when the editor is not enabled.
   */
  private Component okCancelbuttonSeparatorComponent;
  protected JButton cancelButton;
  /**
   * Visible only while the help button is.
   */
  private Component cancelHelpbuttonSeparatorComponent;
  private JButton helpButton;

  /**
   * Applied only inside setupUI, so a new default size takes effect only if set before the first
   * show().
   */
  private int defaultWidth = 500;
  private int defaultHeight = 600;
  /**
   * Created lazily on the first busy notification, so a dialog that never sees a busy editor never
   * builds one.
   */
  private WaitCursorAssistant waitCursorAssistant;

  /**
   * Static, so one instance is shared by every dialog of this class; closeDialog puts it into the
   * panel in place of the editor component.
   */
  private static final Component PLACE_HOLDER_RIGID_AREA = Box.createRigidArea(new Dimension(10, 10));
  /**
   * Applied to the editor and buttons during show(), which lets setFont be called before the UI
   * exists.
   */
  private Font font;

  public BasicSwingPropertiesEditorDialog(Window parent)
  {
    // Without a preferences class the dialog's settings are neither restored nor saved.
    this(parent, null);
  }

  public BasicSwingPropertiesEditorDialog(Window parent, Class preferencesClass)
  {
    // Defaults to document-modal, so the parent window's document is blocked while the dialog is
    // open.
    this(parent, Dialog.ModalityType.DOCUMENT_MODAL, preferencesClass);
  }

  public BasicSwingPropertiesEditorDialog(Window parent, Dialog.ModalityType modalityType, Class preferencesClass)
  {
    this.preferencesClass = preferencesClass;
    // Only the bare dialog is made here; its content is built lazily by setupUI on the first
    // show().
    dialog = new JDialog(parent, modalityType);
    font = UIManager.getFont("Label.font"); //used if setFont is not called to ensure a valid font is always used.
  }

  /**
   * Must be called before the first show() to matter, because the size is used only when setupUI
   * first runs.
   */
  public void setDefaultSize(int width, int height)
  {
    defaultWidth = width;
    defaultHeight = height;
  }

  /**
   * The order matters: the UI must exist before the editor component is inserted and before the
   * button states and font are applied. For any modality other than modeless, setVisible at the
   * end blocks until closeDialog hides the dialog.
   */
  public void show(PropertiesSwingEditor propertiesSwingEditor)
  {
    this.propertiesSwingEditor = propertiesSwingEditor;
    // The registration is removed again while a close is in progress and restored if the close is
    // refused.
    propertiesSwingEditor.getEditor().addPropertiesEditorObserver(this, true);

    setupUI();

    dialog.setTitle(propertiesSwingEditor.getTitle());
    // Clears the previous editor's component, or the placeholder left by closeDialog, so the same
    // dialog can be shown again.
    replaceablePanel.removeAll();
    replaceablePanel.add(propertiesSwingEditor.getEditorComponent());
    replaceablePanel.invalidate();
    dialog.validate();
    dialog.doLayout(); //explicit call is required because dialog is not visible

    // Initialize first fixes OK visibility and the Cancel/Close text from the enabled flag; update
    // then sets enabled states from the current errors.
    initializeButtonState();
    updateButtonState();

    propertiesSwingEditor.aboutToBeDisplayed();
    setFont(font);
    // Syncs the wait cursor with a busy state the editor may already be in before any notification
    // arrives.
    notificationBusyStatusChanged(propertiesSwingEditor.getEditor().isBusy());

    dialog.setVisible(true);
  }

  private void setupUI() {
    // Guard that makes setupUI run once per dialog, however many times show() is called.
    if (replaceablePanel != null) return;

    // Closing is routed through close(false), so the editor can refuse by returning false from
    // editingComplete and keep the window open.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close(false);
      }
    });
    // Escape behaves like Cancel.
    dialog.getRootPane().registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        close(false);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    JPanel mainPanel = new JPanel(new BorderLayout());

    dialog.getContentPane().add(mainPanel);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.add(createReplaceablePanel(), BorderLayout.CENTER);
    mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);

    // Size and centering are set first so that restored settings, when there are any, can override
    // them.
    dialog.setSize(defaultWidth, defaultHeight);
    dialog.setLocationRelativeTo(dialog.getParent());
    if(preferencesClass != null)
      PreferencesAssistant.restoreSettings(dialog, DIALOG_LOCATION, preferencesClass);
    //resize if necessary depending on what is contained in the editor.
    dialog.addHierarchyListener(new VisibilityHierarchyAdapter() {
      @Override
      public void componentShown() {
        // Runs each time the dialog becomes visible, because only then do the editor component's
        // preferred sizes count.
        resizeToFitContents();
      }
    });
  }

  /**
   * The dialog only grows toward its preferred size and is then clamped to the screen. Example:
   * current 500x600, preferred 650x400, screen 1280x720 gives 650x600; on a 600-pixel-wide screen
   * it gives 600x600, which can shrink a dialog wider than the screen.
   */
  private void resizeToFitContents() {
    if(dialog.isPreferredSizeSet())
    {
      // Only a warning is printed; the resize still proceeds with whatever getPreferredSize
      // reports.
      System.out.println("dialog erroneously has its preferred size set. Cannot resize itself to fit contents.");
    }
    Dimension preferredSize = dialog.getPreferredSize();
    Dimension currentSize = dialog.getSize();

    //make sure that the new size is at least as big as the current size
    final Dimension newSize = new Dimension(currentSize);
    newSize.height = Math.max(preferredSize.height, currentSize.height);
    newSize.width = Math.max(preferredSize.width, currentSize.width);

    //make sure this is not bigger than the current screen.
    Dimension screenSize = ScreenSizeUtility.getScreenSizeForWindow(dialog);
    newSize.height = Math.min(screenSize.height, newSize.height);
    newSize.width = Math.min(screenSize.width, newSize.width);

    if (!newSize.equals(currentSize))
    {
      // The size change is queued on the event thread instead of being applied inside the
      // hierarchy notification.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          dialog.setSize(newSize);
        }
      });
    }
  }

  private Component createReplaceablePanel() {
    replaceablePanel = new JPanel(new BorderLayout());
    return replaceablePanel;
  }

  private Component createButtonPanel() {
    JPanel panel = new JPanel();
    //box layout so that the buttons are centered.
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    // OK saves by calling close(true); Cancel and Help are wired the same way, to close(false) and
    // showHelp().
    okButton = new JButton(new AbstractAction("OK") {
      @Override
      public void actionPerformed(ActionEvent e) {
        close(true);
      }
    });

    cancelButton = new JButton(new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent e) {
        close(false);
      }
    });

    // Shown and hidden together with the help button by updateButtonState.
    cancelHelpbuttonSeparatorComponent = Box.createHorizontalStrut(10);

    helpButton = new JButton(new AbstractAction("Help") {
      @Override
      public void actionPerformed(ActionEvent e) {
        showHelp();
      }
    });

    //make OK the default button
    dialog.getRootPane().setDefaultButton(okButton);

    okCancelbuttonSeparatorComponent = Box.createHorizontalStrut(10); //might be invisible later on

    //add components
    panel.add(Box.createHorizontalGlue());
    panel.add(okButton);
    panel.add(okCancelbuttonSeparatorComponent);
    panel.add(cancelButton);
    panel.add(cancelHelpbuttonSeparatorComponent);
    panel.add(helpButton);
    panel.add(Box.createHorizontalGlue());

    panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    return panel;
  }

  /**
   * Hook for subclasses; here editing completes synchronously on the calling thread, which for
   * button and key actions is the event thread.
   */
  protected void close(boolean saveSettings)
  {
    completeEditing(saveSettings);
  }

  private void completeEditing(boolean saveSettings) {
    propertiesSwingEditor.getEditor().removePropertiesEditorObserver(this); //removed so we aren't notified while we close.
    boolean result;
    try
    {
      // The editor decides whether the dialog may close; false means stay open, for example to let
      // the user fix invalid input.
      result = propertiesSwingEditor.editingComplete(saveSettings);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // An exception counts as failure, so the dialog stays open after the message is shown.
      JOptionPane.showMessageDialog(dialog, "Unexpected error occurred. Information may not have been saved.", "Error", JOptionPane.ERROR_MESSAGE);
      result = false;
    }
    if(result)
    {
      closeDialog();
    }
    else
    {
      updateButtonState();
      // Re-registers because the observer was removed at the start of completeEditing; without
      // this, error changes would no longer update the buttons.
      propertiesSwingEditor.getEditor().addPropertiesEditorObserver(this, true);
    }
  }

  /**
   * Saves settings before hiding. Also detaches the editor component so it can be placed
   * elsewhere.
   */
  protected void closeDialog()
  {
    if(preferencesClass != null)
      PreferencesAssistant.saveSettings(dialog, DIALOG_LOCATION, preferencesClass);
    replaceablePanel.removeAll();
    replaceablePanel.add(PLACE_HOLDER_RIGID_AREA);
    replaceablePanel.invalidate();
    dialog.validate();
    dialog.doLayout(); //explicit call is required because dialog is not visible

    //hide the dialog later on the event thread
    SwingWorker worker = new SwingWorker() {
      @Override
      protected Object doInBackground() throws Exception {
        return null;
      }

      @Override
      protected void done() {
        dialog.setVisible(false);
      }
    };
    worker.execute();
  }

  /**
   * Any change of error level can toggle the OK button, so the full button state is recomputed.
   */
  public void notificationErrorStatusChanged(ErrorLevel errorLevel)
  {
    updateButtonState();
  }

  public void notificationBusyStatusChanged(boolean isBusy)
  {
    // Skips creating the assistant when there is nothing to end, such as the call from show() for
    // an editor that is not busy.
    if(!isBusy && waitCursorAssistant == null)
    {
      return;
    }
    if(waitCursorAssistant == null)
    {
      waitCursorAssistant = new WaitCursorAssistant(dialog.getGlassPane(), dialog);
      waitCursorAssistant.makeAbsolute();
    }
    if(isBusy)
    {
      waitCursorAssistant.beginWaitCursor();
    }
    else
    {
      waitCursorAssistant.endWaitCursor();
    }
  }

  //initialize - set up and setting the text of the cancel button based on whether this is
  //editable or not.
  private void initializeButtonState()
  {
    // A read-only editor gets a single Close button: OK and its spacer are hidden and Cancel is
    // relabelled.
    if(propertiesSwingEditor.getEditor().isEnabled())
    {
      okButton.setVisible(true);
      okCancelbuttonSeparatorComponent.setVisible(true);
      cancelButton.setText("Cancel");
    }
    else
    {
      okButton.setVisible(false);
      okCancelbuttonSeparatorComponent.setVisible(false);
      cancelButton.setText("Close");
    }
  }

  //update - called when error state changes for the editor.
  protected void updateButtonState()
  {
    // Notifications can arrive before setupUI has created the buttons, since show() registers the
    // observer first.
    if (okButton == null) return;

    PropertiesEditor propertiesEditor = propertiesSwingEditor.getEditor();
    //ok button should be disabled if the editor can't change the values or if we have a fatal error
    boolean isEnabled = propertiesEditor.isEnabled() &&
                        propertiesEditor.getMostSevereError() != ErrorLevel.Fatal;

    // Only a Fatal error blocks OK; lesser error levels still allow saving.
    okButton.setEnabled(isEnabled);
    // Cancel is always re-enabled here, undoing any disabling done while a close was running.
    cancelButton.setEnabled(true);

    //if the editor has registered a help handler then we will display the help button
    boolean isHelpEnabled = propertiesSwingEditor.getHelpHandler() != null;
    // Help is shown only when the editor provides a handler; the spacer goes with it so no stray
    // gap remains.
    cancelHelpbuttonSeparatorComponent.setVisible(isHelpEnabled);
    helpButton.setVisible(isHelpEnabled);
  }

  //private class that handles `shaking' of the dialog.
  private class WindowShaker extends AbstractAction
  {
    /**
     * Drives the shaking on the event thread every 50 ms until the sequence ends.
     */
    private Timer timer;
    private Window window;
    private int shakeCount = 0;
    /**
     * Captured at construction and restored on the final tick, so the window ends where it
     * started.
     */
    private Point originalLocation;
    private boolean nextShakeToLeft = true;

    private static final int SHAKE_DISTANCE = 20;
    /**
     * Ticks 1 to 5 move the window alternately left and right by 20 pixels (x0-20, x0, x0-20, x0,
     * x0-20); tick 6 stops the timer and restores x0, about 300 ms in all.
     */
    private static final int SHAKE_COUNT_PLUS_ONE = 6;

    /**
     * The animation starts as soon as the shaker is built; no separate start call is needed.
     */
    private WindowShaker(Window window)
    {
      this.window = window;
      originalLocation = window.getLocation();
      timer = new Timer(50, this);
      timer.start();
    }

    public void actionPerformed(ActionEvent e)
    {
      shakeCount++;
      if(shakeCount == SHAKE_COUNT_PLUS_ONE)
      {
        //we are done
        timer.stop();
        window.setLocation(originalLocation);
      }
      else
      {
        //get the current location
        Point location = window.getLocation();
        //alter slightly
        if(nextShakeToLeft)
          location.x -= SHAKE_DISTANCE;
        else
          location.x += SHAKE_DISTANCE;
        //set the alteration back
        window.setLocation(location);
        //next shake will be in other direction
        nextShakeToLeft = !nextShakeToLeft;
      }
    }
  }

  private void showHelp()
  {
    // The help button is hidden when there is no handler, but the null check still protects this
    // call.
    if(propertiesSwingEditor.getHelpHandler() != null)
      propertiesSwingEditor.getHelpHandler().helpInvoked(dialog);
  }

  /**
   * Exposes the JDialog, for example as an owner for other windows.
   */
  public Window getDialog()
  {
    return dialog;
  }

  /**
   * Can be called before show(): the font is stored and the button helpers skip buttons that are
   * still null.
   */
  public void setFont(Font font)
  {
    this.font = font;
    if(propertiesSwingEditor != null)
    {
      propertiesSwingEditor.setFont(font);
    }
    setFontOnButton(font, okButton);
    setFontOnButton(font, cancelButton);
    setFontOnButton(font, helpButton);
  }

  private void setFontOnButton(Font font, JButton button) {
    if(button != null)
      button.setFont(font);
  }
}
