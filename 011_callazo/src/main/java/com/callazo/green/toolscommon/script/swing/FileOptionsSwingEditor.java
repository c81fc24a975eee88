/*
 * Builds the Swing form for a FileOptionsEditor model: a list of files to process, three
 * checkboxes and a destination directory field. The constructor creates the Swing fields, setupUI
 * stacks them vertically, and populateFields binds each one to the matching field of the model.
 * Adding files opens a chooser that allows several files and directories, restores and saves its
 * settings under the "add-files" key, and filters the picks either by the model's allowed file
 * types or by the filter the user chose.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.toolscommon.properties.swing.fields.AbstractListSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.FileSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.ListSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.script.foundation.FileOptionsEditor;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.FileUtility;
import com.callazo.green.toolscommon.serialization.swing.SwingFileType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class FileOptionsSwingEditor extends AbstractPropertiesSwingEditor<FileOptionsEditor>
{
    /**
     * Created in the constructor with an inner interaction that reads this editor's model and
     * languageInfo only when the user adds files.
     */
    private ListSwingEditorField<File, FileOptionsEditor.FileListItem, FileOptionsEditor.FileListField> fileListField;
    /**
     * Each checkbox has a label and a mnemonic character, and stays unbound until populateFields
     * attaches the matching model field.
     */
    private BooleanSwingEditorField overwriteExistingFilesField = new BooleanSwingEditorField("Overwrite Existing Files", 'o');
    private BooleanSwingEditorField closeFilesAfterProcessingField = new BooleanSwingEditorField("Close Files After Processing", 'c');
    private BooleanSwingEditorField saveFilesAfterProcessingField = new BooleanSwingEditorField("Save Files After Processing", 'c');

    /**
     * Text field for a directory, created with the language info and this class as arguments.
     */
    private FileSwingEditorField destinationDirectory;

    private LanguageInfo languageInfo;

    public FileOptionsSwingEditor(FileOptionsEditor editor, String title, LanguageInfo languageInfo)
    {
        super(editor, title);

        this.languageInfo = languageInfo;

        fileListField = new ListSwingEditorField<File, FileOptionsEditor.FileListItem, FileOptionsEditor.FileListField>("Files to Process", 'f', new SwingFileListEditorFieldInteraction());

        destinationDirectory = new FileSwingEditorField(
            "Destination Directory",
            'd',
            languageInfo,
            FileOptionsSwingEditor.class);
    }

    private class SwingFileListEditorFieldInteraction implements AbstractListSwingEditorField.ListEditorFieldInteraction<File>
    {
        @Override
        public List<File> promptForValuesToAdd()
        {
            JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
            PreferencesAssistant.restoreSettings(chooser, "add-files", FileOptionsSwingEditor.class);
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
            // The model must supply at least one allowed type: get(0) is passed on its own, and
            // the whole list is passed as an array.
            List<FileType> allowedFileTypes = getEditor().getAllowedFileTypes();

            SwingFileType.addFileFilters(chooser, languageInfo, allowedFileTypes.get(0), allowedFileTypes.toArray(new FileType[allowedFileTypes.size()]));
            // The chooser is parented to whatever window holds the list component at the time of
            // the click.
            Window parent = SwingUtilities.getWindowAncestor(fileListField.getComponent());
            int result = chooser.showOpenDialog(parent);

            // Cancel or error returns null rather than an empty list, and so does a null selection
            // below, so callers must handle null.
            if (result != JFileChooser.APPROVE_OPTION)
            {
                return null;
            }

            File []selectedFiles = chooser.getSelectedFiles();

            if (selectedFiles == null)
            {
                return null;
            }

            // Chooser settings are stored only after the user approves a selection, so a cancelled
            // dialog leaves the stored settings unchanged.
            PreferencesAssistant.saveSettings(chooser, "add-files", FileOptionsSwingEditor.class, false);

            // TBD: save filefilter settings by saving and restoring chooser.getFileFilter(). [need swing file type
            // TBD: adapter for file filter.
            FileFilter selectedFileFilter = chooser.getFileFilter();

            FileFilter acceptAllFileFilter = chooser.getAcceptAllFileFilter();

            List<File> matchingFiles = null;

            // This is an identity comparison against the chooser's own accept-all instance. Any
            // other selected filter is applied directly to the picked files and directories.
            if (selectedFileFilter == acceptAllFileFilter)
            {
                // accept all filter means accept all files matching any of the allowed file types
                matchingFiles = FileUtility.getMatchingFiles(selectedFiles, allowedFileTypes);
            }
            else
            {
                matchingFiles = FileUtility.getMatchingFiles(selectedFiles, selectedFileFilter);
            }

            return matchingFiles;
        }
    }

    @Override
    protected JComponent setupUI()
    {
        JPanel panel = new JPanel();
        // A vertical BoxLayout stacks the list panel, the three checkboxes and the directory field
        // in one column.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.add(fileListField.getComponent(), BorderLayout.CENTER);
        // A huge preferred size makes the file list panel claim the spare height, while the other
        // rows keep their own sizes.
        innerPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        
        panel.add(innerPanel);
        // Ten-pixel struts separate the rows, and the closing glue takes up any height still left
        // at the bottom.
        panel.add(Box.createVerticalStrut(10));
        panel.add(saveFilesAfterProcessingField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(destinationDirectory.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(overwriteExistingFilesField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(closeFilesAfterProcessingField.getComponent());
        panel.add(Box.createVerticalGlue());

        return panel;
    }


    @Override
    protected void populateFields(FileOptionsEditor editor)
    {
        // Each Swing field is pointed at its model field here, after setupUI has placed the
        // components.
        fileListField.setListEditorField(editor.getFileListField());
        overwriteExistingFilesField.setBooleanEditorField(editor.getOverwriteExistingFilesField());
        closeFilesAfterProcessingField.setBooleanEditorField(editor.getCloseFilesAfterProcessingField());
        saveFilesAfterProcessingField.setBooleanEditorField(editor.getSaveFilesAfterProcessingField());
        destinationDirectory.setTextEditorField(editor.getDestinationDirectoryField());
    }
}
