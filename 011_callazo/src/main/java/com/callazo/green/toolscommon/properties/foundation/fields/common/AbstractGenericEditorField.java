/*
 * Base for editor fields that hold no choice list: it keeps the editor, the current validation
 * error, an enable flag and two observer registries. initialize registers the field with the
 * editor and runs a first validation. Subclasses call revalidate after their value changes; it
 * informs the editor and UI observers only when the field moves between having and not having an
 * error.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

/**
 * Basic implementation of functionality for generic fields.
 *
 */
abstract public class AbstractGenericEditorField implements EditorField
{
  protected PropertiesEditor propertiesEditor;
  protected EditorFieldError error;
  protected EditorFieldUIObserverLord editorFieldUIObserverLord = new EditorFieldUIObserverLord();
  protected EditorFieldValueChangeObserverLord editorFieldValueChangeObserverLord = new EditorFieldValueChangeObserverLord();

  private boolean isEnabled;

  protected AbstractGenericEditorField(boolean enabled)
  {
    isEnabled = enabled;
  }

  /**
   * Must run before revalidate can flip the error status, since that step calls propertiesEditor.
   */
  public void initialize( PropertiesEditor propertiesEditor)
  {
    this.propertiesEditor = propertiesEditor;

    propertiesEditor.add(this);

    revalidate();
  }

  /**
   * Switching from one error to another updates error without any notification.
   */
  protected void revalidate()
  {
    boolean errorsDidExist = error != null;
    error = validate();
    boolean errorsStillExist = error != null;

    if (errorsDidExist != errorsStillExist)
    {
      propertiesEditor.errorStatusChanged();
      editorFieldUIObserverLord.notifyStateUpdated();
    }
  }

  @Override
  public EditorFieldError getError()
  {
    return error;
  }

  abstract protected EditorFieldError validate();

  /**
   * Gives an empty string with no error, otherwise " Error: " followed by the level and message.
   */
  protected String dumpErrorForDebugPurposes()
  {
    if (error == null)
    {
      return "";
    }

    return " Error: " + error.getErrorLevel().toString() + " - " + error.getMessage();
  }



  @Override
  public void cleanup()
  {
    editorFieldUIObserverLord.removeAllObservers();
    editorFieldValueChangeObserverLord.removeAllObservers();
  }

  @Override
  public void addEditorFieldUI(EditorFieldUI editorFieldUI)
  {
    editorFieldUIObserverLord.addEditorFieldUIObserver(editorFieldUI);
  }

  @Override
  public void removeEditorFieldUI(EditorFieldUI editorFieldUI)
  {
    editorFieldUIObserverLord.removeEditorFieldUIObserver(editorFieldUI);
  }
  @Override
  public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
  {
    editorFieldValueChangeObserverLord.addEditorFieldValueChangeObserverObserver(valueChangeObserver);
  }

  @Override
  public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
  {
    editorFieldValueChangeObserverLord.removeEditorFieldValueChangeObserverObserver(valueChangeObserver);
  }



  @Override
  public boolean isEnabled()
  {
    return isEnabled;
  }

  /**
   * Lets subclasses refresh attached UIs after changes that revalidate would not report.
   */
  protected void notifyUIStateUpdated()
  {
    editorFieldUIObserverLord.notifyStateUpdated();
  }
}
