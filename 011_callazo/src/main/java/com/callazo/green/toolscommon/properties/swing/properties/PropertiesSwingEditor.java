/*
 * Contract between the dialog and a Swing editor: it supplies a title, component, typed
 * PropertiesEditor and optional help handler, and is notified before display.
 */
package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;

public interface PropertiesSwingEditor <E extends PropertiesEditor>
extends PropertiesEditorUI
{
  public interface HelpHandler
  {
    public void helpInvoked(Window owner);  
  }
  
  public String getTitle();

  public HelpHandler getHelpHandler();

  public JComponent getEditorComponent();

  /**
   * Returning false tells the dialog to stay open; saveData is true only for OK.
   */
  public boolean editingComplete(boolean saveData);

  public void aboutToBeDisplayed();

  public void setFont(Font font);

  //the type-specific editor
  public E getEditor();
}
