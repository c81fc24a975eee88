/*
 * Builds the Swing editor for the favorite scripts list held by a FavoriteScriptEditor model. A
 * list field subclass hands edit requests to the model and passes itself as the edit interaction,
 * so the model can open one ScriptEditorDialog per script it returns. The add interaction offers a
 * chooser limited to the application's script file type and wraps each accepted file in a
 * SavedScriptInfo. The parent window, language info and application context come from the
 * constructor and are shared by both inner classes.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.AbstractListSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.ListSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.script.foundation.FavoriteScriptEditor;
import com.callazo.green.toolscommon.script.foundation.SavedScriptInfo;
import com.callazo.green.toolscommon.script.foundation.ScriptApplicationContext;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.FileUtility;
import com.callazo.green.toolscommon.serialization.swing.SwingFileType;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class SavedScriptsSwingEditor extends AbstractPropertiesSwingEditor<FavoriteScriptEditor>
{
    private ListSwingEditorField<SavedScriptInfo, FavoriteScriptEditor.SavedScriptsListItem, FavoriteScriptEditor.SavedScriptsListField> scriptListField;
    /**
     * Owner for script editor dialogs; the add-file chooser instead finds its parent from the list
     * component.
     */
    private Window editScriptParent;
    private LanguageInfo applicationLanguageInfo;
    private ScriptApplicationContext applicationContext;

    public SavedScriptsSwingEditor(FavoriteScriptEditor editor, Window editScriptParent, LanguageInfo applicationLanguageInfo, ScriptApplicationContext applicationContext)
    {
        super(editor, "Favorite Scripts");
        this.editScriptParent = editScriptParent;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.applicationContext = applicationContext;

        scriptListField =  new ScriptListSwingEditorField(new SwingFileListEditorFieldInteraction());
    }

    /**
     * Extends the list field and also implements the model's edit interaction, so one object both
     * shows the list and receives edit callbacks.
     */
    private class ScriptListSwingEditorField
        extends ListSwingEditorField<SavedScriptInfo, FavoriteScriptEditor.SavedScriptsListItem, FavoriteScriptEditor.SavedScriptsListField>
        implements FavoriteScriptEditor.EditInteraction
    {
        private ScriptListSwingEditorField(AbstractListSwingEditorField.ListEditorFieldInteraction<SavedScriptInfo> interaction)
        {
            super("Scripts on the menu", 'm', interaction);
        }

        @Override
        protected void editItems(List<FavoriteScriptEditor.SavedScriptsListItem> items)
        {
            // Passes itself as the interaction, so editScripts below is what the model can call
            // with editors for the chosen items.
            getEditorField().edit(items, this);
        }

        @Override
        public void editScripts(List<ScriptEditor> scriptEditors)
        {
            // Each dialog gets its position in the list as its offset: three editors open with
            // offsets 0, 1 and 2.
            int offsetIndex = 0;

            for (ScriptEditor scriptEditor : scriptEditors)
            {
                // A new dialog is made per editor, all owned by editScriptParent and sharing the
                // same language info and context.
                ScriptEditorDialog dialog = new ScriptEditorDialog(editScriptParent, applicationLanguageInfo, applicationContext);
                dialog.show(scriptEditor, offsetIndex);
                offsetIndex++;
            }
        }
    }

    private class SwingFileListEditorFieldInteraction implements AbstractListSwingEditorField.ListEditorFieldInteraction<SavedScriptInfo>
    {
        @Override
        public List<SavedScriptInfo> promptForValuesToAdd()
        {
            JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
            // Unlike the file options chooser, this one allows only files and neither restores nor
            // saves chooser settings.
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(true);
            // A one-element list holding the context's script file type, so the get(0) below
            // always has an element.
            List<FileType> allowedFileTypes = ListUtil.createList(applicationContext.getScriptFileType());

            SwingFileType.addFileFilters(chooser, applicationLanguageInfo, allowedFileTypes.get(0), allowedFileTypes.toArray(new FileType[allowedFileTypes.size()]));
            Window parent = SwingUtilities.getWindowAncestor(scriptListField.getComponent());
            int result = chooser.showOpenDialog(parent);

            // Cancel, error or a null selection returns null rather than an empty list.
            if (result != JFileChooser.APPROVE_OPTION)
            {
                return null;
            }

            File []selectedFiles = chooser.getSelectedFiles();

            if (selectedFiles == null)
            {
                return null;
            }

            // TBD: save filefilter settings by saving and restoring chooser.getFileFilter(). [need swing file type
            // TBD: adapter for file filter.
            FileFilter selectedFileFilter = chooser.getFileFilter();

            FileFilter acceptAllFileFilter = chooser.getAcceptAllFileFilter();

            List<SavedScriptInfo> resultingScripts = new ArrayList<SavedScriptInfo>();

            List<File> matchingFiles = null;

            // This is an identity check against the chooser's accept-all instance; any other
            // choice applies the selected filter directly.
            if (selectedFileFilter == acceptAllFileFilter)
            {
                // accept all filter means accept all files matching any of the allowed file types
                matchingFiles = FileUtility.getMatchingFiles(selectedFiles, allowedFileTypes);
            }
            else
            {
                matchingFiles = FileUtility.getMatchingFiles(selectedFiles, selectedFileFilter);
            }

            // Each matching file becomes one SavedScriptInfo, so if no file passes the filter the
            // result is an empty list, not null.
            for (File file : matchingFiles)
            {
                resultingScripts.add(new SavedScriptInfo(file));
            }

            return resultingScripts;
        }
    }

    @Override
    protected JComponent setupUI()
    {
        JPanel panel = new JPanel(new BorderLayout());
        // Added without a constraint, the list goes to BorderLayout's center and fills the panel.
        panel.add(scriptListField.getComponent());
        return panel;
    }

    @Override
    protected void populateFields(FavoriteScriptEditor editor)
    {
        // Binds the list to the model's saved scripts field, after which adds and edits go through
        // that model field.
        scriptListField.setListEditorField(editor.getSavedScriptsListField());
    }
}
