/*
 * Holds one script text field and runs its text, either once against the application's current
 * document or in turn against files the user picks, then writes a completion message to the
 * caller's output stream. Any value change in the field sets the unsaved-changes flag. A
 * successful save clears that flag and notifies the registered save observers. editingComplete
 * reads the flag, and the isExecuting state, before closing. savedScriptInfo is set by initialize
 * or by the first save, and supplies both the display name used to look up bindings and the
 * default file for saving.
 */
package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.serialization.foundation.BasicFileSerializeOutAssistant;
import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.SerializeOutInteraction;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a properties editor with only one field of type TextEditorField. It allows the user to enter script text and
 * to execute that script text.
 */
public class ScriptEditor extends BasicPropertiesEditor {
    private ScriptTextEditorField scriptTextEditorField;
    /**
     * Set only by the field's value-change observer and cleared only after a successful write in
     * save; editingComplete reads it to decide whether to prompt.
     */
    private boolean changesMade = false;
    private ScriptApplicationContext applicationContext;
    /**
     * Observers registered here are notified after each successful save and are all removed when
     * editing completes.
     */
    private ObserverLord<SaveObserver> saveObserverLord = new ObserverLord<SaveObserver>();
    /**
     * Null until a saved script is loaded or the text is first saved; while null, the display name
     * is "Untitled Script" and save offers the name "script" with no original file.
     */
    private SavedScriptInfo savedScriptInfo;
    /**
     * True only while execute or executeOnFiles is running.
     */
    private boolean isExecuting = false;

    public ScriptEditor(final ScriptApplicationContext applicationContext) {
        super(true);
        this.applicationContext = applicationContext;
        // The field takes the editor's enabled state as it is at construction.
        scriptTextEditorField = new ScriptTextEditorField(isEnabled());
        scriptTextEditorField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                changesMade = true;
            }
        });
    }

    /**
     * Reads the text from the saved script file; if reading fails for any reason, the field shows
     * the failure message instead, set through setValue rather than initialize.
     */
    public void initialize(final SavedScriptInfo savedScriptInfo) {
        this.savedScriptInfo = savedScriptInfo;
        String text = null;
        try {
            text = savedScriptInfo.readScriptFileText();

            scriptTextEditorField.initialize(text, this);

        } catch(Exception e) {
            e.printStackTrace();
            scriptTextEditorField.setValue("Failed to read script: " + e.getMessage());
        }
    }

    /**
     * Fills the field with the given text without linking a saved file, so savedScriptInfo keeps
     * whatever value it had.
     */
    public void initialize(String valueToUse) {
        scriptTextEditorField.initialize(valueToUse, this);
    }

    public TextEditorField getScriptTextEditorField() {
        return scriptTextEditorField;
    }

    /**
     * Runs only when the application has a current document; with none, nothing executes, nothing
     * is written and isExecuting stays false. The executor is initialized with the field's text as
     * it is when this is called.
     */
    public void execute(final OutputStream outputStream){
        ScriptApplicationFileDocumentContext documentContext = applicationContext.getCurrentDocument();

        if (documentContext != null){
            isExecuting = true;
            ScriptExecutor scriptExecutor = applicationContext.createScriptExecutor(outputStream);
            ScriptExecutionContext executeContext = applicationContext.createExecuteContext();
            scriptExecutor.initialize(scriptTextEditorField.getValue(), outputStream);
            boolean wasSuccessful = executeInternal(scriptExecutor, documentContext, executeContext);
            handleCompletion(outputStream, wasSuccessful);
            isExecuting = false;
        }
    }

    /**
     * Bindings come from the document under the script's display name and are handed to the
     * execution context before the same map goes to the executor, whose boolean result is
     * returned.
     */
    private boolean executeInternal(ScriptExecutor scriptExecutor, ScriptApplicationDocumentContext documentContext, ScriptExecutionContext executeContext){
        String scriptName = getScriptDisplayName();
        Map<String, Object> bindings = documentContext.getScriptBindings(scriptName);
        executeContext.addScriptBindings(bindings);
        return scriptExecutor.execute(bindings);
    }

    /**
     * Writes the message using the platform default charset; a write failure is printed rather
     * than thrown.
     */
    private void handleCompletion(final OutputStream outputStream, final boolean wasSuccessful){
        String message;
        if (wasSuccessful){
            message = "Execution Completed Successfully";
        } else {
            message = "Execution Completed With Errors";
        }
        try {
            outputStream.write(message.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one file that failed during a batch run, with either the throwable that stopped it
     * or a plain message.
     */
    public class FileProcessFailure{
        private File file;
        private String errorMessage;
        private Throwable throwable;

        public FileProcessFailure(final File file, final Throwable throwable){
            this.file = file;
            this.throwable = throwable;
            errorMessage = throwable.getMessage();
        }

        public FileProcessFailure(final File file, final String errorMessage){
            this.file = file;
            this.errorMessage = errorMessage;
        }


        @Override
        public String toString() {
            String message = file.getAbsolutePath();

            if (errorMessage != null){
                message += errorMessage + " ";
            }
            if (throwable != null){
                message += throwable.getMessage() + " ";
            }
            return message;
        }
    }

    /**
     * Carries the batch-run choices; fileTypes is supplied by the application, and the other
     * public fields are read after the user has been prompted.
     */
    public static class FileOptions {
        public List<File> filesOrDirectories;
        public List<FileType> fileTypes = new ArrayList<FileType>();
        public File destinationDirectory;
        public boolean overwriteExisting;
        public boolean saveFilesAfterProcessing;
        public boolean closeFilesOpenAfterProcessing;

        public FileOptions(List<FileType> fileTypes){
            this.fileTypes = fileTypes;
        }

        /**
         * With no destination directory, results go back to the source path; otherwise the file
         * keeps its name under that directory, so b.txt with destination out becomes out/b.txt.
         */
        private File getDestinationFile(final File sourceFile){
            if (destinationDirectory == null){
                return sourceFile;
            }
            return new File(destinationDirectory, sourceFile.getName());
        }

        /**
         * A file qualifies if at least one supported type accepts it; with an empty type list, no
         * file qualifies.
         */
        private boolean canOperateOnFile(final File potentialSourceFile){
            Iterator<FileType> iterator = fileTypes.iterator();
            while (iterator.hasNext()) {
                FileType fileType = iterator.next();
                if (fileType.isAcceptedFile(potentialSourceFile, false)) return true;
            }
            return false;
        }

        /**
         * Keeps the suggested files that qualify, in their original order and with any duplicates
         * kept; a null list gives an empty result.
         */
        public List<File> getFilesToProcess(List<File> suggestedFiles){
            List<File> toReturn = new ArrayList<File>();
            if (suggestedFiles != null){
                for (File suggestedFile : suggestedFiles) {
                    if (canOperateOnFile(suggestedFile)){
                        toReturn.add(suggestedFile);
                    }
                }
            }
            return toReturn;
        }
    }

    /**
     * Callbacks for a batch run; if promptForFileOptions returns false, the run is cancelled
     * before anything starts.
     */
    public interface ExecuteOnFilesInteraction {
        boolean promptForFileOptions(final FileOptionsEditor fileOptionsEditor);

        void reportNoMatchingFilesFound();

        void reportStartingProcessing(int numberToProcess);

        void reportProgress(final File fileJustProcessed, float percentComplete);

        void reportExecutionComplete(int totalCount, int successCount, final List<FileProcessFailure> failures);
    }

    /**
     * Prompts for options, then opens, runs, saves and closes each chosen file with one shared
     * executor, counting successes and collecting failures for the final report.
     */
    public void executeOnFiles(final OutputStream outputStream, final ExecuteOnFilesInteraction executeOnFilesInteraction) {
        FileOptions fileOptions = new FileOptions(applicationContext.getSupportedFileTypes());
        if (!promptForFiles(fileOptions, executeOnFilesInteraction)) {
            return; //cancelled
        }
        // filesOrDirectories is read as left by the prompt, so it must hold a list when the prompt
        // returns true.
        List<File> files = fileOptions.filesOrDirectories;
        if (files.isEmpty()){
            executeOnFilesInteraction.reportNoMatchingFilesFound();
            return;
        }
        isExecuting = true;
        executeOnFilesInteraction.reportStartingProcessing(files.size());

        // Creates the destination directory tree, including any missing parents, before any file
        // is saved into it.
        if (fileOptions.destinationDirectory != null && !fileOptions.destinationDirectory.exists()){
            fileOptions.destinationDirectory.mkdirs();
        }
        // One executor, initialized once with the current script text, and one execution context
        // serve every file in the run.
        ScriptExecutor scriptExecutor = applicationContext.createScriptExecutor(outputStream);
        scriptExecutor.initialize(scriptTextEditorField.getValue(), outputStream);
        ScriptExecutionContext executeContext = applicationContext.createExecuteContext();

        List<FileProcessFailure> failures = new ArrayList<FileProcessFailure>();
        int successCounter = 0;
        // Kept as a float so the division below is not an integer division; progress is reported
        // before each file, so for 4 files it reads 0, 25, 50 and 75, and completion is signalled
        // only through reportExecutionComplete.
        float currentIndex = 0;
        for (File file : files) {
            final float percentComplete = (currentIndex/files.size()) * 100.0f;
            executeOnFilesInteraction.reportProgress(file, percentComplete);
            if (processSingleFile(scriptExecutor, file, fileOptions, failures, executeContext)){
                successCounter++;
            }
            currentIndex++;
        }
        // The run counts as successful when no file recorded a failure.
        handleCompletion(outputStream, failures.isEmpty());
        isExecuting = false;
        executeOnFilesInteraction.reportExecutionComplete(files.size(), successCounter, failures);
    }

    /**
     * Returns true when the file was opened, the script ran and the destination check passed,
     * whatever the script itself returned; any Throwable is recorded as a failure and gives false.
     */
    private boolean processSingleFile(final ScriptExecutor scriptExecutor, final File fileToProcess, final FileOptions fileOptions, final List<FileProcessFailure> failures, final ScriptExecutionContext executeContext) {
        boolean isSuccess = false;
        try {
            ScriptApplicationFileDocumentContext fileDocumentContext = applicationContext.openFile(fileToProcess);
            executeInternal(scriptExecutor, fileDocumentContext, executeContext);
            final File destinationFile = fileOptions.getDestinationFile(fileToProcess);
            boolean isOverwriteFailure = false;
            // An existing destination blocks the run only when overwriting is off and the
            // destination is not the opened document's own file, so writing back in place passes
            // this check.
            if (destinationFile.exists() && !fileOptions.overwriteExisting){
                isOverwriteFailure = !destinationFile.equals(fileDocumentContext.getFile());
            }

            // On an overwrite failure nothing is saved, but the file is still closed below if the
            // options ask for that.
            if (isOverwriteFailure){
                failures.add(new FileProcessFailure(fileToProcess, "File already exists at: " + destinationFile.getCanonicalPath()));
            } else {
                // Saves only documents the script actually modified, and only when the option is
                // set.
                boolean isSave = (fileDocumentContext.isModified() && fileOptions.saveFilesAfterProcessing);
                if (isSave){
                    applicationContext.saveFile(fileDocumentContext, destinationFile);
                }
                isSuccess =  true;
            }
            // Skipped when an exception was thrown earlier, because control goes straight to the
            // catch block.
            if (fileOptions.closeFilesOpenAfterProcessing){
                applicationContext.closeFile(fileDocumentContext);
            }
        } catch (Throwable e) {
            failures.add(new FileProcessFailure(fileToProcess, e));
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns the interaction's answer: true to go on with the run, false to cancel it.
     */
    private boolean promptForFiles(final FileOptions fileOptions, final ExecuteOnFilesInteraction interaction) {
        FileOptionsEditor fileOptionsEditor = new FileOptionsEditor(true);
        fileOptionsEditor.initialize(fileOptions, applicationContext.getApplicationLanguageInfo());
        return interaction.promptForFileOptions(fileOptionsEditor);

    }

    public interface SaveInteraction extends SerializeOutInteraction {
    }

    /**
     * After a successful save, all SaveObservers are notified.
     */
    public interface SaveObserver {
        void scriptSaved(final SavedScriptInfo newScriptInfo, final boolean isSaveNew);
    }

    /**
     * @return true on success, false on cancel or when the file could not be written, which is
     * reported through the interaction
     */
    public boolean save(final boolean isSaveAs, final SaveInteraction saveInteraction){
        File originalFile = null;
        String defaultFileName;
        // An already saved script offers its own file and display name as defaults.
        if (savedScriptInfo != null){
            originalFile = savedScriptInfo.getFile();
            defaultFileName = savedScriptInfo.getDisplayName();
        } else {
            defaultFileName = "script";
        }

        BasicFileSerializeOutAssistant<SaveInteraction> fileSerializeOutAssistant = new BasicFileSerializeOutAssistant<SaveInteraction>();
        FileAndType fileAndType = fileSerializeOutAssistant.getSerializeOutFile(originalFile, defaultFileName, isSaveAs, saveInteraction, applicationContext.getScriptFileType());
        if (fileAndType == null){
            return false; //user canceled out of file save dialog
        }

        // When there is no original file, this comparison is true, so the first save always counts
        // as saving to a new file.
        boolean savedToNewFile = !fileAndType.file.equals(originalFile);
        // A new SavedScriptInfo is made on the first save, or when the chosen file differs; saving
        // to the same file reuses the existing one.
        if (savedScriptInfo == null || savedToNewFile){
            savedScriptInfo = new SavedScriptInfo(fileAndType.file);
        }
        try {
            savedScriptInfo.writeScriptFileText(scriptTextEditorField.getValue());
        } catch (IOException e) {
            saveInteraction.reportError("Failed to save script: " + e.getMessage());
            return false;
        }
        // Cleared only after the write succeeds, so a failed write leaves the text marked as
        // unsaved.
        changesMade = false;
        // Observers receive the current script info and whether the file changed; ScriptMenuLord
        // uses that flag to add newly saved scripts to the favorites.
        saveObserverLord.notifyObservers(new ObserverLord.ObserverNotification<SaveObserver>() {
            @Override
            public void notify(SaveObserver observer) {
                observer.scriptSaved(savedScriptInfo, savedToNewFile);
            }
        });
        return true;
    }

    public interface CloseInteraction extends SaveInteraction {
        enum SaveFileAnswer {
            SaveFile,
            DoNotSaveFile,
            Cancel
        }

        boolean confirmClosingWhileExecuting();

        SaveFileAnswer promptToSaveFile();

        void close();
    }

    /**
     * This method is meant to be called after completion of editing. If there are unsaved changes, an interaction will
     * be used for prompting the user to save them before closing.
     *
     * @param closeInteraction used for prompting the user and closing the editor
     */
    public void editingComplete(final CloseInteraction closeInteraction) {
        if (isExecuting()){
            if (closeInteraction.confirmClosingWhileExecuting()){
                return;
            }
        }
        // The user is asked about saving only when the text changed after the last successful
        // save.
        if (hasMadeChangesSinceLastSave()){
            CloseInteraction.SaveFileAnswer answer = closeInteraction.promptToSaveFile();
            if (answer == CloseInteraction.SaveFileAnswer.Cancel){
                return;
            }
            if (answer == CloseInteraction.SaveFileAnswer.SaveFile) {
                final boolean isSaveAs = false;
                // A cancelled save dialog or a failed write also aborts the close, so unsaved text
                // is not lost.
                if (!save(isSaveAs, closeInteraction)){
                    return;
                }
            }
        }
        // Observers are dropped before closing, so this editor sends no further save
        // notifications.
        saveObserverLord.removeAllObservers();
        closeInteraction.close();
    }

    private boolean hasMadeChangesSinceLastSave() {
        return changesMade;
    }

    /**
     * Accepts every character and never reports a validation error, so any script text can be
     * entered.
     */
    private class ScriptTextEditorField extends AbstractTextEditorField {
        private ScriptTextEditorField(boolean isEnabled) {
            super(isEnabled, true);
        }

        @Override
        public EditorFieldError validate(String value) {
            return null;
        }

        @Override
        public boolean isValidCharacter(char ch) {
            return true;
        }
    }

    public void addSaveObserver(final SaveObserver observer, final boolean useEventQueue){
        saveObserverLord.addObserver(observer, useEventQueue);
    }

    public void removeSaveObserver(final SaveObserver observer){
        saveObserverLord.removeObserver(observer);
    }

    public boolean isExecuting() {
        return isExecuting;
    }

    /**
     * This name is also the key passed to getScriptBindings when a script runs.
     */
    public String getScriptDisplayName(){
        if (savedScriptInfo == null){
            return "Untitled Script";
        }
        return savedScriptInfo.getDisplayName();
    }
}
