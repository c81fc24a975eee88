package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This is a common implementation of the PropertiesSwingEditor interface that any
 * can use.
 * <br><p>
 *
 * @see com.callazo.green.toolscommon.properties.swing.properties.PropertiesSwingEditor
 * @see com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor
 *
 */
public abstract class AbstractPropertiesSwingEditor<T extends CancelablePropertiesEditor> implements PropertiesSwingEditor
{
    protected T editor;

    private String title;
    private Font font = UIManager.getFont("Label.font");
    private HelpHandler helpHandler;
    private JComponent mainComponent;
    /**
     * Only fields registered through add take part in focus, cleanup and font changes.
     */
    private List<SwingEditorField> swingEditorFields = new ArrayList<SwingEditorField>();

    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------

    /**
     * @param editor The backing editor
     * @param title The items name used for such uses as dialog titles
     */
    public AbstractPropertiesSwingEditor(T editor, String title)
    {
        initialize(editor, title);
    }

    protected void initialize(T editor, String title)
    {
        this.editor = editor;
        this.title = title;
    }

    /**
     * Adds a swing editor field
     * @param editorField
     */
    protected void add(SwingEditorField editorField)
    {
        swingEditorFields.add(editorField);
    }

    //----------------------------------------------------------------------------
    // PropertiesSwingEditor
    //----------------------------------------------------------------------------

    /**
     * @return this editors parent items name. Used such things are a dialog title.
     */
    public String getTitle()
    {
        return title;
    }

    public T getEditor()
    {
        return editor;
    }

    public JComponent getEditorComponent()
    {
        // The UI is built once on first request and reused afterwards, including after
        // changeEditor.
        if (mainComponent == null)
            mainComponent = setupUI();

        return mainComponent;
    }

    /**
     * Sets up and returns the main UI
     * @return the main UI
     */
    protected abstract JComponent setupUI();

    public void aboutToBeDisplayed()
    {
        populateFields(editor);
        requestFocus();
    }

    /**
     * Sets the focus by calling requestFocus on the first non disabled swing editor field.
     * The focus request itself is deferred with invokeLater.
     */
    protected void requestFocus()
    {
        // This sets the focus to the first item that isn't disabled
        if (swingEditorFields.isEmpty())
            return;

        // Fields are checked in the order they were added; fields with no EditorField or a
        // disabled one are skipped.
        for (final SwingEditorField swingEditorField : swingEditorFields)
        {
            if (swingEditorField.getEditorField() != null && swingEditorField.getEditorField().isEnabled())
            {
                // The request is deferred so that it runs after the current event work, when the
                // component may be showing.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        swingEditorField.requestFocus();
                    }
                });
                return;
            }
        }
    }

    /**
     * Populates the UI elements with values from the editor.
     * Do not worry about observing fields, field observations are done by the fields, not
     * the fields container.
     * <br>
     * @param editor
     */
    protected abstract void populateFields(T editor);

    public boolean editingComplete(boolean saveChanges)
    {
        // If the editor refuses to finish, for example a save that fails validation, the fields
        // stay attached and false is returned.
        if (!editor.editingComplete(saveChanges))
            return false;

        // editor has been committed or canceled, it can go away
        for (SwingEditorField swingEditorField : swingEditorFields)
        {
            swingEditorField.cleanup();
        }

        return true;
    }

    /**
     * Swaps the backing editor and repopulates the existing UI; setupUI is not run again.
     */
    public void changeEditor(T editor, String title)
    {
        initialize(editor, title);
        aboutToBeDisplayed();
    }

    public HelpHandler getHelpHandler()
    {
        return helpHandler;
    }

    public void setHelpHandler(HelpHandler helpHandler)
    {
        this.helpHandler = helpHandler;
    }

    public void setFont(Font font)
    {
        this.font = font;
        // The font is pushed to fields already registered; fields added later keep their own font.
        for (SwingEditorField swingEditorField : swingEditorFields)
        {
            swingEditorField.setFont(font);
        }
    }

    public Font getFont()
    {
        return font;
    }
}
