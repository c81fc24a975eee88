package com.callazo.green.toolscommon.properties.swing.properties;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs editingComplete on a worker thread with a wait cursor, so the event thread stays free while
 * the editor saves.
 */
public class ThreadedSwingPropertiesEditorDialog extends BasicSwingPropertiesEditorDialog
{
  public ThreadedSwingPropertiesEditorDialog(Window parent)
  {
    super(parent);
  }

  public ThreadedSwingPropertiesEditorDialog(Window parent, Class preferencesClass)
  {
    super(parent, preferencesClass);
  }

  protected void close(boolean saveSettings)
  {
    closeInThread(saveSettings);
  }

  private void closeInThread(final boolean saveSettings)
  {
    propertiesSwingEditor.getEditor().removePropertiesEditorObserver(this); //removed so we aren't notified while we close.
    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>()
    {
      @Override
      protected Boolean doInBackground() throws Exception
      {
        // The focus change is requested so a field being edited commits its value before
        // editingComplete reads it.
        okButton.requestFocus(); //do this to make sure that we lose focus.
        try
        {
          //wait until the event queue has processed the focus change
          SwingUtilities.invokeAndWait(new Runnable(){ @Override public void run() {} });
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        //the OK button still has focus and is enabled, so it could be clicked again while editing completes.
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        try
        {
          return new Boolean(propertiesSwingEditor.editingComplete(saveSettings));//returns true if it worked
        }
        catch(Exception e)
        {
          e.printStackTrace();
          JOptionPane.showMessageDialog(dialog, "Unexpected error occurred. Information may not have been saved.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // After an exception the dialog closes anyway, unlike the base class, which keeps it open.
        return true;  //assume done
      }

      @Override
      protected void done()
      {
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);

        // Stays FALSE if get() throws, so the dialog is kept open in that case.
        Boolean result = Boolean.FALSE;
        try
        {
          result = get();//return value
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if(result)
        {
          closeDialog();
        }
        else
        {
          // Re-enables OK based on the error state and registers the observer again, because the
          // dialog is staying open.
          updateButtonState();
          propertiesSwingEditor.getEditor().addPropertiesEditorObserver(ThreadedSwingPropertiesEditorDialog.this, true);
        }
      }
    };
    worker.execute();
  }

}
