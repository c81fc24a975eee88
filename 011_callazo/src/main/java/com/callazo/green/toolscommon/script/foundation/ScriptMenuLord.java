/*
 * Starts script editors for new or saved scripts and keeps the favorite-scripts list, read from
 * savedScriptsFile at construction, in step with them. Each editor it starts gets a save observer.
 * When a script is first saved, or saved to a different file, its info is added through a
 * FavoriteScriptEditor and the menu is rebuilt through ScriptMenuInteraction. configure hands the
 * same kind of editor to the user and rebuilds the menu only when values changed.
 */
package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.toolscommon.properties.foundation.EditingCompleteObserver;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.script.foundation.FavoriteScriptEditor.SavedScriptsListField;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * It keeps the list of favorite scripts up to date and adds a script to that list
 * when it is saved to a new file.
 */
public class ScriptMenuLord {
    private ScriptMenuInteraction scriptMenuInteraction;
    private ScriptApplicationContext applicationContext;
    private File savedScriptsFile;
    /**
     * Read once in the constructor, then given to each FavoriteScriptEditor and exposed read-only
     * through getSavedScripts.
     */
    private List<SavedScriptInfo> savedScripts;

    public interface EditFavoriteScriptsInteraction {
        void edit(final FavoriteScriptEditor editor);
    }

    /**
     * This interface is implemented to:
     * 1) rebuild the menu when the list of favorite scripts changes
     * 2) report an error, such as a missing script file
     */
    public interface ScriptMenuInteraction {
        void rebuildMenu();

        void reportError(final String errorMessage);
    }

    /**
     *
     * @param applicationContext context required for running the scripts
     * @param savedScriptsFile the file where saved scripts are saved
     * @param scriptMenuInteraction used to report errors and to rebuild the menu when the list of favorite scripts
     *                              changes.
     */
    public ScriptMenuLord(final ScriptApplicationContext applicationContext, final File savedScriptsFile, final ScriptMenuInteraction scriptMenuInteraction) {
        this.applicationContext = applicationContext;
        this.savedScriptsFile = savedScriptsFile;
        this.scriptMenuInteraction = scriptMenuInteraction;
        savedScripts = SavedScriptsReaderWriter.readScriptInfo(savedScriptsFile);
    }

    public ScriptApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * The new editor has no saved file, so its first save counts as saving to a new file and adds
     * the script to the favorites.
     */
    public void addNew(final EditScriptInteraction editScriptInteraction){
        ScriptEditor scriptEditor = new ScriptEditor(applicationContext);
        // Uses the platform line separator so the default text has local line endings.
        String nl = System.getProperty("line.separator");
        String defaultScriptText = "logic.microblocks {"  + nl + "  // do things here" + nl + '}';
        scriptEditor.initialize(defaultScriptText);
        startEditor(scriptEditor, editScriptInteraction);
    }

    public interface EditScriptInteraction {
        void edit(final ScriptEditor scriptEditor);
    }

    /**
     * The observer is attached before the editor is handed over, so every save made during editing
     * reaches it; false is passed for useEventQueue.
     */
    private void startEditor(final ScriptEditor scriptEditor, final EditScriptInteraction editScriptInteraction) {
        scriptEditor.addSaveObserver(new UpdateMenuSaveObserver(), false);
        editScriptInteraction.edit(scriptEditor);
    }

    /**
     * A script with no file is silently ignored; a missing file is reported, and no editor is
     * opened.
     */
    public void editSavedScript(final SavedScriptInfo savedScriptInfo, final EditScriptInteraction editScriptInteraction){
        File file = savedScriptInfo.getFile();
        if (file == null) return;
        if (!file.exists()){
            scriptMenuInteraction.reportError("Cannot find file: " + file.getAbsolutePath());
            return;
        }
        ScriptEditor scriptEditor = new ScriptEditor(applicationContext);
        scriptEditor.initialize(savedScriptInfo);
        startEditor(scriptEditor, editScriptInteraction);
    }

    private class UpdateMenuSaveObserver implements ScriptEditor.SaveObserver {
        @Override
        public void scriptSaved(final SavedScriptInfo newScriptInfo, final boolean isSaveNew) {
            // Saving again to the same file leaves the favorites list and the menu unchanged.
            if (isSaveNew) {
                handleSave(newScriptInfo);
            }
        }
    }

    /**
     * Builds a fresh favorites editor over the current list for each new save; if addItem returns
     * false, nothing is completed and the menu is not rebuilt.
     */
    private void handleSave(final SavedScriptInfo newScriptInfo){
        FavoriteScriptEditor favoriteScriptsEditor = new FavoriteScriptEditor(true, applicationContext);
        favoriteScriptsEditor.initialize(savedScripts, savedScriptsFile);
        SavedScriptsListField savedScriptsListField = favoriteScriptsEditor.getSavedScriptsListField();
        boolean isScriptAdded = savedScriptsListField.addItem(newScriptInfo);
        if (isScriptAdded) {
            favoriteScriptsEditor.editingComplete(true);
            scriptMenuInteraction.rebuildMenu();
        }
    }

    public void configure(final EditFavoriteScriptsInteraction editFavoriteScriptsInteraction){
        FavoriteScriptEditor favoriteScriptsEditor = new FavoriteScriptEditor(true, applicationContext);
        favoriteScriptsEditor.initialize(savedScripts, savedScriptsFile);
        // The menu is rebuilt only when editing finishes successfully with changed values.
        favoriteScriptsEditor.addEditingCompleteObserver(new EditingCompleteObserver<PropertiesEditor>() {
            @Override
            public void editingSuccessfullyCompleted(PropertiesEditor editor, boolean isValuesChanged) {
                if (isValuesChanged) {
                    scriptMenuInteraction.rebuildMenu();
                }
            }
        });
        editFavoriteScriptsInteraction.edit(favoriteScriptsEditor);
    }

    public List<SavedScriptInfo> getSavedScripts(){
        // Callers cannot modify the list through this view, but they do see later changes to the
        // underlying list.
        return Collections.unmodifiableList(savedScripts);
    }
}
